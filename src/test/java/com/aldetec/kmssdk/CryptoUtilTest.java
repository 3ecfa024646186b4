/*
 * Checks CryptoUtil against fixed vectors and against an inline reference. It covers raw AES-CBC
 * over hex strings, a PKCS#7 round trip, HMAC-SHA256, the 80-byte PRF expansion and the naming of
 * core error codes.
 */
package com.aldetec.kmssdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CryptoUtilTest {
    @Test
    void encValueAndDecValueAreAesCbc() throws Exception {
        // NIST SP 800-38A F.2.1, first block
        String key = "2b7e151628aed2a6abf7158809cf4f3c";
        String iv = "000102030405060708090a0b0c0d0e0f";
        // Key, plaintext and IV are all hex strings here. One 16-byte block comes back as one
        // block, so encValue adds no padding.
        byte[] enc = CryptoUtil.encValue(key, "6bc1bee22e409f96e93d7e117393172a", iv);
        assertArrayEquals(Util.toBytes("7649abac8119b246cee98e9b12e9197d"), enc);
        assertArrayEquals(Util.toBytes("6bc1bee22e409f96e93d7e117393172a"), CryptoUtil.decValue(key, enc, iv));
    }

    @Test
    void pkcs7PaddingRoundTrip() throws Exception {
        byte[] key = Util.random(16), iv = Util.random(16), msg = "twenty bytes message".getBytes();
        byte[] enc = CryptoUtil.encdecValuePkcs7Padding("ENC", key, msg, iv);
        // A 20-byte message is padded up to the next 16-byte boundary, so the ciphertext is 32
        // bytes.
        assertTrue(enc.length == 32);
        assertArrayEquals(msg, CryptoUtil.encdecValuePkcs7Padding("DEC", key, enc, iv));
    }

    @Test
    void hmacAndPrf() throws Exception {
        // RFC 4231 test case 2
        assertArrayEquals(Util.toBytes("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
                CryptoUtil.calcHmac("Jefe".getBytes(), "what do ya want for nothing?".getBytes()));

        // P_SHA256 of TLS 1.2: A(i) = HMAC(A(i-1)), output HMAC(A(i) + seed)
        byte[] secret = Util.random(32), seed = "KMS AGENT KEY".getBytes();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] expect = new byte[0], a = seed;
        // Each round adds 32 bytes, so three rounds give 96 bytes, which are then cut to the 80
        // that PRF is asked for.
        while (expect.length < 80) {
            a = mac.doFinal(a);
            expect = Util.joinBytes(expect, mac.doFinal(Util.joinBytes(a, seed)));
        }
        assertArrayEquals(Util.subBytes(expect, 0, 80), CryptoUtil.PRF(80, secret, seed));
    }

    @Test
    void coreErrorNames() {
        // This code is expected to map to the named error, and an unmapped value to give a message
        // containing Unknown.
        assertTrue(KmsExceptions.KmsCoreModuleExceptions.generateFromErrValue(-458754).getMessage()
                .contains("ERR_CRYPTO_INVALID_INPUT_LENGTH"));
        assertTrue(KmsExceptions.KmsCoreModuleExceptions.generateFromErrValue(-5).getMessage().contains("Unknown"));
    }
}
