/*
 * Keeps the algorithm, direction and block mode chosen for a cipher, and loads the same two native
 * libraries as the core class when it is first initialized.
 */
package com.aldetec.kmssdk;

public class KmsCryptoClass {
    static {
        System.loadLibrary("kms_sdk_core_lib");
        System.loadLibrary("kms_core_lib_jni");
    }

    private KmsEtcs.KMS_CRYPTO_ALGO_TYPE alg_mode;
    private KmsEtcs.KMS_CRYPTO_ENC_TYPE enc_type;
    private KmsEtcs.KMS_CRYPTO_BC_MODE bc_mode;
    private long buff_c_context;



    public KmsCryptoClass(byte[] key, KmsEtcs.KMS_CRYPTO_ALGO_TYPE alg_mode, KmsEtcs.KMS_CRYPTO_ENC_TYPE enc_type, KmsEtcs.KMS_CRYPTO_BC_MODE bc_mode, byte[] iv) {
        this.alg_mode = alg_mode;
        this.enc_type = enc_type;
        this.bc_mode = bc_mode;
    }
}
