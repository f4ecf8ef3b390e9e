/*
 * Stand-in for libopenssl-smime, the device's native S/MIME library (not available here): the JNI
 * methods of com.rentebex.eas.engine.smime.NativeSMIME over OpenSSL's CMS API. Files are paths,
 * certificates PEM text; each method returns 0 or one of NativeSMIME's ERR_* codes. The *CACReader
 * methods get no private key: the RSA private-key step goes back to NativeSMIME.execSign /
 * execDecrypt, whose results NativeSMIME leaves in its static mSignedDigest / mDecryptCEK fields.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/asn1.h>
#include <openssl/cms.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/provider.h>
#include <openssl/rsa.h>

enum {
    ERR_LOAD_PRIVATE_KEY = -2, ERR_DECRYPTING_CMS_USING_PRIVATE_KEY = -5, ERR_BIO_EXCEPTION = -7,
    ERR_SMIME_READ_CMS = -9, ERR_CMS_DECRYPT = -10, ERR_CMS_VERIFY = -12, ERR_CMS_GET_CERTS = -13,
    ERR_CMS_SIGN = -16, ERR_SMIME_WRITE_CMS = -17, ERR_CMS_ENCRYPT = -18, ERR_CERT_BIO_EXCEPTION = -19,
    ERR_PEM_READ_X509 = -20, ERR_SK_X509_PUSH = -21, ERR_NO_MIMEFILE = -23,
    ERR_UNKNOWN_ENCRYPTION_PROTOCOL = -24, ERR_NO_MATCHING_RECIPIENT = -29,
    ERR_ASN1_GET_ERROR_TOO_LONG = -30,
    SMIME_TYPE_ENVELOPED_DATA = 100, SMIME_TYPE_COMPRESSED_DATA = 101,
    SMIME_TYPE_UNKNOWN_DATA = 102, SMIME_TYPE_SIGNED_DATA = 103
};

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_rentebex_eas_engine_smime_NativeSMIME_##name

/* The NativeSMIME object of the call running on this thread, for the private-key upcalls. */
static __thread JNIEnv *t_env;
static __thread jobject t_self;
static __thread int t_keyfail;

static char *cstr(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

/* Calls NativeSMIME.<method>(byte[], int) and copies its result from the static fields. */
static int upcall(const char *method, const char *sizeField, const char *bufField,
                  int flen, const unsigned char *from, unsigned char *to, int max)
{
    JNIEnv *env = t_env;
    jclass cls = (*env)->GetObjectClass(env, t_self);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([BI)I");
    jbyteArray in = (*env)->NewByteArray(env, flen);
    (*env)->SetByteArrayRegion(env, in, 0, flen, (const jbyte *)from);
    jint r = (*env)->CallIntMethod(env, t_self, m, in, flen);
    int n = -1;
    if (!(*env)->ExceptionCheck(env) && r == 0) {
        n = (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, sizeField, "I"));
        jbyteArray out = (*env)->GetStaticObjectField(env, cls,
                (*env)->GetStaticFieldID(env, cls, bufField, "[B"));
        if (n <= 0 || n > max || out == NULL)
            n = -1;
        else
            (*env)->GetByteArrayRegion(env, out, 0, n, (jbyte *)to);
    }
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, in);
    if (n < 0)
        t_keyfail = 1;
    return n;
}

static int priv_enc(int flen, const unsigned char *from, unsigned char *to, RSA *rsa, int pad)
{
    return upcall("execSign", "mSignedDigestSize", "mSignedDigest", flen, from, to, RSA_size(rsa));
}

static int priv_dec(int flen, const unsigned char *from, unsigned char *to, RSA *rsa, int pad)
{
    return upcall("execDecrypt", "mDecryptCEKSize", "mDecryptCEK", flen, from, to, RSA_size(rsa));
}

static RSA_METHOD *s_meth;
static OSSL_PROVIDER *s_default, *s_legacy;
static pthread_once_t s_once = PTHREAD_ONCE_INIT;

static void init_once(void)
{
    s_default = OSSL_PROVIDER_load(NULL, "default");
    s_legacy = OSSL_PROVIDER_load(NULL, "legacy"); /* DES and RC2 */
    s_meth = RSA_meth_dup(RSA_PKCS1_OpenSSL());
    RSA_meth_set1_name(s_meth, "NativeSMIME key");
    RSA_meth_set_flags(s_meth, RSA_meth_get_flags(s_meth) | RSA_FLAG_EXT_PKEY);
    RSA_meth_set_priv_enc(s_meth, priv_enc);
    RSA_meth_set_priv_dec(s_meth, priv_dec);
}

/* A key with the certificate's public part whose private operations are the upcalls. */
static EVP_PKEY *upcall_key(X509 *cert)
{
    RSA *pub = EVP_PKEY_get1_RSA(X509_get0_pubkey(cert));
    if (pub == NULL)
        return NULL;
    const BIGNUM *n, *e;
    RSA_get0_key(pub, &n, &e, NULL);
    RSA *rsa = RSA_new_method(NULL);
    RSA_set0_key(rsa, BN_dup(n), BN_dup(e), NULL);
    RSA_free(pub);
    RSA_set_method(rsa, s_meth);
    EVP_PKEY *key = EVP_PKEY_new();
    EVP_PKEY_assign_RSA(key, rsa);
    return key;
}

/* The first certificate of the PEM text; the others go to *chain when chain is given. */
static X509 *read_certs(const char *pem, STACK_OF(X509) **chain)
{
    BIO *b = BIO_new_mem_buf(pem, -1);
    X509 *first = PEM_read_bio_X509(b, NULL, NULL, NULL), *x;
    if (chain != NULL) {
        *chain = sk_X509_new_null();
        while ((x = PEM_read_bio_X509(b, NULL, NULL, NULL)) != NULL)
            sk_X509_push(*chain, x);
    }
    BIO_free(b);
    ERR_clear_error();
    return first;
}

static EVP_PKEY *load_key(const char *pem, X509 *cert, int cac)
{
    if (cac)
        return upcall_key(cert);
    BIO *b = BIO_new_mem_buf(pem, -1);
    EVP_PKEY *key = PEM_read_bio_PrivateKey(b, NULL, NULL, NULL);
    BIO_free(b);
    return key;
}

static int read_error(void)
{
    return ERR_GET_REASON(ERR_peek_last_error()) == ASN1_R_TOO_LONG
            ? ERR_ASN1_GET_ERROR_TOO_LONG : ERR_SMIME_READ_CMS;
}

/* Writes header, CRLF and the S/MIME entity (less its MIME-Version line if header has one). */
static int write_smime(const char *path, const char *header, CMS_ContentInfo *cms, BIO *data,
                       int flags)
{
    BIO *mem = BIO_new(BIO_s_mem()), *out = NULL;
    int status = ERR_SMIME_WRITE_CMS;
    char *p;
    if (SMIME_write_CMS(mem, cms, data, flags | CMS_CRLFEOL)) {
        long len = BIO_get_mem_data(mem, &p);
        status = ERR_BIO_EXCEPTION;
        if ((out = BIO_new_file(path, "wb")) != NULL) {
            if (header != NULL && *header) {
                BIO_printf(out, "%s\r\n", header);
                if (strstr(header, "MIME-Version:") && len > 19 && !strncmp(p, "MIME-Version: 1.0\r\n", 19)) {
                    p += 19;
                    len -= 19;
                }
            }
            status = 0;
            for (long i = 0; i < len && status == 0; i++) /* CRLF line ends throughout */
                if ((p[i] == '\n' && (i == 0 || p[i - 1] != '\r') && BIO_write(out, "\r", 1) != 1)
                        || BIO_write(out, p + i, 1) != 1)
                    status = ERR_BIO_EXCEPTION;
        }
    }
    BIO_free(out);
    BIO_free(mem);
    return status;
}

static const EVP_MD *digest_of(int alg)
{
    return alg == 1 ? EVP_md5() : alg == -1 ? EVP_sha256() : EVP_sha1();
}

static const EVP_CIPHER *cipher_of(int alg)
{
    switch (alg) {
    case 0: return EVP_des_ede3_cbc();
    case 1: return EVP_des_cbc();
    case 2: return EVP_rc2_cbc();
    case 3: return EVP_rc2_64_cbc();
    case 4: return EVP_rc2_40_cbc();
    case -1: return EVP_aes_128_cbc();
    case -2: return EVP_aes_192_cbc();
    case -3: return EVP_aes_256_cbc();
    }
    return NULL;
}

/* Detached multipart/signed of inFile, after header when one is given. */
#define SIGN_FLAGS (CMS_DETACHED | CMS_STREAM)
static int sign(JNIEnv *env, jobject self, jstring jcert, jstring jin, jstring jout, jstring jhead,
                int alg, int cac)
{
    char *pem = cstr(env, jcert), *in = cstr(env, jin), *out = cstr(env, jout), *head = cstr(env, jhead);
    STACK_OF(X509) *chain = NULL;
    X509 *cert = NULL;
    EVP_PKEY *key = NULL;
    CMS_ContentInfo *cms = NULL;
    BIO *data = NULL;
    int status;
    t_env = env, t_self = self, t_keyfail = 0;
    pthread_once(&s_once, init_once);
    if (pem == NULL || (cert = read_certs(pem, &chain)) == NULL)
        status = ERR_PEM_READ_X509;
    else if ((key = load_key(pem, cert, cac)) == NULL)
        status = ERR_LOAD_PRIVATE_KEY;
    else if ((data = BIO_new_file(in, "rb")) == NULL)
        status = ERR_NO_MIMEFILE;
    else if ((cms = CMS_sign(NULL, NULL, chain, NULL, SIGN_FLAGS | CMS_PARTIAL)) == NULL
             || !CMS_add1_signer(cms, cert, key, digest_of(alg), SIGN_FLAGS))
        status = ERR_CMS_SIGN;
    else if ((status = write_smime(out, head, cms, data, SIGN_FLAGS)) != 0 && t_keyfail)
        status = ERR_CMS_SIGN; /* the signature is made while the entity is written */
    CMS_ContentInfo_free(cms);
    BIO_free(data);
    EVP_PKEY_free(key);
    X509_free(cert);
    sk_X509_pop_free(chain, X509_free);
    free(pem), free(in), free(out), free(head);
    ERR_clear_error();
    return status;
}

static int is_recipient(CMS_ContentInfo *cms, X509 *cert)
{
    STACK_OF(CMS_RecipientInfo) *ris = CMS_get0_RecipientInfos(cms);
    for (int i = 0; i < sk_CMS_RecipientInfo_num(ris); i++) {
        CMS_RecipientInfo *ri = sk_CMS_RecipientInfo_value(ris, i);
        if (CMS_RecipientInfo_type(ri) == CMS_RECIPINFO_TRANS && !CMS_RecipientInfo_ktri_cert_cmp(ri, cert))
            return 1;
    }
    return 0;
}

static int decrypt(JNIEnv *env, jobject self, jstring jcert, jstring jin, jstring jout, int cac)
{
    char *pem = cstr(env, jcert), *in = cstr(env, jin), *out = cstr(env, jout);
    X509 *cert = NULL;
    EVP_PKEY *key = NULL;
    CMS_ContentInfo *cms = NULL;
    BIO *bin = NULL, *bout = NULL;
    int status;
    t_env = env, t_self = self, t_keyfail = 0;
    pthread_once(&s_once, init_once);
    if ((bin = BIO_new_file(in, "rb")) == NULL)
        status = ERR_NO_MIMEFILE;
    else if ((cms = SMIME_read_CMS(bin, NULL)) == NULL)
        status = read_error();
    else if (OBJ_obj2nid(CMS_get0_type(cms)) != NID_pkcs7_enveloped)
        status = ERR_CMS_DECRYPT;
    else if (pem == NULL || (cert = read_certs(pem, NULL)) == NULL)
        status = ERR_PEM_READ_X509;
    else if ((key = load_key(pem, cert, cac)) == NULL)
        status = ERR_LOAD_PRIVATE_KEY;
    else if (!is_recipient(cms, cert))
        status = ERR_NO_MATCHING_RECIPIENT;
    else if ((bout = BIO_new_file(out, "wb")) == NULL)
        status = ERR_BIO_EXCEPTION;
    else if (CMS_decrypt(cms, key, cert, NULL, bout, 0))
        status = 0;
    else
        status = t_keyfail || ERR_GET_REASON(ERR_peek_last_error()) == CMS_R_DECRYPT_ERROR
                ? ERR_DECRYPTING_CMS_USING_PRIVATE_KEY : ERR_CMS_DECRYPT;
    BIO_free(bout);
    BIO_free(bin);
    CMS_ContentInfo_free(cms);
    EVP_PKEY_free(key);
    X509_free(cert);
    free(pem), free(in), free(out);
    ERR_clear_error();
    return status;
}

JNI(jint, signingMailbyCMS)(JNIEnv *env, jobject self, jstring cert, jstring in, jstring out, jint alg)
{
    return sign(env, self, cert, in, out, NULL, alg, 0);
}

JNI(jint, signingMailbyCMSaddHead)(JNIEnv *env, jobject self, jstring cert, jstring in, jstring out,
                                   jstring head, jint alg)
{
    return sign(env, self, cert, in, out, head, alg, 0);
}

JNI(jint, signingMailNotHeaderbyCACReader)(JNIEnv *env, jobject self, jstring cert, jstring in,
                                           jstring out, jint alg)
{
    return sign(env, self, cert, in, out, NULL, alg, 1);
}

JNI(jint, signingMailbyCACReader)(JNIEnv *env, jobject self, jstring cert, jstring in, jstring out,
                                  jstring head, jint alg)
{
    return sign(env, self, cert, in, out, head, alg, 1);
}

JNI(jint, decryptMail)(JNIEnv *env, jobject self, jstring cert, jstring in, jstring out)
{
    return decrypt(env, self, cert, in, out, 0);
}

JNI(jint, decryptMailByCACReader)(JNIEnv *env, jobject self, jstring cert, jstring in, jstring out)
{
    return decrypt(env, self, cert, in, out, 1);
}

/* EnvelopedData of inFile to the PEM certificates certBase0 .. certBase<count-1>. */
JNI(jint, encryptSMIMEbyCMSaddHead)(JNIEnv *env, jobject self, jstring jin, jstring jout,
                                    jstring jhead, jstring jbase, jint count, jint alg)
{
    char *in = cstr(env, jin), *out = cstr(env, jout), *head = cstr(env, jhead);
    char *base = cstr(env, jbase), path[4096];
    const EVP_CIPHER *cipher = cipher_of(alg);
    STACK_OF(X509) *certs = sk_X509_new_null();
    CMS_ContentInfo *cms = NULL;
    BIO *data = NULL;
    int status = 0;
    pthread_once(&s_once, init_once);
    for (int i = 0; i < count && status == 0; i++) {
        snprintf(path, sizeof(path), "%s%d", base, i);
        BIO *b = BIO_new_file(path, "rb");
        X509 *x = b != NULL ? PEM_read_bio_X509(b, NULL, NULL, NULL) : NULL;
        status = b == NULL ? ERR_CERT_BIO_EXCEPTION : x == NULL ? ERR_PEM_READ_X509
                : sk_X509_push(certs, x) ? 0 : ERR_SK_X509_PUSH;
        BIO_free(b);
    }
    if (status != 0)
        ;
    else if (cipher == NULL)
        status = ERR_UNKNOWN_ENCRYPTION_PROTOCOL;
    else if ((data = BIO_new_file(in, "rb")) == NULL)
        status = ERR_NO_MIMEFILE;
    else if ((cms = CMS_encrypt(certs, data, cipher, 0)) == NULL)
        status = ERR_CMS_ENCRYPT;
    else
        status = write_smime(out, head, cms, NULL, 0);
    CMS_ContentInfo_free(cms);
    BIO_free(data);
    sk_X509_pop_free(certs, X509_free);
    free(in), free(out), free(head), free(base);
    ERR_clear_error();
    return status;
}

/*
 * Verifies the signature (the signer's trust is checked by the caller) and writes the signed
 * content to outMimeFile; unless the signer's certificate is already known, writes it as PEM to
 * outMimeFile".pem" and returns 1.
 */
JNI(jint, verifySignedDataAndGetSigningCert)(JNIEnv *env, jobject self, jstring jin, jstring jcerts,
                                             jstring jout, jboolean known)
{
    char *in = cstr(env, jin), *certPath = cstr(env, jcerts), *out = cstr(env, jout);
    BIO *bin = NULL, *content = NULL, *bout = NULL, *pem = NULL;
    STACK_OF(X509) *certs = NULL, *signers = NULL;
    CMS_ContentInfo *cms = NULL;
    X509 *x;
    int status;
    pthread_once(&s_once, init_once);
    X509_STORE *store = X509_STORE_new();
    if (certPath != NULL && *certPath && (pem = BIO_new_file(certPath, "rb")) != NULL) {
        certs = sk_X509_new_null();
        while ((x = PEM_read_bio_X509(pem, NULL, NULL, NULL)) != NULL)
            sk_X509_push(certs, x);
        ERR_clear_error();
    }
    if ((bin = BIO_new_file(in, "rb")) == NULL)
        status = ERR_NO_MIMEFILE;
    else if ((cms = SMIME_read_CMS(bin, &content)) == NULL)
        status = read_error();
    else if ((bout = BIO_new_file(out, "wb")) == NULL)
        status = ERR_BIO_EXCEPTION;
    else if (!CMS_verify(cms, certs, store, content, bout, CMS_NO_SIGNER_CERT_VERIFY))
        status = ERR_CMS_VERIFY;
    else if ((signers = CMS_get0_signers(cms)) == NULL || sk_X509_num(signers) == 0)
        status = ERR_CMS_GET_CERTS;
    else if (known)
        status = 0;
    else {
        char path[4096];
        snprintf(path, sizeof(path), "%s.pem", out);
        BIO *b = BIO_new_file(path, "wb");
        status = b != NULL && PEM_write_bio_X509(b, sk_X509_value(signers, 0)) ? 1 : ERR_BIO_EXCEPTION;
        BIO_free(b);
    }
    sk_X509_free(signers);
    sk_X509_pop_free(certs, X509_free);
    X509_STORE_free(store);
    CMS_ContentInfo_free(cms);
    BIO_free(bout), BIO_free(content), BIO_free(bin), BIO_free(pem);
    free(in), free(certPath), free(out);
    ERR_clear_error();
    return status;
}

JNI(jint, getSMIMEType)(JNIEnv *env, jobject self, jstring jpath)
{
    char *path = cstr(env, jpath);
    BIO *b = BIO_new_file(path, "rb"), *content = NULL;
    int type = ERR_NO_MIMEFILE;
    pthread_once(&s_once, init_once);
    if (b != NULL) {
        CMS_ContentInfo *cms = SMIME_read_CMS(b, &content);
        int nid = cms != NULL ? OBJ_obj2nid(CMS_get0_type(cms)) : NID_undef;
        type = nid == NID_pkcs7_enveloped ? SMIME_TYPE_ENVELOPED_DATA
                : nid == NID_id_smime_ct_compressedData ? SMIME_TYPE_COMPRESSED_DATA
                : nid == NID_pkcs7_signed ? SMIME_TYPE_SIGNED_DATA : SMIME_TYPE_UNKNOWN_DATA;
        CMS_ContentInfo_free(cms);
    }
    BIO_free(content), BIO_free(b);
    free(path);
    ERR_clear_error();
    return type;
}

JNI(jint, getSMIMEVersion)(JNIEnv *env, jobject self)
{
    return (jint)OpenSSL_version_num();
}

JNI(jboolean, isFIPSMode)(JNIEnv *env, jobject self)
{
    return EVP_default_properties_is_fips_enabled(NULL) ? JNI_TRUE : JNI_FALSE;
}

/* 0 when libcrypto can't be set up. */
JNI(jint, importOpenSSLInit)(JNIEnv *env, jobject self)
{
    pthread_once(&s_once, init_once);
    return s_default != NULL && s_meth != NULL ? 1 : 0;
}

JNI(jint, importOpenSSLEnd)(JNIEnv *env, jobject self)
{
    ERR_clear_error();
    return 0;
}
