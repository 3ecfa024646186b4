/*
 * Tests KmsCoreCalss on a cache of two keys held as XOR shares: a 32-byte AES key in CBC mode and
 * a 16-byte ARIA key in CTR mode. After each key is chosen with selectKey, its ciphertexts are
 * compared with Bouncy Castle through javax.crypto with no padding. Further tests cover streamed
 * crypto, re-splitting the cache, KEM key agreement and its failures, replacing the key list and
 * CBC length checks.
 */
package com.aldetec.kmssdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.aldetec.kmssdk.KmsEtcs.KMS_CRYPTO_ALGO_TYPE;
import com.aldetec.kmssdk.KmsEtcs.KMS_CRYPTO_BC_MODE;
import com.aldetec.kmssdk.KmsEtcs.KMS_CRYPTO_ENC_TYPE;

class KmsCoreCalssTest {
    byte[] aesKey = Util.random(32), ariaKey = Util.random(16), iv = Util.random(16), plain = Util.random(32);
    KmsCoreCalss core;

    /**
     * Splits a key into a random KEY_SIZE mask and the key XORed with that mask. Only the first
     * key.length bytes of xorDataKey are written, and keySize records the real length.
     */
    static KmsEtcs.CacheKeyInfo keyInfo(String id, byte[] key, KMS_CRYPTO_ALGO_TYPE type, KMS_CRYPTO_BC_MODE mode) {
        KmsEtcs.CacheKeyInfo info = new KmsEtcs.CacheKeyInfo();
        info.dataKeyId = id;
        info.keySize = key.length;
        info.cryptoType = type.getValue();
        info.cryptoBcMode = mode.getValue();
        info.xorKey = Util.random(KmsEtcs.KEY_SIZE);
        for (int i = 0; i < key.length; i++) {
            info.xorDataKey[i] = (byte) (key[i] ^ info.xorKey[i]);
        }
        return info;
    }

    static byte[] javaxEncrypt(String transformation, byte[] key, byte[] iv, byte[] in) throws Exception {
        // Bouncy Castle is passed in directly so that ARIA is available. The key algorithm name is
        // the first part of the transformation, such as AES from AES/CBC/NoPadding.
        Cipher cipher = Cipher.getInstance(transformation, new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, transformation.split("/")[0]), new IvParameterSpec(iv));
        return cipher.doFinal(in);
    }

    @BeforeEach
    void setUp() throws Exception {
        core = new KmsCoreCalss();
        core.setListKeyInfo(List.of(keyInfo("aes", aesKey, KMS_CRYPTO_ALGO_TYPE.KMS_AES, KMS_CRYPTO_BC_MODE.KMS_CBC),
                keyInfo("aria", ariaKey, KMS_CRYPTO_ALGO_TYPE.KMS_ARIA, KMS_CRYPTO_BC_MODE.KMS_CTR)));
    }

    @Test
    void cachedKeysEncryptAsJavax() throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // keyHash must be the SHA-256 of the rejoined key, so the core must XOR the two shares
        // back together correctly.
        assertArrayEquals(sha256.digest(aesKey), core.getKeyInfoFromCache("aes").keyHash);
        assertArrayEquals(sha256.digest(ariaKey), core.getKeyInfoFromCache("aria").keyHash);

        core.selectKey("aes");
        byte[] enc = core.encrypt(plain, iv);
        assertArrayEquals(javaxEncrypt("AES/CBC/NoPadding", aesKey, iv, plain), enc);
        assertArrayEquals(plain, core.decrypt(enc, iv));

        core.selectKey("aria");
        enc = core.encrypt(plain, iv);
        assertArrayEquals(javaxEncrypt("ARIA/CTR/NoPadding", ariaKey, iv, plain), enc);
        assertArrayEquals(plain, core.decrypt(enc, iv));

        // The stream uses the last selected key, ARIA-CTR, so a 7-byte chunk and a 25-byte chunk
        // joined must equal the one-shot ciphertext.
        core.cryptoInit(KMS_CRYPTO_ENC_TYPE.KMS_ENCRYPT, iv);
        byte[] streamed = Util.joinBytes(core.cryptoCrypt(Util.subBytes(plain, 0, 7)), core.cryptoCrypt(Util.subBytes(plain, 7, 32)));
        core.cryptoFree();
        assertArrayEquals(enc, streamed);
    }

    @Test
    void recycleCacheSplitsKeysAgain() throws Exception {
        KmsEtcs.CacheKeyInfo before = core.getKeyInfoFromCache("aes");
        core.selectKey("aes");
        byte[] enc = core.encrypt(plain, iv);
        core.recycleCache();
        KmsEtcs.CacheKeyInfo after = core.getKeyInfoFromCache("aes");
        // Recycling draws new masks, yet the hash and the ciphertext stay the same, so the
        // underlying key is unchanged.
        assertFalse(MessageDigest.isEqual(before.xorKey, after.xorKey));
        assertArrayEquals(before.keyHash, after.keyHash);
        assertArrayEquals(enc, core.encrypt(plain, iv));
    }

    @Test
    void kemPartiesAgree() throws Exception {
        KmsEtcs.OutByte pk = new KmsEtcs.OutByte(), sk = new KmsEtcs.OutByte(), ct = new KmsEtcs.OutByte(),
                sent = new KmsEtcs.OutByte(), received = new KmsEtcs.OutByte();
        core.kemKeypair(pk, sk);
        core.kemEnc(ct, sent, pk.getBuffer());
        core.kemDec(received, ct.getBuffer(), sk.getBuffer());
        assertArrayEquals(sent.getBuffer(), received.getBuffer());
        // An all-zero secret on both sides would also agree, so that case is ruled out as well.
        assertFalse(MessageDigest.isEqual(new byte[32], sent.getBuffer()));
    }

    @Test
    void kemFailuresThrow() throws Exception {
        KmsEtcs.OutByte pk = new KmsEtcs.OutByte(), sk = new KmsEtcs.OutByte(), ss = new KmsEtcs.OutByte();
        core.kemKeypair(pk, sk);
        // A 10-byte public key or ciphertext has the wrong length and must raise a core module
        // exception.
        assertThrows(KmsExceptions.KmsCoreModuleExceptions.class, () -> core.kemEnc(new KmsEtcs.OutByte(), ss, new byte[10]));
        assertThrows(KmsExceptions.KmsCoreModuleExceptions.class, () -> core.kemDec(ss, new byte[10], sk.getBuffer()));
    }

    @Test
    void newKeyListReplacesOld() throws Exception {
        byte[] newKey = Util.random(32);
        // A new list under the same id must replace the cached key rather than keep the old one.
        core.setListKeyInfo(List.of(keyInfo("aes", newKey, KMS_CRYPTO_ALGO_TYPE.KMS_AES, KMS_CRYPTO_BC_MODE.KMS_CBC)));
        core.selectKey("aes");
        assertArrayEquals(javaxEncrypt("AES/CBC/NoPadding", newKey, iv, plain), core.encrypt(plain, iv));
    }

    @Test
    void cbcRejectsPartialBlock() throws Exception {
        core.selectKey("aes");
        KmsExceptions.KmsCoreModuleExceptions e = assertThrows(KmsExceptions.KmsCoreModuleExceptions.class,
                () -> core.encrypt(new byte[15], iv));
        assertTrue(e.getMessage().contains("ERR_CRYPTO_INVALID_INPUT_LENGTH"));
    }
}
