/*
 * Java front end to two native libraries that keep key material in a native cache and run block
 * ciphers and a KEM. Building an instance reads the native version and rejects any that does not
 * match 1.1.<patch>. setListKeyInfo must run before any handle-based call: it creates the native
 * instance, registers the random callback, indexes the keys by id and copies each one into the
 * native cache. After that, selectKey picks a cached key by id, and encrypt and decrypt run the
 * native init, crypt and free steps on it. Every native status goes through returnThrows, so a
 * negative code becomes a KmsCoreModuleExceptions.
 */
package com.aldetec.kmssdk;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KmsCoreCalss {
    static final String min_version = "1.1.X";

    static {
        // Both libraries load when the class is first initialized; if either is missing, the JVM
        // throws UnsatisfiedLinkError before any instance exists.
        System.loadLibrary("kms_sdk_core_lib");
        System.loadLibrary("kms_core_lib_jni");
    }


    KmsEtcs.RandomProcessCallback callback;
    /**
     * Zero means no native instance exists. handleThrows rejects every handle-based call while it
     * is zero.
     */
    long handle;
    private long nativePointer;

    /**
     * Byte sizes that kemKeypair, kemEnc and kemDec use to size the public key, secret key,
     * ciphertext and shared secret buffers before the native call fills them.
     */
    final static int KMS_KYBER_PUBLICKEYBYTES = (1184);
    final static int KMS_KYBER_SECRETKEYBYTES = (2400);
    final static int KMS_KYBER_CIPHERTEXTBYTES = (1088);
    final static int KMS_KYBER_SYMBYTES = (32);

    /**
     * Maps each dataKeyId to its key info, so selectKey and getKeyInfoFromCache can turn an id
     * into the native slot index.
     */
    private Map<String, KmsEtcs.CacheKeyInfo> dict_key_info = new HashMap<>();

    /**
     * Default random source; the native side receives this object through setCryptoPrc, and its
     * random delegates to Util.random.
     */
    public KmsCoreCalss() throws KmsExceptions.KmsBaseExceptions {
        this(new KmsEtcs.RandomProcessCallback() {
            private Random random_sed = new Random();

            public byte[] random2(int size) {
                SecureRandom secureRandom = new SecureRandom();

                byte[] randomBytes = new byte[size];
                secureRandom.nextBytes(randomBytes);
                return randomBytes;
            }

            @Override
            public byte[] random(int size) {
                return Util.random(size);
            }

        });
    }

    /**
     * The version check runs first, so a mismatched native library fails the constructor. The
     * handle stays zero until setListKeyInfo runs.
     */
    public KmsCoreCalss(KmsEtcs.RandomProcessCallback callback) throws KmsExceptions.KmsBaseExceptions {
        String version = _version();
        _versionCheck(version, min_version);
        this.callback = callback;
        this.handle = 0;
    }

    /**
     * Rebuilds the native instance for a new key list; a null list is treated as empty and gives a
     * zero-key instance.
     */
    public void setListKeyInfo(List<KmsEtcs.CacheKeyInfo> list_key_info) throws KmsExceptions.KmsBaseExceptions {
        if (list_key_info == null)
            list_key_info = new LinkedList<>();

        // Frees the earlier native instance first, so calling this again replaces the keys instead
        // of leaking the old instance.
        if (this.handle != 0)
            _freeInstance(this.handle);
        this.handle = _getInstance(list_key_info.size());
        // Must follow _getInstance, because setCryptoPrc refuses a zero handle.
        setCryptoPrc(callback);
        dict_key_info.clear();
        int idx = 0;
        // Slots follow list order: for a list of ids A, B, C, the indexes are 0, 1, 2. If an id
        // repeats, the later entry replaces the earlier one in the map, so only the later one
        // reaches the native cache.
        for (KmsEtcs.CacheKeyInfo tmp : list_key_info) {
            dict_key_info.put(tmp.dataKeyId, tmp);
            tmp.keyIdx = idx;
            idx++;
        }

        saveToCache(dict_key_info);
    }

    /**
     * Accepts only 1.1 followed by digits: "1.1.7" passes, while "1.2.0" or "1.1.x" throw with
     * both the current and the minimum version in the message.
     */
    void _versionCheck(String version, String min_version) throws KmsExceptions.KmsBaseExceptions {
        String regex = "(1)\\.(1)\\.(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(version);
        if (!matcher.matches()) {
            throw new KmsExceptions.KmsBaseExceptions(String.format("JNI Version is not match \n cur versions:%s min version:%s", version, min_version));
        }

        int major = Integer.parseInt(matcher.group(1)); // Major version
        int minor = Integer.parseInt(matcher.group(2)); // Minor version
        int patch = Integer.parseInt(matcher.group(3)); // Patch version
    }

    public String Version() {
        return _version();
    }

    public String Info() {
        return _info();
    }

    /**
     * Map order does not matter here, because each entry carries its own keyIdx slot. The first
     * negative status stops the loop and leaves the remaining keys unsaved.
     */
    public void saveToCache(Map<String, KmsEtcs.CacheKeyInfo> list_key_data) throws KmsExceptions.KmsBaseExceptions {
        handleThrows(this.handle);
        for (KmsEtcs.CacheKeyInfo key_data : list_key_data.values()) {
            int ret = _saveToCache(this.handle, key_data.keyIdx, key_data);
            returnThrows(ret);
        }
    }

    void handleThrows(long handle) throws KmsExceptions.KmsBaseExceptions {
        if (handle == 0) {
            throw new KmsExceptions.KmsHandlerExceptions();
        }
    }

    /**
     * Only negative codes are errors; zero and any positive value pass through.
     */
    void returnThrows(int ret) throws KmsExceptions.KmsBaseExceptions {
        if (ret < 0) {
            throw KmsExceptions.KmsCoreModuleExceptions.generateFromErrValue(ret);
        }
    }

    /**
     * Frees the native instance when the object is collected, if one was ever created.
     */
    @Override
    protected void finalize() throws Throwable {
        if (this.handle != 0)
            _freeInstance(this.handle);
    }

    public void setCryptoPrc(KmsEtcs.RandomProcessCallback callback) throws KmsExceptions.KmsBaseExceptions {
        handleThrows(this.handle);
        int ret = _setCryptoPrc(this.handle, callback);
        returnThrows(ret);
    }

    /**
     * The id lookup comes before the handle check, so an unknown id throws NullPointerException.
     * The native side fills a new CacheKeyInfo instead of the one stored in the map.
     */
    public KmsEtcs.CacheKeyInfo getKeyInfoFromCache(String dataKeyId) throws KmsExceptions.KmsBaseExceptions {
        int dataKeyIdx = dict_key_info.get(dataKeyId).keyIdx;
        handleThrows(this.handle);
        KmsEtcs.CacheKeyInfo keyStorage = new KmsEtcs.CacheKeyInfo();
        int ret = _getKeyInfoFromCache(this.handle, dataKeyIdx, keyStorage);
        returnThrows(ret);
        return keyStorage;
    }

    /**
     * Picks the cached key that later crypto calls use, turning the id into its slot index the
     * same way.
     */
    public void selectKey(String dataKeyId) throws KmsExceptions.KmsBaseExceptions{
        int dataKeyIdx = dict_key_info.get(dataKeyId).keyIdx;
        handleThrows(this.handle);
        int ret = _selectKey(this.handle, dataKeyIdx);
        returnThrows(ret);
    }

    /**
     * Low-level steps in the order encrypt uses them: cryptoInit with a direction and iv, then
     * cryptoCrypt, then cryptoFree.
     */
    public void cryptoInit(KmsEtcs.KMS_CRYPTO_ENC_TYPE enc_type, byte[] iv) throws KmsExceptions.KmsBaseExceptions {
        handleThrows(this.handle);
        int ret = _cryptoInit(this.handle, enc_type.getValue(), iv);
        returnThrows(ret);
    }

    public byte[] cryptoCrypt(byte[] input) throws KmsExceptions.KmsBaseExceptions {
        handleThrows(this.handle);
        // The output buffer has exactly the input's length, so the native cipher writes output of
        // the same size as its input.
        byte[] outbuff = new byte[input.length];
        int ret = _cryptoCrypt(this.handle, input, outbuff);
        returnThrows(ret);
        return outbuff;
    }

    public void cryptoFree() throws KmsExceptions.KmsBaseExceptions {
        handleThrows(this.handle);
        int ret = _cryptoFree(this.handle);
        returnThrows(ret);
    }

    /**
     * Runs init, crypt and free as one call with the currently selected key.
     */
    public byte[] encrypt(byte[] input, byte[] iv) throws KmsExceptions.KmsBaseExceptions {
        int ret = 0;
        handleThrows(this.handle);

        ret = _cryptoInit(this.handle, KmsEtcs.KMS_CRYPTO_ENC_TYPE.KMS_ENCRYPT.getValue(), iv);
        returnThrows(ret);

        byte[] outbuff = new byte[input.length];
        ret = _cryptoCrypt(this.handle, input, outbuff);
        // When the crypt step fails, the native context is freed before the exception is thrown,
        // so no initialized context is left open. The status of that free call is ignored, so the
        // crypt error is the one reported.
        if (ret < 0)
            _cryptoFree(this.handle);
        returnThrows(ret);

        ret = _cryptoFree(this.handle);
        returnThrows(ret);

        return outbuff;
    }

    /**
     * Same sequence as encrypt, with the decrypt direction passed to _cryptoInit.
     */
    public byte[] decrypt(byte[] input, byte[] iv) throws KmsExceptions.KmsBaseExceptions {
        int ret = 0;
        handleThrows(this.handle);

        ret = _cryptoInit(this.handle, KmsEtcs.KMS_CRYPTO_ENC_TYPE.KMS_DECRYPT.getValue(), iv);
        returnThrows(ret);

        byte[] outbuff = new byte[input.length];
        ret = _cryptoCrypt(this.handle, input, outbuff);
        if (ret < 0)
            _cryptoFree(this.handle);
        returnThrows(ret);

        ret = _cryptoFree(this.handle);
        returnThrows(ret);

        return outbuff;
    }

    public void recycleCache() throws KmsExceptions.KmsBaseExceptions {
        handleThrows(this.handle);
        int ret = _recycleCache(this.handle);
        returnThrows(ret);
    }

    /**
     * Sizes pk and sk to the KEM key lengths and lets the native side fill them; no handle is
     * needed, so this works before setListKeyInfo.
     */
    public void kemKeypair(KmsEtcs.IOutByte pk, KmsEtcs.IOutByte sk) throws KmsExceptions.KmsBaseExceptions{
        pk.setBuffer(KMS_KYBER_PUBLICKEYBYTES);
        sk.setBuffer(KMS_KYBER_SECRETKEYBYTES);
        int ret = _kemKeypair(pk.getBuffer(), sk.getBuffer());
        returnThrows(ret);
    }

    /**
     * Fills a ciphertext and a shared secret from the peer's public key pk.
     */
    public void kemEnc(KmsEtcs.IOutByte ct, KmsEtcs.IOutByte ss, byte[] pk) throws KmsExceptions.KmsBaseExceptions{
        ct.setBuffer(KMS_KYBER_CIPHERTEXTBYTES);
        ss.setBuffer(KMS_KYBER_SYMBYTES);
        int ret = _kemEnc(ct.getBuffer(), ss.getBuffer(), pk);
        returnThrows(ret);
    }

    /**
     * Recovers the shared secret into ss from ct and the secret key sk.
     */
    public void kemDec(KmsEtcs.IOutByte ss, byte[] ct, byte[] sk) throws KmsExceptions.KmsBaseExceptions{
        ss.setBuffer(KMS_KYBER_SYMBYTES);
        int ret = _kemDec(ss.getBuffer(), ct, sk);
        returnThrows(ret);
    }

    // JNI methods
    public native void _methodCls();

    public native void _test(long handle);
    public native String _version();
    public native String _info();
    public native long _getInstance(int key_count);
    public native int _freeInstance(long handle);

    public native int _setCryptoPrc(long handle, KmsEtcs.RandomProcessCallback callback);
    public native int _saveToCache(long handle, int key_index, KmsEtcs.CacheKeyInfo key_info);
    public native int _getKeyInfoFromCache(long handle, int key_index, KmsEtcs.CacheKeyInfo out_key_info);
    public native int _selectKey(long handle, int keyIndex);

    public native int _cryptoInit(long handle, int enc_type, byte[] iv);
    public native int _cryptoCrypt(long handle, byte[] input, byte[] outbuff);
    public native int _cryptoFree(long handle);

    public native long _allocNCopyBytearray(int size, byte[] src);
    public native void _freeBytearray(long pointer);
    public native int _recycleCache(long handle);
    public native void _calcXor(byte[] data1, byte[] data2, byte[] outputdata, int size);
    public native int _kemKeypair(byte[] pk, byte[] sk); // pk, sk
    public native int _kemEnc(byte[] ct, byte[] ss, byte[] pk);   // cipher, shared_secret, pk
    public native int _kemDec(byte[] ss, byte[] ct, byte[] sk);   // shared_secret, cipher, sk

    public void test() {
        _test(this.handle);
    }

    public static void main(String[] args) {

    }
}
