/*
 * Provides the SDK's symmetric primitives: AES-CBC encryption and decryption with or without
 * padding, HMAC-SHA256, and an HMAC-SHA256 key-expansion function. Every key, message and IV goes
 * through Util.toBytes, so callers may pass byte arrays or any other form that method accepts. The
 * Bouncy Castle provider is registered once when the class loads, and the PKCS7Padding
 * transformation depends on it.
 */
package com.aldetec.kmssdk;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtil {
    static {
        // The static block registers the provider before any getInstance call in this class. The
        // JDK's default providers do not recognise the name "AES/CBC/PKCS7Padding".
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void test(byte[] privateKey) {
    }
    /**
     * Any type other than exactly "ENC" decrypts. The key length selects AES-128, AES-192 or
     * AES-256, and the IV must be 16 bytes for CBC or init throws.
     */
    protected static byte[] encdecValue(String type, Object aes_key, Object msg, Object iv, String transformation) throws GeneralSecurityException {
        byte[] baes_key = Util.toBytes(aes_key);
        byte[] bmsg = Util.toBytes(msg);
        byte[] biv = Util.toBytes(iv);
        
        Cipher cipher = Cipher.getInstance(transformation);
        Key key = new SecretKeySpec(baes_key, "AES");
        cipher.init((type.equals("ENC")? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE), key, new IvParameterSpec(biv));
        return cipher.doFinal(bmsg);
    }

    public static byte[] encdecValuePkcs7Padding(String type, Object aes_key, Object msg, Object iv) throws GeneralSecurityException {
        return encdecValue(type, aes_key, msg, iv, "AES/CBC/PKCS7Padding");
    }

    /**
     * Without padding, the message must already be a multiple of 16 bytes or doFinal throws.
     * encValue and decValue both use this path.
     */
    public static byte[] encdecValueNoPadding(String type, Object aes_key, Object msg, Object iv) throws GeneralSecurityException {
        return encdecValue(type, aes_key, msg, iv, "AES/CBC/NOPADDING");
    }

    public static byte[] encValue(Object aes_key, Object msg, Object iv) throws GeneralSecurityException {
        return encdecValueNoPadding("ENC", aes_key, msg, iv);
    }
    
    public static byte[] decValue(Object aes_key, Object msg, Object iv) throws GeneralSecurityException {
        return encdecValueNoPadding("DEC", aes_key, msg, iv);
    }
    
    public static byte[] calcHmac(Object key, Object in) throws GeneralSecurityException {
        byte[] bkey = Util.toBytes(key);
        byte[] bin = Util.toBytes(in);
        Mac sha_mac = Mac.getInstance( "HmacSHA256" ) ;
        SecretKeySpec keySha256 = new SecretKeySpec(bkey, 0, bkey.length, "HmacSHA256");
        sha_mac.init(keySha256);
        return sha_mac.doFinal(bin);
    }

    /**
     * Expands secret and seed to dstlength bytes in 32-byte HMAC blocks. For example, 80 bytes
     * takes three blocks, and only the first 16 bytes of the third block are used.
     */
    public static byte[] PRF(int dstlength, Object secret, Object seed) throws GeneralSecurityException {
        byte[] bsecret = Util.toBytes(secret);
        byte[] bseed = Util.toBytes(seed);
        byte[] out = new byte[dstlength];
        // HMAC with SHA256
        Mac sha_mac = Mac.getInstance( "HmacSHA256" ) ;
        int sha_mac_length = sha_mac.getMacLength();
        SecretKeySpec keySha256 = new SecretKeySpec(bsecret, 0, bsecret.length, "HmacSHA256");
        sha_mac.init(keySha256);

        int pos = 0;
        // hash starts as A(1) = HMAC(seed).
        byte[] hash = sha_mac.doFinal(bseed);
        while(pos < out.length){
            sha_mac.update(hash);
            // Each block is HMAC(A(i) || seed). The update above supplies A(i) before the seed.
            byte[] sha256hash = sha_mac.doFinal(bseed);
            for(int i=0;(i<sha_mac_length)&(pos<out.length); i++) {
                // out starts zero-filled, so the XOR simply copies the block bytes.
                out[pos++] ^= sha256hash[i];
            }
            // Advances the chain: A(i+1) = HMAC(A(i)).
            hash = sha_mac.doFinal(hash);
        }            
        return out;
    }
}
