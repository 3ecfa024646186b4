/*
 * Holds the shared types used by the native bridge: the random callback, int-valued enums passed
 * to native calls, the key record stored in the native cache, and an output-buffer holder for the
 * KEM calls.
 */
package com.aldetec.kmssdk;

public class KmsEtcs {

    /**
     * Handed to native code through _setCryptoPrc; random must return exactly size bytes.
     */
    public interface RandomProcessCallback {
        public byte[] random(int size);
    }

    public static final int KEY_SIZE = 32; 

    public enum KMS_CRYPTO_ALGO_TYPE {
        KMS_AES(0),  
        KMS_ARIA(1);

        private final int value;
    
        KMS_CRYPTO_ALGO_TYPE(int value) {
            this.value = value;
        }
    
        public int getValue() {
            return value;
        }
    }
    
    /**
     * The int from getValue goes straight to _cryptoInit: 1 means encrypt and 0 means decrypt.
     */
    public enum KMS_CRYPTO_ENC_TYPE {
        KMS_ENCRYPT(1),  
        KMS_DECRYPT(0);  
    
        private final int value;
    
        KMS_CRYPTO_ENC_TYPE(int value) {
            this.value = value;
        }
    
        public int getValue() {
            return value;
        }
    }
    
    public enum KMS_CRYPTO_BC_MODE {
        KMS_CBC(0),  
        KMS_ECB(1),  
        KMS_CFB(2),  
        KMS_OFB(3),  
        KMS_CTR(4),  
        KMS_CFB_BYTE(5);  
    
        private final int value;
    
        KMS_CRYPTO_BC_MODE(int value) {
            this.value = value;
        }
    
        public int getValue() {
            return value;
        }
    }

    /**
     * Key record mirrored into the native cache. keyIdx is overwritten by setListKeyInfo with the
     * key's position in the list. Each byte array has KEY_SIZE (32) bytes. Without other values,
     * the key is AES in CBC mode with keySize 16.
     */
    public static class CacheKeyInfo {
        public String dataKeyId;
        public int keyIdx = 0;
        public int keySize = 16;
        public int cryptoType = KMS_CRYPTO_ALGO_TYPE.KMS_AES.getValue();
        public int cryptoBcMode = KMS_CRYPTO_BC_MODE.KMS_CBC.getValue();
        public byte[] xorKey = new byte[KEY_SIZE];      
        public byte[] xorDataKey = new byte[KEY_SIZE];  
        public byte[] keyHash = new byte[KEY_SIZE];     
    }

    public interface IOutByte {
        public byte[] getBuffer();
        public void setBuffer(int size);
    }

    /**
     * setBuffer replaces the array instead of resizing it, so a reference taken earlier from
     * getBuffer no longer sees later writes.
     */
    public static class OutByte implements IOutByte {
        byte[] mBUff = new byte[0]; 
        
        public byte[] getBuffer() {
            return mBUff;
        }

        public void setBuffer(int size) {
            mBUff = new byte[size];
        }

        /**
         * Copies into the current buffer, so setBuffer must first give it at least org.length
         * bytes, or arraycopy throws IndexOutOfBoundsException.
         */
        public void copyBuffer(byte[] org) {
            System.arraycopy(org, 0, this.mBUff, 0, org.length);
        }
    }

    public static class Config {
        public String url;
        public String access_token;
        public boolean is_sdk;
    }
    
}
