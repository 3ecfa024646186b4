/* Stand-in for the native KMS core (kms_sdk_core_lib), not the real one: a cache of
 * XOR-split data keys and the AES/ARIA block ciphers, over OpenSSL's libcrypto. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/sha.h>
#include "kms_core.h"

static const char *mode_names[] = {"cbc", "ecb", "cfb", "ofb", "ctr", "cfb8"};

static const EVP_CIPHER *kms_cipher(const kms_key *key) {
    char name[32];
    if (key->type < 0 || key->type > 1 || key->mode < 0 || key->mode > 5)
        return NULL;
    snprintf(name, sizeof name, "%s-%d-%s", key->type ? "aria" : "aes", key->size * 8, mode_names[key->mode]);
    return EVP_get_cipherbyname(name);
}

static void kms_join(const kms_key *key, unsigned char *out) {
    for (int i = 0; i < KMS_KEY_SIZE; i++)
        out[i] = key->xor_key[i] ^ key->xor_data_key[i];
}

const char *kms_version(void) {
    return "1.1.0";
}

const char *kms_info(void) {
    return "KMS core stand-in over OpenSSL libcrypto";
}

kms_ctx *kms_new(int count) {
    kms_ctx *ctx = calloc(1, sizeof *ctx);
    ctx->keys = calloc(count > 0 ? count : 1, sizeof *ctx->keys);
    ctx->count = count;
    ctx->selected = -1;
    return ctx;
}

void kms_free(kms_ctx *ctx) {
    EVP_CIPHER_CTX_free(ctx->cipher);
    OPENSSL_cleanse(ctx->keys, ctx->count * sizeof *ctx->keys);
    free(ctx->keys);
    free(ctx);
}

kms_key *kms_get(kms_ctx *ctx, int idx) {
    return idx >= 0 && idx < ctx->count ? &ctx->keys[idx] : NULL;
}

int kms_save(kms_ctx *ctx, int idx, int size, int type, int mode, const unsigned char *xor_key, const unsigned char *xor_data_key) {
    kms_key *key = kms_get(ctx, idx), tmp = {1, size, type, mode};
    unsigned char data_key[KMS_KEY_SIZE];
    if (!key)
        return ERR_GENERAL_DATA_KEY_ID;
    if (size != 16 && size != 24 && size != 32)
        return ERR_CRYPTO_INVALID_KEY_LENGTH;
    if (!(tmp.cipher = kms_cipher(&tmp)))
        return ERR_CRYPTO_INVALIDATE_MODE;
    memcpy(tmp.xor_key, xor_key, KMS_KEY_SIZE);
    memcpy(tmp.xor_data_key, xor_data_key, KMS_KEY_SIZE);
    kms_join(&tmp, data_key);
    SHA256(data_key, size, tmp.hash);
    OPENSSL_cleanse(data_key, sizeof data_key);
    *key = tmp;
    return 0;
}

int kms_select(kms_ctx *ctx, int idx) {
    if (!kms_get(ctx, idx))
        return ERR_GENERAL_DATA_KEY_ID;
    ctx->selected = idx;
    return 0;
}

int kms_crypto_init(kms_ctx *ctx, int enc, const unsigned char *iv) {
    kms_key *key = kms_get(ctx, ctx->selected);
    unsigned char data_key[KMS_KEY_SIZE];
    int ok;
    if (!key || !key->loaded)
        return ERR_GENERAL_DATA_KEY_NOT_LOADED;
    EVP_CIPHER_CTX_free(ctx->cipher);
    ctx->cipher = EVP_CIPHER_CTX_new();
    kms_join(key, data_key);
    ok = EVP_CipherInit_ex(ctx->cipher, key->cipher, NULL, data_key, iv, enc)
        && EVP_CIPHER_CTX_set_padding(ctx->cipher, 0);
    OPENSSL_cleanse(data_key, sizeof data_key);
    return ok ? 0 : ERR_CRYPTO_GENERAL;
}

int kms_crypto_update(kms_ctx *ctx, const unsigned char *in, unsigned char *out, int len) {
    int out_len = 0;
    if (!ctx->cipher)
        return ERR_CRYPTO_GENERAL;
    if (len % EVP_CIPHER_CTX_block_size(ctx->cipher))
        return ERR_CRYPTO_INVALID_INPUT_LENGTH;
    if (!EVP_CipherUpdate(ctx->cipher, out, &out_len, in, len) || out_len != len)
        return ERR_CRYPTO_GENERAL;
    return 0;
}

int kms_crypto_free(kms_ctx *ctx) {
    EVP_CIPHER_CTX_free(ctx->cipher);
    ctx->cipher = NULL;
    return 0;
}

int kms_recycle(kms_ctx *ctx) {
    unsigned char fresh[KMS_KEY_SIZE];
    for (int idx = 0; idx < ctx->count; idx++) {
        kms_key *key = &ctx->keys[idx];
        if (!key->loaded)
            continue;
        int ret = ctx->random ? ctx->random(ctx->random_arg, fresh, KMS_KEY_SIZE) : ERR_CRYPTO_GENERAL;
        if (ret < 0)
            return ret;
        for (int i = 0; i < KMS_KEY_SIZE; i++) {
            key->xor_data_key[i] ^= key->xor_key[i] ^ fresh[i];
            key->xor_key[i] = fresh[i];
        }
    }
    OPENSSL_cleanse(fresh, sizeof fresh);
    return 0;
}

void kms_test(kms_ctx *ctx) {
    for (int idx = 0; idx < ctx->count; idx++) {
        kms_key *key = &ctx->keys[idx];
        if (key->loaded)
            printf("key %d: %s %s %d bits\n", idx, key->type ? "ARIA" : "AES", mode_names[key->mode], key->size * 8);
    }
    fflush(stdout);
}
