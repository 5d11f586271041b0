/*
 * Replacement for njssl9, the native SSL library that the oracle.security.ssl classes load with
 * System.loadLibrary("njssl9"). The real library is not in the project and no registry serves it;
 * this small working stand-in is written from the Java callers and built on GnuTLS, which does the
 * TLS. Raw socket I/O goes back to Java (OracleSSLSocketTable.read/write), and trust decisions too
 * (OracleSSLSocketImpl.checkTrustedCertChain).
 *
 * Protocol versions (setSSLProtocolVersion): 0 and 100 negotiate TLS 1.0 to 1.2; 101 and 768
 * (SSL 3.0) get TLS 1.0 alone, the nearest that GnuTLS has; 2 (SSL 2.0) fails the handshake.
 * What GnuTLS here cannot do: SSL 2.0 and 3.0, single DES and the export suites. Those suite
 * names are accepted by the Java side but never negotiated.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <gnutls/gnutls.h>
#include <gnutls/x509.h>

/* The SSL_ suites that GnuTLS can do, with its names for their parts. */
static const struct { const char *name, *kx, *cipher, *mac; } SUITES[] = {
    { "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "RSA", "3DES-CBC", "SHA1" },
    { "SSL_RSA_WITH_RC4_128_SHA", "RSA", "ARCFOUR-128", "SHA1" },
    { "SSL_RSA_WITH_RC4_128_MD5", "RSA", "ARCFOUR-128", "MD5" },
    { "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", "ANON-DH", "3DES-CBC", "SHA1" },
    { "SSL_DH_anon_WITH_RC4_128_MD5", "ANON-DH", "ARCFOUR-128", "MD5" },
    { "SSL_RSA_WITH_NULL_SHA", "RSA", "NULL", "SHA1" },
    { "SSL_RSA_WITH_NULL_MD5", "RSA", "NULL", "MD5" },
};
#define NSUITES ((int)(sizeof SUITES / sizeof SUITES[0]))

typedef struct {
    jint fd;                    /* OracleSSLSocketTable key of the socket */
    jobject socket;             /* the socket during startHandshake, for trust callbacks */
    gnutls_session_t session;   /* made by startHandshake */
    int server, need_client_auth, check_trust, anon, version, trust_error;
    char **enabled;             /* enabled suite names; NULL: every suite of SUITES */
    int n_enabled;
    gnutls_datum_t *chain;      /* own certificate chain, DER, own certificate first */
    int n_chain;
    gnutls_certificate_credentials_t xcred;
    gnutls_anon_client_credentials_t anon_client;
    gnutls_anon_server_credentials_t anon_server;
} ctx_t;

static JavaVM *jvm;
static jclass table_class, bytes_class, string_class;
static jmethodID table_read, table_write, check_chain, start_handshake;
static jfieldID ssl_context_field;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass socket_class;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    table_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "oracle/security/ssl/OracleSSLSocketTable"));
    bytes_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "[B"));
    string_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
    socket_class = (*env)->FindClass(env, "oracle/security/ssl/OracleSSLSocketImpl");
    if (!table_class || !bytes_class || !string_class || !socket_class)
        return JNI_ERR;
    table_read = (*env)->GetStaticMethodID(env, table_class, "read", "(I[BII)I");
    table_write = (*env)->GetStaticMethodID(env, table_class, "write", "(I[BII)V");
    check_chain = (*env)->GetMethodID(env, socket_class, "checkTrustedCertChain", "([[B)I");
    start_handshake = (*env)->GetMethodID(env, socket_class, "startHandshake", "()V");
    ssl_context_field = (*env)->GetFieldID(env, socket_class, "ssl_context", "[B");
    if (!table_read || !table_write || !check_chain || !start_handshake || !ssl_context_field)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* Callbacks run on the thread of the Java call that reached GnuTLS, which is attached. */
static JNIEnv *jenv(void)
{
    JNIEnv *env = NULL;
    (*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6);
    return env;
}

static void throw_new(JNIEnv *env, const char *class_name, const char *message)
{
    jclass k;
    (*env)->ExceptionClear(env);
    k = (*env)->FindClass(env, class_name);
    if (k)
        (*env)->ThrowNew(env, k, message);
}

static ctx_t *get_ctx(JNIEnv *env, jbyteArray handle)
{
    ctx_t *c = NULL;
    if (handle && (*env)->GetArrayLength(env, handle) == (jsize)sizeof c)
        (*env)->GetByteArrayRegion(env, handle, 0, sizeof c, (jbyte *)&c);
    return c;
}

static int suite_enabled(const ctx_t *c, int i)
{
    int j;
    if (!c->enabled)
        return 1;
    for (j = 0; j < c->n_enabled; j++)
        if (strcmp(c->enabled[j], SUITES[i].name) == 0)
            return 1;
    return 0;
}

/* The index in SUITES of the suite the session negotiated, or -1. */
static int negotiated_suite(gnutls_session_t s)
{
    int i;
    for (i = 0; i < NSUITES; i++)
        if (gnutls_kx_get(s) == gnutls_kx_get_id(SUITES[i].kx)
            && gnutls_cipher_get(s) == gnutls_cipher_get_id(SUITES[i].cipher)
            && gnutls_mac_get(s) == gnutls_mac_get_id(SUITES[i].mac))
            return i;
    return -1;
}

static gnutls_certificate_credentials_t xcred(ctx_t *c)
{
    if (!c->xcred)
        gnutls_certificate_allocate_credentials(&c->xcred);
    return c->xcred;
}

static ssize_t push(gnutls_transport_ptr_t ptr, const void *data, size_t len)
{
    ctx_t *c = ptr;
    JNIEnv *env = jenv();
    jbyteArray b = (*env)->NewByteArray(env, (jsize)len);
    if (b) {
        (*env)->SetByteArrayRegion(env, b, 0, (jsize)len, data);
        (*env)->CallStaticVoidMethod(env, table_class, table_write, c->fd, b, 0, (jint)len);
        (*env)->DeleteLocalRef(env, b);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        errno = EPIPE;
        return -1;
    }
    return (ssize_t)len;
}

static ssize_t pull(gnutls_transport_ptr_t ptr, void *data, size_t len)
{
    ctx_t *c = ptr;
    JNIEnv *env = jenv();
    jint n = -1;
    jbyteArray b = (*env)->NewByteArray(env, (jsize)len);
    if (b)
        n = (*env)->CallStaticIntMethod(env, table_class, table_read, c->fd, b, 0, (jint)len);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        errno = ECONNRESET;
        return -1;
    }
    if (n < 0)
        n = 0; /* end of stream */
    (*env)->GetByteArrayRegion(env, b, 0, n, data);
    (*env)->DeleteLocalRef(env, b);
    return n;
}

/* Hands the peer's chain, root first, to the socket's checkTrustedCertChain; 0 accepts. */
static int verify_peer(gnutls_session_t s)
{
    ctx_t *c = gnutls_session_get_ptr(s);
    JNIEnv *env = jenv();
    unsigned int n = 0, i;
    const gnutls_datum_t *certs = gnutls_certificate_get_peers(s, &n);
    jobjectArray chain;
    if (!c->check_trust || !certs || n == 0)
        return 0;
    chain = (*env)->NewObjectArray(env, (jsize)n, bytes_class, NULL);
    for (i = 0; chain && i < n; i++) {
        jbyteArray b = (*env)->NewByteArray(env, (jsize)certs[i].size);
        if (!b)
            break;
        (*env)->SetByteArrayRegion(env, b, 0, (jsize)certs[i].size, (jbyte *)certs[i].data);
        (*env)->SetObjectArrayElement(env, chain, (jsize)(n - 1 - i), b);
        (*env)->DeleteLocalRef(env, b);
    }
    c->trust_error = (*env)->ExceptionCheck(env) ? -1
        : (*env)->CallIntMethod(env, c->socket, check_chain, chain);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        c->trust_error = -1;
    }
    return c->trust_error != 0;
}

static void free_enabled(ctx_t *c)
{
    int i;
    for (i = 0; i < c->n_enabled; i++)
        free(c->enabled[i]);
    free(c->enabled);
}

static void free_chain(ctx_t *c)
{
    int i;
    for (i = 0; i < c->n_chain; i++)
        gnutls_free(c->chain[i].data);
    free(c->chain);
}

static void end_session(ctx_t *c)
{
    if (c->session)
        gnutls_deinit(c->session);
    c->session = NULL;
}

/* Builds the GnuTLS priority string from the version and the enabled suites; 0 if none is left. */
static int priority(const ctx_t *c, char *p, size_t size)
{
    int i, any = 0;
    snprintf(p, size, "NONE:%s:+COMP-NULL:+SIGN-ALL:+GROUP-ALL",
             c->version == 101 || c->version == 768 ? "+VERS-TLS1.0"
                                                    : "+VERS-TLS1.2:+VERS-TLS1.1:+VERS-TLS1.0");
    for (i = 0; i < NSUITES; i++) {
        int anon = strcmp(SUITES[i].kx, "ANON-DH") == 0;
        if (!suite_enabled(c, i) || (anon && !c->anon) || (!anon && c->server && !c->n_chain))
            continue;
        snprintf(p + strlen(p), size - strlen(p), ":+%s:+%s:+%s",
                 SUITES[i].kx, SUITES[i].cipher, SUITES[i].mac);
        any = 1;
    }
    return any;
}

static void handshake_failed(JNIEnv *env, ctx_t *c, const char *why)
{
    char message[256];
    if (c->trust_error)
        snprintf(message, sizeof message, "%s (certificate chain refused: %d)", why, c->trust_error);
    else
        snprintf(message, sizeof message, "%s", why);
    end_session(c);
    throw_new(env, "javax/net/ssl/SSLException", message);
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_initSSLContextNative(
    JNIEnv *env, jobject self, jbyteArray address, jint port, jobject socket, jint fd)
{
    ctx_t *c = calloc(1, sizeof *c);
    jbyteArray handle = (*env)->NewByteArray(env, sizeof c);
    if (!c || !handle) {
        free(c);
        throw_new(env, "java/lang/OutOfMemoryError", "SSL context");
        return;
    }
    c->fd = fd;
    c->check_trust = 1;
    (*env)->SetByteArrayRegion(env, handle, 0, sizeof c, (jbyte *)&c);
    (*env)->SetObjectField(env, socket, ssl_context_field, handle);
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_freeSSLContext(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    ctx_t *c = get_ctx(env, handle), *none = NULL;
    if (!c)
        return;
    (*env)->SetByteArrayRegion(env, handle, 0, sizeof none, (jbyte *)&none);
    end_session(c);
    if (c->xcred)
        gnutls_certificate_free_credentials(c->xcred);
    if (c->anon_client)
        gnutls_anon_free_client_credentials(c->anon_client);
    if (c->anon_server)
        gnutls_anon_free_server_credentials(c->anon_server);
    free_enabled(c);
    free_chain(c);
    free(c);
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setSSLProtocolVersion(
    JNIEnv *env, jobject self, jbyteArray handle, jint version)
{
    ctx_t *c = get_ctx(env, handle);
    if (c)
        c->version = version;
}

JNIEXPORT jobjectArray JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_getEnabledCipherSuites(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    ctx_t *c = get_ctx(env, handle);
    int i, n = c && c->enabled ? c->n_enabled : NSUITES;
    jobjectArray names = (*env)->NewObjectArray(env, n, string_class, NULL);
    for (i = 0; names && i < n; i++) {
        jstring name = (*env)->NewStringUTF(env, c && c->enabled ? c->enabled[i] : SUITES[i].name);
        (*env)->SetObjectArrayElement(env, names, i, name);
        (*env)->DeleteLocalRef(env, name);
    }
    return names;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setCipherList(
    JNIEnv *env, jobject self, jbyteArray handle, jobjectArray list)
{
    ctx_t *c = get_ctx(env, handle);
    int i, n;
    if (!c || !list)
        return;
    free_enabled(c);
    n = (*env)->GetArrayLength(env, list);
    c->enabled = calloc(n ? n : 1, sizeof *c->enabled);
    c->n_enabled = 0;
    for (i = 0; i < n; i++) {
        jbyteArray name = (*env)->GetObjectArrayElement(env, list, i);
        jsize len = (*env)->GetArrayLength(env, name);
        char *s = calloc(1, len + 1);
        (*env)->GetByteArrayRegion(env, name, 0, len, (jbyte *)s);
        c->enabled[c->n_enabled++] = s;
        (*env)->DeleteLocalRef(env, name);
    }
}

JNIEXPORT jobjectArray JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_addCertList(
    JNIEnv *env, jobject self, jbyteArray handle, jobjectArray list, jbyteArray cert)
{
    jsize i, n = list ? (*env)->GetArrayLength(env, list) : 0;
    jobjectArray result = (*env)->NewObjectArray(env, n + 1, bytes_class, NULL);
    for (i = 0; result && i < n; i++) {
        jobject element = (*env)->GetObjectArrayElement(env, list, i);
        (*env)->SetObjectArrayElement(env, result, i, element);
        (*env)->DeleteLocalRef(env, element);
    }
    if (result)
        (*env)->SetObjectArrayElement(env, result, n, cert);
    return result;
}

static gnutls_datum_t datum(JNIEnv *env, jbyteArray bytes)
{
    gnutls_datum_t d = { NULL, 0 };
    if (!bytes)
        return d;
    d.size = (unsigned int)(*env)->GetArrayLength(env, bytes);
    d.data = gnutls_malloc(d.size ? d.size : 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)d.size, (jbyte *)d.data);
    return d;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setTrustpoints(
    JNIEnv *env, jobject self, jbyteArray handle, jobjectArray trustpoints)
{
    ctx_t *c = get_ctx(env, handle);
    jsize i, n = trustpoints ? (*env)->GetArrayLength(env, trustpoints) : 0;
    for (i = 0; c && i < n; i++) {
        jbyteArray der = (*env)->GetObjectArrayElement(env, trustpoints, i);
        gnutls_datum_t d = datum(env, der);
        int ret = gnutls_certificate_set_x509_trust_mem(xcred(c), &d, GNUTLS_X509_FMT_DER);
        gnutls_free(d.data);
        (*env)->DeleteLocalRef(env, der);
        if (ret < 0) {
            throw_new(env, "javax/net/ssl/SSLException", gnutls_strerror(ret));
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setCheckTrustPoints(
    JNIEnv *env, jobject self, jbyteArray handle, jboolean flag)
{
    ctx_t *c = get_ctx(env, handle);
    if (c)
        c->check_trust = flag;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setCertificate(
    JNIEnv *env, jobject self, jbyteArray handle, jobjectArray list, jint used, jint bulk)
{
    ctx_t *c = get_ctx(env, handle);
    jsize i, n = list ? (*env)->GetArrayLength(env, list) : 0;
    if (!c)
        return;
    if (used < 0 || used >= n) {
        throw_new(env, "javax/net/ssl/SSLException", "No certificate at that index");
        return;
    }
    free_chain(c);
    c->chain = calloc(n, sizeof *c->chain);
    c->n_chain = 0;
    for (i = -1; i < n; i++) { /* own certificate first, then the rest when bulk is 1 */
        jbyteArray der;
        if (i == used || (i >= 0 && bulk != 1))
            continue;
        der = (*env)->GetObjectArrayElement(env, list, i < 0 ? used : i);
        c->chain[c->n_chain++] = datum(env, der);
        (*env)->DeleteLocalRef(env, der);
    }
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setPrivateKey(
    JNIEnv *env, jobject self, jbyteArray handle, jbyteArray pkcs8, jstring password)
{
    ctx_t *c = get_ctx(env, handle);
    gnutls_x509_privkey_t key = NULL;
    gnutls_x509_crt_t *crts;
    gnutls_datum_t d;
    const char *pass;
    int i, n = 0, ret = GNUTLS_E_INVALID_REQUEST;
    if (!c)
        return;
    pass = password ? (*env)->GetStringUTFChars(env, password, NULL) : NULL;
    crts = calloc(c->n_chain ? c->n_chain : 1, sizeof *crts);
    d = datum(env, pkcs8);
    if (d.data && c->n_chain > 0) {
        gnutls_x509_privkey_init(&key);
        ret = gnutls_x509_privkey_import_pkcs8(key, &d, GNUTLS_X509_FMT_DER, pass,
                                               pass ? 0 : GNUTLS_PKCS_PLAIN);
    }
    for (; ret >= 0 && n < c->n_chain; n++) {
        gnutls_x509_crt_init(&crts[n]);
        ret = gnutls_x509_crt_import(crts[n], &c->chain[n], GNUTLS_X509_FMT_DER);
    }
    if (ret >= 0)
        ret = gnutls_certificate_set_x509_key(xcred(c), crts, n, key);
    for (i = 0; i < n; i++)
        gnutls_x509_crt_deinit(crts[i]);
    free(crts);
    if (key)
        gnutls_x509_privkey_deinit(key);
    gnutls_free(d.data);
    if (pass)
        (*env)->ReleaseStringUTFChars(env, password, pass);
    if (ret < 0)
        throw_new(env, "javax/net/ssl/SSLException", gnutls_strerror(ret));
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setDHParam(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    ctx_t *c = get_ctx(env, handle);
    if (c)
        c->anon = 1;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setNeedClientAuth(
    JNIEnv *env, jobject self, jbyteArray handle, jboolean flag)
{
    ctx_t *c = get_ctx(env, handle);
    if (c)
        c->need_client_auth = flag;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setUseServerMode(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    ctx_t *c = get_ctx(env, handle);
    if (c)
        c->server = 1;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_startHandshake(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    ctx_t *c = get_ctx(env, handle);
    char prio[1024];
    const char *err = NULL;
    int ret, suite;
    if (!c) {
        throw_new(env, "javax/net/ssl/SSLException", "No SSL context");
        return;
    }
    if (c->session)
        return;
    if (c->version == 2) {
        throw_new(env, "javax/net/ssl/SSLException", "SSL 2.0 is not supported (GnuTLS has no SSL 2.0)");
        return;
    }
    if (!priority(c, prio, sizeof prio)) {
        throw_new(env, "javax/net/ssl/SSLException", "None of the enabled cipher suites can be negotiated");
        return;
    }
    gnutls_init(&c->session, c->server ? GNUTLS_SERVER : GNUTLS_CLIENT);
    ret = gnutls_priority_set_direct(c->session, prio, &err);
    if (ret < 0) {
        handshake_failed(env, c, gnutls_strerror(ret));
        return;
    }
    if (!c->server || c->n_chain > 0) {
        gnutls_certificate_set_verify_function(xcred(c), verify_peer);
        gnutls_credentials_set(c->session, GNUTLS_CRD_CERTIFICATE, c->xcred);
        if (c->server && c->need_client_auth)
            gnutls_certificate_server_set_request(c->session, GNUTLS_CERT_REQUIRE);
    }
    if (c->anon && c->server) {
        if (!c->anon_server) {
            gnutls_anon_allocate_server_credentials(&c->anon_server);
            gnutls_anon_set_server_known_dh_params(c->anon_server, GNUTLS_SEC_PARAM_MEDIUM);
        }
        gnutls_credentials_set(c->session, GNUTLS_CRD_ANON, c->anon_server);
    } else if (c->anon) {
        if (!c->anon_client)
            gnutls_anon_allocate_client_credentials(&c->anon_client);
        gnutls_credentials_set(c->session, GNUTLS_CRD_ANON, c->anon_client);
    }
    gnutls_session_set_ptr(c->session, c);
    gnutls_transport_set_ptr(c->session, c);
    gnutls_transport_set_push_function(c->session, push);
    gnutls_transport_set_pull_function(c->session, pull);
    c->socket = self;
    c->trust_error = 0;
    do
        ret = gnutls_handshake(c->session);
    while (ret < 0 && !gnutls_error_is_fatal(ret));
    c->socket = NULL;
    if (ret < 0) {
        handshake_failed(env, c, gnutls_strerror(ret));
        return;
    }
    /* GnuTLS takes key exchanges, ciphers and MACs apart: refuse a mix that was not enabled */
    suite = negotiated_suite(c->session);
    if (suite < 0 || !suite_enabled(c, suite))
        handshake_failed(env, c, "The negotiated cipher suite is not enabled");
}

static ctx_t *open_session(JNIEnv *env, jbyteArray handle, jobject socket)
{
    ctx_t *c = get_ctx(env, handle);
    if (c && !c->session) {
        (*env)->CallVoidMethod(env, socket, start_handshake);
        if ((*env)->ExceptionCheck(env))
            return NULL;
    }
    if (!c || !c->session) {
        throw_new(env, "java/io/IOException", "No SSL session");
        return NULL;
    }
    return c;
}

JNIEXPORT jint JNICALL Java_oracle_security_ssl_OracleSSLSocketInputStream_sslInputStreamRead(
    JNIEnv *env, jobject self, jbyteArray b, jint off, jint len, jbyteArray handle, jobject socket)
{
    ctx_t *c = open_session(env, handle, socket);
    char *buf;
    ssize_t n;
    if (!c || len <= 0)
        return 0;
    buf = malloc(len);
    do
        n = gnutls_record_recv(c->session, buf, len);
    while (n == GNUTLS_E_AGAIN || n == GNUTLS_E_INTERRUPTED);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, b, off, (jsize)n, (jbyte *)buf);
    free(buf);
    if (n == 0 || n == GNUTLS_E_PREMATURE_TERMINATION)
        throw_new(env, "java/io/EOFException", "End of the SSL stream");
    else if (n < 0)
        throw_new(env, "java/io/IOException", gnutls_strerror((int)n));
    return n > 0 ? (jint)n : -1;
}

JNIEXPORT jint JNICALL Java_oracle_security_ssl_OracleSSLSocketOutputStream_sslOutputStreamWrite(
    JNIEnv *env, jobject self, jbyteArray b, jint off, jint len, jbyteArray handle, jobject socket)
{
    ctx_t *c = open_session(env, handle, socket);
    jbyte *buf;
    jint done = 0;
    if (!c || len <= 0)
        return 0;
    buf = malloc(len);
    (*env)->GetByteArrayRegion(env, b, off, len, buf);
    while (!(*env)->ExceptionCheck(env) && done < len) {
        ssize_t n = gnutls_record_send(c->session, buf + done, len - done);
        if (n == GNUTLS_E_AGAIN || n == GNUTLS_E_INTERRUPTED)
            continue;
        if (n < 0)
            throw_new(env, "java/io/IOException", gnutls_strerror((int)n));
        else
            done += (jint)n;
    }
    free(buf);
    return done;
}

JNIEXPORT jint JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_sslDataAvailable(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    ctx_t *c = get_ctx(env, handle);
    return c && c->session ? (jint)gnutls_record_check_pending(c->session) : 0;
}

JNIEXPORT jboolean JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_nativeIsDomesticLib(
    JNIEnv *env, jclass k)
{
    return gnutls_cipher_get_id("3DES-CBC") != GNUTLS_CIPHER_UNKNOWN
        && gnutls_cipher_get_id("ARCFOUR-128") != GNUTLS_CIPHER_UNKNOWN;
}

JNIEXPORT jstring JNICALL Java_oracle_security_ssl_OracleSSLSession_getNegotiatedCipherSuite(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    ctx_t *c = get_ctx(env, handle);
    int suite = c && c->session ? negotiated_suite(c->session) : -1;
    return suite >= 0 ? (*env)->NewStringUTF(env, SUITES[suite].name) : NULL;
}

JNIEXPORT jstring JNICALL Java_oracle_security_ssl_OracleSSLSession_getNegotiatedVer(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    ctx_t *c = get_ctx(env, handle);
    const char *version = c && c->session
        ? gnutls_protocol_get_name(gnutls_protocol_get_version(c->session)) : NULL;
    return version ? (*env)->NewStringUTF(env, version) : NULL;
}

static const gnutls_datum_t *peer_certs(JNIEnv *env, jbyteArray handle, unsigned int *n)
{
    ctx_t *c = get_ctx(env, handle);
    const gnutls_datum_t *certs = c && c->session ? gnutls_certificate_get_peers(c->session, n) : NULL;
    if (!certs)
        *n = 0;
    return certs;
}

JNIEXPORT jint JNICALL Java_oracle_security_ssl_OracleSSLSession_getNumOfPeerCerts(
    JNIEnv *env, jobject self, jbyteArray handle)
{
    unsigned int n;
    peer_certs(env, handle, &n);
    return (jint)n;
}

JNIEXPORT jbyteArray JNICALL Java_oracle_security_ssl_OracleSSLSession_getPeerCertChain(
    JNIEnv *env, jobject self, jbyteArray handle, jint index)
{
    unsigned int n;
    const gnutls_datum_t *certs = peer_certs(env, handle, &n);
    jbyteArray der;
    if (index < 1 || (unsigned int)index > n) {
        throw_new(env, "javax/security/cert/CertificateException", "No peer certificate at that index");
        return NULL;
    }
    der = (*env)->NewByteArray(env, (jsize)certs[index - 1].size);
    if (der)
        (*env)->SetByteArrayRegion(env, der, 0, (jsize)certs[index - 1].size,
                                   (jbyte *)certs[index - 1].data);
    return der;
}
