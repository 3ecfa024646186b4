/* Stand-in for the native KMS core (kms_sdk_core_lib), not the real one: a cache of
 * XOR-split data keys and the AES/ARIA block ciphers, over OpenSSL's libcrypto. */
#ifndef KMS_CORE_H
#define KMS_CORE_H

#include <openssl/evp.h>

#define KMS_KEY_SIZE 32

#define ERR_GENERAL_DATA_KEY_ID (-0x80000)
#define ERR_GENERAL_DATA_KEY_NOT_LOADED (-0x80001)
#define ERR_GENERAL_FATAL_PARAM (-0x80002)
#define ERR_CRYPTO_GENERAL (-0x70000)
#define ERR_CRYPTO_INVALIDATE_MODE (-0x70001)
#define ERR_CRYPTO_INVALID_INPUT_LENGTH (-0x70002)
#define ERR_CRYPTO_INVALID_KEY_LENGTH (-0x70004)

typedef struct {
    int loaded, size, type, mode;
    const EVP_CIPHER *cipher;
    unsigned char xor_key[KMS_KEY_SIZE], xor_data_key[KMS_KEY_SIZE], hash[32];
} kms_key;

typedef int (*kms_random_fn)(void *arg, unsigned char *out, int len);

typedef struct {
    int count, selected;
    kms_key *keys;
    EVP_CIPHER_CTX *cipher;
    kms_random_fn random;
    void *random_arg;
} kms_ctx;

const char *kms_version(void);
const char *kms_info(void);
kms_ctx *kms_new(int count);
void kms_free(kms_ctx *ctx);
kms_key *kms_get(kms_ctx *ctx, int idx);
int kms_save(kms_ctx *ctx, int idx, int size, int type, int mode, const unsigned char *xor_key, const unsigned char *xor_data_key);
int kms_select(kms_ctx *ctx, int idx);
int kms_crypto_init(kms_ctx *ctx, int enc, const unsigned char *iv);
int kms_crypto_update(kms_ctx *ctx, const unsigned char *in, unsigned char *out, int len);
int kms_crypto_free(kms_ctx *ctx);
int kms_recycle(kms_ctx *ctx);
void kms_test(kms_ctx *ctx);

#endif
