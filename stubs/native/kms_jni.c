/* Stand-in for the native KMS core's JNI bindings (kms_core_lib_jni), not the real ones:
 * the KmsCoreCalss natives over kms_core.c, with ML-KEM-768 handed to Bouncy Castle. */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <string.h>
#include "kms_core.h"

#define FN(name) JNICALL Java_com_aldetec_kmssdk_KmsCoreCalss_##name
#define CTX ((kms_ctx *)(intptr_t)handle)
#define MLKEM "org/bouncycastle/pqc/crypto/mlkem/"
#define PARAMS "L" MLKEM "MLKEMParameters;"

static JavaVM *jvm;

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static int get_bytes(JNIEnv *env, jobject obj, const char *name, unsigned char *buf, int need) {
    jbyteArray arr = (*env)->GetObjectField(env, obj, field(env, obj, name, "[B"));
    jsize len = arr ? (*env)->GetArrayLength(env, arr) : 0;
    memset(buf, 0, KMS_KEY_SIZE);
    if (len < need)
        return ERR_GENERAL_FATAL_PARAM;
    (*env)->GetByteArrayRegion(env, arr, 0, len < KMS_KEY_SIZE ? len : KMS_KEY_SIZE, (jbyte *)buf);
    return 0;
}

static void set_bytes(JNIEnv *env, jobject obj, const char *name, const unsigned char *buf, int len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)buf);
    (*env)->SetObjectField(env, obj, field(env, obj, name, "[B"), arr);
}

static int java_random(void *callback, unsigned char *out, int len) {
    JNIEnv *env;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
        return ERR_CRYPTO_GENERAL;
    jmethodID random = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "random", "(I)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, callback, random, len);
    if ((*env)->ExceptionCheck(env) || !bytes || (*env)->GetArrayLength(env, bytes) < len)
        return ERR_CRYPTO_GENERAL;
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)out);
    return 0;
}

JNIEXPORT jstring FN(_1version)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, kms_version());
}

JNIEXPORT jstring FN(_1info)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, kms_info());
}

JNIEXPORT jlong FN(_1getInstance)(JNIEnv *env, jobject self, jint key_count) {
    return (jlong)(intptr_t)kms_new(key_count);
}

JNIEXPORT jint FN(_1freeInstance)(JNIEnv *env, jobject self, jlong handle) {
    if (CTX->random_arg)
        (*env)->DeleteGlobalRef(env, CTX->random_arg);
    kms_free(CTX);
    return 0;
}

JNIEXPORT jint FN(_1setCryptoPrc)(JNIEnv *env, jobject self, jlong handle, jobject callback) {
    (*env)->GetJavaVM(env, &jvm);
    if (CTX->random_arg)
        (*env)->DeleteGlobalRef(env, CTX->random_arg);
    CTX->random_arg = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
    CTX->random = callback ? java_random : NULL;
    return 0;
}

JNIEXPORT jint FN(_1saveToCache)(JNIEnv *env, jobject self, jlong handle, jint key_index, jobject info) {
    unsigned char xor_key[KMS_KEY_SIZE], xor_data_key[KMS_KEY_SIZE];
    int size = (*env)->GetIntField(env, info, field(env, info, "keySize", "I"));
    int need = size < KMS_KEY_SIZE ? size : KMS_KEY_SIZE;
    int ret = get_bytes(env, info, "xorKey", xor_key, need);
    if (!ret)
        ret = get_bytes(env, info, "xorDataKey", xor_data_key, need);
    if (!ret)
        ret = kms_save(CTX, key_index, size, (*env)->GetIntField(env, info, field(env, info, "cryptoType", "I")),
                (*env)->GetIntField(env, info, field(env, info, "cryptoBcMode", "I")), xor_key, xor_data_key);
    return ret;
}

JNIEXPORT jint FN(_1getKeyInfoFromCache)(JNIEnv *env, jobject self, jlong handle, jint key_index, jobject out) {
    kms_key *key = kms_get(CTX, key_index);
    if (!key)
        return ERR_GENERAL_DATA_KEY_ID;
    if (!key->loaded)
        return ERR_GENERAL_DATA_KEY_NOT_LOADED;
    (*env)->SetIntField(env, out, field(env, out, "keyIdx", "I"), key_index);
    (*env)->SetIntField(env, out, field(env, out, "keySize", "I"), key->size);
    (*env)->SetIntField(env, out, field(env, out, "cryptoType", "I"), key->type);
    (*env)->SetIntField(env, out, field(env, out, "cryptoBcMode", "I"), key->mode);
    set_bytes(env, out, "xorKey", key->xor_key, KMS_KEY_SIZE);
    set_bytes(env, out, "xorDataKey", key->xor_data_key, KMS_KEY_SIZE);
    set_bytes(env, out, "keyHash", key->hash, sizeof key->hash);
    return 0;
}

JNIEXPORT jint FN(_1selectKey)(JNIEnv *env, jobject self, jlong handle, jint key_index) {
    return kms_select(CTX, key_index);
}

JNIEXPORT jint FN(_1cryptoInit)(JNIEnv *env, jobject self, jlong handle, jint enc_type, jbyteArray iv) {
    unsigned char buf[16] = {0};
    jsize len = iv ? (*env)->GetArrayLength(env, iv) : 0;
    if (len)
        (*env)->GetByteArrayRegion(env, iv, 0, len < 16 ? len : 16, (jbyte *)buf);
    return kms_crypto_init(CTX, enc_type, buf);
}

JNIEXPORT jint FN(_1cryptoCrypt)(JNIEnv *env, jobject self, jlong handle, jbyteArray input, jbyteArray outbuff) {
    jsize len = (*env)->GetArrayLength(env, input);
    if ((*env)->GetArrayLength(env, outbuff) < len)
        return ERR_GENERAL_FATAL_PARAM;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, outbuff, NULL);
    int ret = kms_crypto_update(CTX, (unsigned char *)in, (unsigned char *)out, len);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outbuff, out, ret ? JNI_ABORT : 0);
    return ret;
}

JNIEXPORT jint FN(_1cryptoFree)(JNIEnv *env, jobject self, jlong handle) {
    return kms_crypto_free(CTX);
}

JNIEXPORT jint FN(_1recycleCache)(JNIEnv *env, jobject self, jlong handle) {
    return kms_recycle(CTX);
}

JNIEXPORT void FN(_1test)(JNIEnv *env, jobject self, jlong handle) {
    if (CTX)
        kms_test(CTX);
}

/* Bouncy Castle's ML-KEM through JNI: copy_out turns a Java exception it throws into ERR_CRYPTO_GENERAL. */
static jobject make(JNIEnv *env, const char *cls, const char *sig, ...) {
    va_list args;
    jclass c = (*env)->ExceptionCheck(env) ? NULL : (*env)->FindClass(env, cls);
    jmethodID init = c ? (*env)->GetMethodID(env, c, "<init>", sig) : NULL;
    if (!init)
        return NULL;
    va_start(args, sig);
    jobject obj = (*env)->NewObjectV(env, c, init, args);
    va_end(args);
    return obj;
}

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID method = !obj || (*env)->ExceptionCheck(env) ? NULL
        : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (!method)
        return NULL;
    va_start(args, sig);
    jobject ret = (*env)->CallObjectMethodV(env, obj, method, args);
    va_end(args);
    return ret;
}

static jobject ml_kem_768(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, MLKEM "MLKEMParameters");
    return c ? (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, "ml_kem_768", PARAMS)) : NULL;
}

static jint copy_out(JNIEnv *env, jbyteArray src, jbyteArray dst) {
    if (!src || (*env)->ExceptionCheck(env) || (*env)->GetArrayLength(env, src) != (*env)->GetArrayLength(env, dst)) {
        (*env)->ExceptionClear(env);
        return ERR_CRYPTO_GENERAL;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, dst, 0, (*env)->GetArrayLength(env, src), bytes);
    (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
    return 0;
}

JNIEXPORT jint FN(_1kemKeypair)(JNIEnv *env, jobject self, jbyteArray pk, jbyteArray sk) {
    jobject params = ml_kem_768(env);
    jobject random = make(env, "java/security/SecureRandom", "()V");
    jobject gen_params = make(env, MLKEM "MLKEMKeyGenerationParameters", "(Ljava/security/SecureRandom;" PARAMS ")V", random, params);
    jobject gen = make(env, MLKEM "MLKEMKeyPairGenerator", "()V");
    if (!gen_params || !gen)
        return ERR_CRYPTO_GENERAL;
    (*env)->CallVoidMethod(env, gen, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, gen), "init",
            "(Lorg/bouncycastle/crypto/KeyGenerationParameters;)V"), gen_params);
    jobject pair = call(env, gen, "generateKeyPair", "()Lorg/bouncycastle/crypto/AsymmetricCipherKeyPair;");
    jint ret = copy_out(env, call(env, call(env, pair, "getPublic", "()Lorg/bouncycastle/crypto/params/AsymmetricKeyParameter;"),
            "getEncoded", "()[B"), pk);
    return ret ? ret : copy_out(env, call(env, call(env, pair, "getPrivate", "()Lorg/bouncycastle/crypto/params/AsymmetricKeyParameter;"),
            "getEncoded", "()[B"), sk);
}

JNIEXPORT jint FN(_1kemEnc)(JNIEnv *env, jobject self, jbyteArray ct, jbyteArray ss, jbyteArray pk) {
    jobject pub = make(env, MLKEM "MLKEMPublicKeyParameters", "(" PARAMS "[B)V", ml_kem_768(env), pk);
    jobject kem = make(env, MLKEM "MLKEMGenerator", "(Ljava/security/SecureRandom;)V", make(env, "java/security/SecureRandom", "()V"));
    jobject secret = call(env, kem, "generateEncapsulated",
            "(Lorg/bouncycastle/crypto/params/AsymmetricKeyParameter;)Lorg/bouncycastle/crypto/SecretWithEncapsulation;", pub);
    jint ret = copy_out(env, call(env, secret, "getEncapsulation", "()[B"), ct);
    return ret ? ret : copy_out(env, call(env, secret, "getSecret", "()[B"), ss);
}

JNIEXPORT jint FN(_1kemDec)(JNIEnv *env, jobject self, jbyteArray ss, jbyteArray ct, jbyteArray sk) {
    jobject priv = make(env, MLKEM "MLKEMPrivateKeyParameters", "(" PARAMS "[B)V", ml_kem_768(env), sk);
    jobject extractor = make(env, MLKEM "MLKEMExtractor", "(L" MLKEM "MLKEMPrivateKeyParameters;)V", priv);
    return copy_out(env, call(env, extractor, "extractSecret", "([B)[B", ct), ss);
}
