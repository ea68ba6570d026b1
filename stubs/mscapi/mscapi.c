/*
 * STAND-IN: the native library of MSCapi. On Windows it is a wrapper DLL over MS CryptoAPI and its
 * GOST provider, host software that these machines lack. This libmscapi.so registers each native
 * of ru.bravanor.cryptoservice.mscapi.MSCapi that MSCapi's own methods call as a function that
 * hands its arguments to the static method of the same name and signature in the Java class
 * CapiStandIn (CapiStandIn.java beside this file) and returns its result. Exceptions pass through.
 */
#include <jni.h>

#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"

static jclass standIn;
static jmethodID mids[31];

#define CALL(T, i, ...) (*e)->CallStatic##T##Method(e, standIn, mids[i], ##__VA_ARGS__)

static jobject JNICALL Initialize(JNIEnv *e, jclass c, jboolean multiplyCSP, jint algId)
{ return CALL(Object, 0, multiplyCSP, algId); }
static jint JNICALL GetVersion(JNIEnv *e, jclass c)
{ return CALL(Int, 1); }
static jobject JNICALL GetProviders(JNIEnv *e, jclass c)
{ return CALL(Object, 2); }
static void JNICALL SetProvider(JNIEnv *e, jclass c, jstring cspType, jstring cspName)
{ CALL(Void, 3, cspType, cspName); }
static jobject JNICALL GetCSPName(JNIEnv *e, jclass c)
{ return CALL(Object, 4); }
static jint JNICALL GetCSPType(JNIEnv *e, jclass c)
{ return CALL(Int, 5); }
static jobject JNICALL GetCSPVersion(JNIEnv *e, jclass c)
{ return CALL(Object, 6); }
static jobject JNICALL SignDataAlias(JNIEnv *e, jclass c, jstring alias, jbyteArray data, jbyteArray pass)
{ return CALL(Object, 7, alias, data, pass); }
static jobject JNICALL SignDataX509(JNIEnv *e, jclass c, jbyteArray x509der, jbyteArray data, jbyteArray pass, jint certType)
{ return CALL(Object, 8, x509der, data, pass, certType); }
static jboolean JNICALL VerifySign(JNIEnv *e, jclass c, jbyteArray data, jbyteArray signature, jbyteArray pubkeyblob)
{ return CALL(Boolean, 9, data, signature, pubkeyblob); }
static jobject JNICALL Hash3411(JNIEnv *e, jclass c, jbyteArray data)
{ return CALL(Object, 10, data); }
static jobject JNICALL Hash3411Part(JNIEnv *e, jclass c, jlong hHash, jbyteArray data, jboolean isLast)
{ return CALL(Object, 11, hHash, data, isLast); }
static jobject JNICALL CreateKey(JNIEnv *e, jclass c, jstring containerName, jbyteArray pass)
{ return CALL(Object, 12, containerName, pass); }
static jobject JNICALL ExportPubKey(JNIEnv *e, jclass c, jstring alias)
{ return CALL(Object, 13, alias); }
static jobject JNICALL ExportCert(JNIEnv *e, jclass c, jstring alias)
{ return CALL(Object, 14, alias); }
static void JNICALL ImportCert(JNIEnv *e, jclass c, jstring alias, jbyteArray x509der, jbyteArray pass)
{ CALL(Void, 15, alias, x509der, pass); }
static jobject JNICALL GetKeyContainers(JNIEnv *e, jclass c)
{ return CALL(Object, 16); }
static jobject JNICALL AcquireEncryptHandler(JNIEnv *e, jclass c, jstring alias, jobjectArray pubkeyblobs, jint algId)
{ return CALL(Object, 17, alias, pubkeyblobs, algId); }
static void JNICALL EncryptData(JNIEnv *e, jclass c, jobjectArray handler, jboolean isLast, jbyteArray data)
{ CALL(Void, 18, handler, isLast, data); }
static jobject JNICALL AcquireDecryptHandler(JNIEnv *e, jclass c, jstring alias, jbyteArray pbParams, jbyteArray sv,
        jbyteArray sbParams, jint keyId)
{ return CALL(Object, 19, alias, pbParams, sv, sbParams, keyId); }
static void JNICALL DecryptData(JNIEnv *e, jclass c, jobjectArray handler, jboolean isLast, jbyteArray crypted)
{ CALL(Void, 20, handler, isLast, crypted); }
static void JNICALL ReleaseHandler(JNIEnv *e, jclass c, jobjectArray hfile)
{ CALL(Void, 21, hfile); }
static jlong JNICALL GetProviderContext(JNIEnv *e, jclass c, jstring pass, jint flags)
{ return CALL(Long, 22, pass, flags); }
static void JNICALL ReleaseProviderContext(JNIEnv *e, jclass c, jlong hProv)
{ CALL(Void, 23, hProv); }
static void JNICALL ReleaseHashContext(JNIEnv *e, jclass c, jlong hHash)
{ CALL(Void, 24, hHash); }
static jlong JNICALL GetHash3411Context(JNIEnv *e, jclass c, jlong hProv)
{ return CALL(Long, 25, hProv); }
static jobject JNICALL SignHash(JNIEnv *e, jclass c, jstring alias, jbyteArray pass, jbyteArray hash)
{ return CALL(Object, 26, alias, pass, hash); }
static jboolean JNICALL VerifyHash(JNIEnv *e, jclass c, jbyteArray pubKeyBlob, jbyteArray hash, jbyteArray signature)
{ return CALL(Boolean, 27, pubKeyBlob, hash, signature); }
static jobject JNICALL GetCertsFromPrivateStore(JNIEnv *e, jclass c)
{ return CALL(Object, 28); }
static void JNICALL SetCertToPrivateStore(JNIEnv *e, jclass c, jstring containerName, jbyteArray x509der)
{ CALL(Void, 29, containerName, x509der); }
static jobject JNICALL GetProvInfoFromCert(JNIEnv *e, jclass c, jbyteArray x509der)
{ return CALL(Object, 30, x509der); }

/* In the order of mids: entry i is served by the function that calls mids[i]. */
static JNINativeMethod methods[31] = {
    {"Initialize", "(ZI)[" OBJ, (void *) Initialize},
    {"GetVersion", "()I", (void *) GetVersion},
    {"GetProviders", "()[" OBJ, (void *) GetProviders},
    {"SetProvider", "(" STR STR ")V", (void *) SetProvider},
    {"GetCSPName", "()" STR, (void *) GetCSPName},
    {"GetCSPType", "()I", (void *) GetCSPType},
    {"GetCSPVersion", "()" STR, (void *) GetCSPVersion},
    {"SignData", "(" STR "[B[B)[B", (void *) SignDataAlias},
    {"SignData", "([B[B[BI)[B", (void *) SignDataX509},
    {"VerifySign", "([B[B[B)Z", (void *) VerifySign},
    {"Hash3411", "([B)[B", (void *) Hash3411},
    {"Hash3411", "(J[BZ)[B", (void *) Hash3411Part},
    {"CreateKey", "(" STR "[B)[B", (void *) CreateKey},
    {"ExportPubKey", "(" STR ")[B", (void *) ExportPubKey},
    {"ExportCert", "(" STR ")[B", (void *) ExportCert},
    {"ImportCert", "(" STR "[B[B)V", (void *) ImportCert},
    {"GetKeyContainers", "()[" OBJ, (void *) GetKeyContainers},
    {"AcquireEncryptHandler", "(" STR "[" OBJ "I)[" OBJ, (void *) AcquireEncryptHandler},
    {"EncryptData", "([" OBJ "Z[B)V", (void *) EncryptData},
    {"AcquireDecryptHandler", "(" STR "[B[B[BI)[" OBJ, (void *) AcquireDecryptHandler},
    {"DecryptData", "([" OBJ "Z[B)V", (void *) DecryptData},
    {"ReleaseHandler", "([" OBJ ")V", (void *) ReleaseHandler},
    {"GetProviderContext", "(" STR "I)J", (void *) GetProviderContext},
    {"ReleaseProviderContext", "(J)V", (void *) ReleaseProviderContext},
    {"ReleaseHashContext", "(J)V", (void *) ReleaseHashContext},
    {"GetHash3411Context", "(J)J", (void *) GetHash3411Context},
    {"SignHash", "(" STR "[B[B)[B", (void *) SignHash},
    {"VerifyHash", "([B[B[B)Z", (void *) VerifyHash},
    {"GetCertsFromPrivateStore", "()[" OBJ, (void *) GetCertsFromPrivateStore},
    {"SetCertToPrivateStore", "(" STR "[B)V", (void *) SetCertToPrivateStore},
    {"GetProvInfoFromCert", "([B)[" OBJ, (void *) GetProvInfoFromCert},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    jclass standInClass, mscapi;
    int i;

    if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    if ((standInClass = (*e)->FindClass(e, "CapiStandIn")) == NULL
            || (mscapi = (*e)->FindClass(e, "ru/bravanor/cryptoservice/mscapi/MSCapi")) == NULL)
        return JNI_ERR;
    standIn = (*e)->NewGlobalRef(e, standInClass);
    for (i = 0; i < 31; i++)
        if ((mids[i] = (*e)->GetStaticMethodID(e, standIn, methods[i].name, methods[i].signature)) == NULL)
            return JNI_ERR;
    if ((*e)->RegisterNatives(e, mscapi, methods, 31) != 0)
        return JNI_ERR;
    return JNI_VERSION_1_8;
}
