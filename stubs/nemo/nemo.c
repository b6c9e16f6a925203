/*
 * Stand-in for the vendor's native client library libnemo and the VPN gateway behind it, for
 * tests and runs on this machine. Written from the callers in this repository
 * (com.velrino.VPN.CCCWrapper, Certificate, Service, CCCHandler, VpnServiceHandler).
 *
 * Client side: a key/value table filled by set(), a log pipe, the last error text, the session
 * and a tunnel reader that counts the packets on the tun descriptor. Certificate.init/recode
 * read and re-encrypt PKCS#12 files with OpenSSL.
 * Gateway side: read from stubs/nemo/gateway.txt (or $NEMO_GATEWAY) at each request; see that
 * file for its format.
 *
 * Build: gcc -shared -fPIC -O2 -I${JAVA_HOME}/include -I${JAVA_HOME}/include/linux \
 *            -o <outdir>/libnemo.so stubs/nemo/nemo.c -lcrypto
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/stat.h>

#include <openssl/bio.h>
#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/objects.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/sha.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

/* ------------------------------------------------------------------------------------------ */
/* client state                                                                               */

#define MAXKEYS 64

struct entry { char *key; char *val; size_t len; int secret; };

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct entry g_keys[MAXKEYS];
static int g_nkeys;
static char *g_error;               /* last error text, NULL when none */
static char *g_prefix;              /* setCloudNemoKeyPrefix: the name the host was resolved from */
static int g_logfd = -1;            /* write end of the log pipe */
static int g_level = 1;             /* 0 info, 1 debug, 2 verbose (as the Java Logger) */
static unsigned g_gen;              /* bumped by cancel, reset and disconnect */
static jobject g_wrapper;           /* global ref taken in preInit */

/* the session */
static int g_connected;
static long g_start, g_expires;
static uint32_t g_om, g_dns[3];
static char g_peer[64], g_tuntype[16], g_domains[256], g_alg[64];

/* the tunnel: a thread reading a dup of the tun descriptor */
static pthread_t g_tun_thread;
static int g_tun_running, g_tun_fd = -1, g_tun_stop;
static uint64_t g_pkts_in, g_bytes_in, g_pkts_out, g_bytes_out;

static void nlog(char level, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    int n;

    if ((level == 'D' && g_level < 1) || (level == 'V' && g_level < 2) || g_logfd < 0)
        return;
    n = snprintf(line, sizeof line, "%c nemo: ", level);
    va_start(ap, fmt);
    n += vsnprintf(line + n, sizeof line - n - 1, fmt, ap);
    va_end(ap);
    if (n > (int)sizeof line - 2)
        n = sizeof line - 2;
    line[n++] = '\n';
    /* one write per line; the pipe is non-blocking, so a full pipe drops the line */
    if (write(g_logfd, line, n) < 0) { /* nothing to do */ }
}

static void set_error(const char *fmt, ...)
{
    char buf[512];
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&g_lock);
    free(g_error);
    g_error = strdup(buf);
    pthread_mutex_unlock(&g_lock);
    nlog('E', "%s", buf);
}

static void clear_error(void)
{
    pthread_mutex_lock(&g_lock);
    free(g_error);
    g_error = NULL;
    pthread_mutex_unlock(&g_lock);
}

static void wipe_free(char *p, size_t len)
{
    if (p) {
        OPENSSL_cleanse(p, len);
        free(p);
    }
}

/* the caller holds g_lock */
static void key_put(const char *key, const char *val, size_t len, int secret)
{
    int i;

    for (i = 0; i < g_nkeys; i++)
        if (strcmp(g_keys[i].key, key) == 0)
            break;
    if (i < g_nkeys) {
        wipe_free(g_keys[i].val, g_keys[i].len);
        if (val == NULL) {
            free(g_keys[i].key);
            g_keys[i] = g_keys[--g_nkeys];
            return;
        }
    } else {
        if (val == NULL || g_nkeys == MAXKEYS)
            return;
        g_keys[i].key = strdup(key);
        g_nkeys++;
    }
    g_keys[i].val = malloc(len + 1);
    memcpy(g_keys[i].val, val, len);
    g_keys[i].val[len] = 0;
    g_keys[i].len = len;
    g_keys[i].secret = secret;
}

/* a copy of the value (free it with wipe_free(p, strlen(p))), NULL when the key is not set */
static char *key_get(const char *key)
{
    char *v = NULL;
    int i;

    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_nkeys; i++)
        if (strcmp(g_keys[i].key, key) == 0) {
            v = strdup(g_keys[i].val);
            break;
        }
    pthread_mutex_unlock(&g_lock);
    return v;
}

static void kfree(char *p)
{
    if (p)
        wipe_free(p, strlen(p));
}

static int empty(const char *s)
{
    return s == NULL || *s == 0;
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers                                                                                */

static char *jstr(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;

    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* char[] (UTF-16) to a UTF-8 C string; *lenp gets its length */
static char *jchars(JNIEnv *env, jcharArray a, size_t *lenp)
{
    jsize n, i;
    jchar *c;
    char *r;
    size_t k = 0;

    if (a == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, a);
    c = (*env)->GetCharArrayElements(env, a, NULL);
    if (c == NULL)
        return NULL;
    r = malloc((size_t)n * 3 + 1);
    for (i = 0; i < n; i++) {
        uint32_t u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            u = 0x10000 + ((u - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        }
        if (u < 0x80) {
            r[k++] = (char)u;
        } else if (u < 0x800) {
            r[k++] = (char)(0xC0 | (u >> 6));
            r[k++] = (char)(0x80 | (u & 0x3F));
        } else if (u < 0x10000) {
            r[k++] = (char)(0xE0 | (u >> 12));
            r[k++] = (char)(0x80 | ((u >> 6) & 0x3F));
            r[k++] = (char)(0x80 | (u & 0x3F));
        } else {
            r[k++] = (char)(0xF0 | (u >> 18));
            r[k++] = (char)(0x80 | ((u >> 12) & 0x3F));
            r[k++] = (char)(0x80 | ((u >> 6) & 0x3F));
            r[k++] = (char)(0x80 | (u & 0x3F));
        }
    }
    r[k] = 0;
    /* wipe the copy the VM may have made; the Java side wipes its own array */
    memset(c, 0, (size_t)n * sizeof(jchar));
    (*env)->ReleaseCharArrayElements(env, a, c, JNI_ABORT);
    if (lenp)
        *lenp = k;
    return r;
}

static jstring jnew(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s ? s : "");
}

/* the method of the wrapper's own class (GetObjectClass, never FindClass: see NOTES.md) */
static jmethodID cb(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);

    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL)
        nlog('E', "callback %s%s not found", name, sig);
    return m;
}

#define SIG_CONNECT "(ILjava/lang/String;Ljava/lang/String;JJLjava/lang/String;IJJJIIZZII)V"
#define SIG_VERIFY "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"
#define SIG_NEWCERT "(ILjava/lang/String;J)V"
#define SIG_CHAL "(Ljava/lang/String;I)[C"
#define SIG_POLICY "(ZZII)Z"
#define SIG_STATUS "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ" \
                   "Ljava/lang/String;JJJJJJJJI)Landroid/os/Bundle;"

static const char *const callbacks[][2] = {
    { "connect_cb", SIG_CONNECT }, { "tunnel_cb", "(I)V" }, { "verify_cb", SIG_VERIFY },
    { "new_cert_cb", SIG_NEWCERT }, { "chal_response_cb", SIG_CHAL }, { "policy_cb", SIG_POLICY },
    { "packStatus", SIG_STATUS }, { "get_cert", "()[B" }, { "sign_message", "([B)[B" },
};

/* ------------------------------------------------------------------------------------------ */
/* the gateway, read from its file                                                            */

struct account { char user[128], pass[128], answer[128]; };
struct regkey { char key[128], user[128]; };

struct gateway {
    char dir[PATH_MAX];
    char names[8][128];
    int nnames, port;
    char cert[PATH_MAX], key[PATH_MAX], cacert[PATH_MAX], cakey[PATH_MAX];
    uint32_t om, dns[3];
    char domains[256], routes[1024], alg[64], challenge[512], final[512];
    int mtu, policy[4], cert_days;
    long session;
    struct account acc[32];
    int nacc;
    struct regkey reg[32];
    int nreg;
};

static void gw_path(const struct gateway *gw, char *dst, const char *name)
{
    if (name[0] == '/')
        snprintf(dst, PATH_MAX, "%s", name);
    else
        snprintf(dst, PATH_MAX, "%.2000s/%.2000s", gw->dir, name);
}

static uint32_t ipv4(const char *s)
{
    struct in_addr a;

    return inet_pton(AF_INET, s, &a) == 1 ? ntohl(a.s_addr) : 0;
}

static void copy(char *dst, size_t size, const char *src)
{
    snprintf(dst, size, "%s", src ? src : "");
}

/* NULL on failure, with the error text set */
static struct gateway *gw_load(void)
{
    const char *path = getenv("NEMO_GATEWAY");
    struct gateway *gw;
    char line[2048], *p, *slash;
    FILE *f;

    if (empty(path))
        path = "stubs/nemo/gateway.txt";
    f = fopen(path, "r");
    if (f == NULL) {
        set_error("Please verify the address and check your Internet connection "
                  "(gateway file %s: %s)", path, strerror(errno));
        return NULL;
    }
    gw = calloc(1, sizeof *gw);
    copy(gw->dir, sizeof gw->dir, path);
    slash = strrchr(gw->dir, '/');
    if (slash)
        *slash = 0;
    else
        strcpy(gw->dir, ".");
    gw->mtu = 1400;
    gw->session = 3600;
    gw->cert_days = 365;
    while (fgets(line, sizeof line, f)) {
        char *kw, *rest, *t[4] = { 0 };
        int n = 0;

        line[strcspn(line, "\r\n")] = 0;
        kw = line + strspn(line, " \t");
        if (*kw == 0 || *kw == '#')
            continue;
        rest = kw + strcspn(kw, " \t");
        if (*rest)
            *rest++ = 0;
        rest += strspn(rest, " \t");
        if (strcmp(kw, "final") == 0) {
            copy(gw->final, sizeof gw->final, rest);
            continue;
        }
        if (strcmp(kw, "challenge") == 0 || strcmp(kw, "alg") == 0) {
            copy(kw[0] == 'c' ? gw->challenge : gw->alg,
                 kw[0] == 'c' ? sizeof gw->challenge : sizeof gw->alg, rest);
            continue;
        }
        if (strcmp(kw, "host") == 0) {
            for (p = strtok(rest, " \t"); p && gw->nnames < 8; p = strtok(NULL, " \t"))
                copy(gw->names[gw->nnames++], sizeof gw->names[0], p);
            continue;
        }
        for (p = strtok(rest, " \t"); p && n < 4; p = strtok(NULL, " \t"))
            t[n++] = p;
        if (n == 0)
            continue;
        if (strcmp(kw, "port") == 0) gw->port = atoi(t[0]);
        else if (strcmp(kw, "cert") == 0) gw_path(gw, gw->cert, t[0]);
        else if (strcmp(kw, "key") == 0) gw_path(gw, gw->key, t[0]);
        else if (strcmp(kw, "ca-cert") == 0) gw_path(gw, gw->cacert, t[0]);
        else if (strcmp(kw, "ca-key") == 0) gw_path(gw, gw->cakey, t[0]);
        else if (strcmp(kw, "office-mode") == 0) gw->om = ipv4(t[0]);
        else if (strcmp(kw, "dns") == 0) {
            int i;
            for (i = 0; i < n && i < 3; i++)
                gw->dns[i] = ipv4(t[i]);
        }
        else if (strcmp(kw, "domains") == 0) copy(gw->domains, sizeof gw->domains, t[0]);
        else if (strcmp(kw, "routes") == 0) copy(gw->routes, sizeof gw->routes, t[0]);
        else if (strcmp(kw, "mtu") == 0) gw->mtu = atoi(t[0]);
        else if (strcmp(kw, "session") == 0) gw->session = atol(t[0]);
        else if (strcmp(kw, "cert-days") == 0) gw->cert_days = atoi(t[0]);
        else if (strcmp(kw, "policy") == 0) {
            int i;
            for (i = 0; i < n; i++)
                gw->policy[i] = atoi(t[i]);
        }
        else if (strcmp(kw, "account") == 0 && n >= 2 && gw->nacc < 32) {
            struct account *a = &gw->acc[gw->nacc++];
            copy(a->user, sizeof a->user, t[0]);
            copy(a->pass, sizeof a->pass, t[1]);
            copy(a->answer, sizeof a->answer, n > 2 ? t[2] : NULL);
        }
        else if (strcmp(kw, "regkey") == 0 && n >= 2 && gw->nreg < 32) {
            copy(gw->reg[gw->nreg].key, sizeof gw->reg[0].key, t[0]);
            copy(gw->reg[gw->nreg++].user, sizeof gw->reg[0].user, t[1]);
        }
    }
    fclose(f);
    return gw;
}

static void gw_free(struct gateway *gw)
{
    if (gw) {
        OPENSSL_cleanse(gw, sizeof *gw);
        free(gw);
    }
}

static X509 *read_cert(const char *path)
{
    FILE *f = fopen(path, "r");
    X509 *x;

    if (f == NULL)
        return NULL;
    x = PEM_read_X509(f, NULL, NULL, NULL);
    fclose(f);
    return x;
}

static EVP_PKEY *read_key(const char *path)
{
    FILE *f = fopen(path, "r");
    EVP_PKEY *k;

    if (f == NULL)
        return NULL;
    k = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
    return k;
}

/* "AB:CD:..." SHA-256 of the DER certificate */
static void fingerprint(X509 *x, char *out)
{
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned n = 0, i;

    X509_digest(x, EVP_sha256(), md, &n);
    for (i = 0; i < n; i++)
        sprintf(out + 3 * i, i + 1 < n ? "%02X:" : "%02X", md[i]);
    if (n == 0)
        *out = 0;
}

static void common_name(X509 *x, char *out, int size)
{
    if (X509_NAME_get_text_by_NID(X509_get_subject_name(x), NID_commonName, out, size) < 0)
        *out = 0;
}

static char *base64_der(X509 *x)
{
    unsigned char *der = NULL;
    int n = i2d_X509(x, &der);
    char *b;

    if (n <= 0)
        return strdup("");
    b = malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)b, der, n);
    OPENSSL_free(der);
    return b;
}

/* uppercase hex digits only, to compare fingerprints whatever their separators */
static void hexnorm(const char *s, char *out, size_t size)
{
    size_t k = 0;

    for (; s && *s && k + 1 < size; s++)
        if ((*s >= '0' && *s <= '9') || (*s >= 'a' && *s <= 'f') || (*s >= 'A' && *s <= 'F'))
            out[k++] = (char)(*s >= 'a' ? *s - 32 : *s);
    out[k] = 0;
}

/*
 * What a client checks before it talks to the gateway: the host and port reach it, and (pins)
 * the gateway's certificate is the one the site has pinned (fingerprint, cn, cacert, when set). The
 * gateway then signs a fresh nonce with its key, and the client checks the signature against
 * that certificate. Returns 0, or -1 with the error text set.
 */
static int reach_gateway(const struct gateway *gw, const char *host, const char *port, int pins)
{
    X509 *gwcert = NULL;
    EVP_PKEY *gwkey = NULL;
    char fp[128], cn[256];
    char *pin_fp = pins ? key_get("fingerprint") : NULL, *pin_cn = pins ? key_get("cn") : NULL;
    char *cacert = pins ? key_get("cacert") : NULL;
    int i, ok = -1;

    for (i = 0; i < gw->nnames; i++) {
        unsigned char a[16], b[16];   /* an IPv6 address in any of its spellings (::1, 0:0:...:1) */
        if (host && (strcasecmp(host, gw->names[i]) == 0
                     || (inet_pton(AF_INET6, host, a) == 1 && inet_pton(AF_INET6, gw->names[i], b) == 1
                         && memcmp(a, b, sizeof a) == 0)))
            break;
    }
    if (empty(host) || i == gw->nnames) {
        set_error("Please verify the address and check your Internet connection "
                  "(no gateway at %s)", empty(host) ? "(no host)" : host);
        goto out;
    }
    if (gw->port && !empty(port) && atoi(port) != gw->port) {
        set_error("Please verify the address and check your Internet connection "
                  "(connection to %s port %s refused)", host, port);
        goto out;
    }
    gwcert = read_cert(gw->cert);
    gwkey = read_key(gw->key);
    if (gwcert == NULL || gwkey == NULL) {
        set_error("error with gateway configuration - cannot read %s or %s", gw->cert, gw->key);
        goto out;
    }
    fingerprint(gwcert, fp);
    common_name(gwcert, cn, sizeof cn);
    if (!empty(pin_fp)) {
        char a[160], b[160];
        hexnorm(pin_fp, a, sizeof a);
        hexnorm(fp, b, sizeof b);
        if (strcmp(a, b) != 0) {
            set_error("The site used an invalid fingerprint (%s)", fp);
            goto out;
        }
    }
    if (!empty(pin_cn) && strcasecmp(pin_cn, cn) != 0) {
        set_error("The site's name has changed (%s, expected %s)", cn, pin_cn);
        goto out;
    }
    if (!empty(cacert)) {
        /* one base64 DER certificate per line: the gateway's own, or the one that signed it */
        int trusted = 0;
        char *save = NULL, *line;
        for (line = strtok_r(cacert, "\r\n", &save); line && !trusted;
             line = strtok_r(NULL, "\r\n", &save)) {
            unsigned char der[8192];
            const unsigned char *d = der;
            size_t len = strlen(line);
            int n;
            X509 *c;
            if (len == 0 || len > 4 * (sizeof der / 3))
                continue;
            n = EVP_DecodeBlock(der, (unsigned char *)line, (int)len);
            while (n > 0 && len > 0 && line[len - 1] == '=') {   /* DecodeBlock keeps padding */
                n--;
                len--;
            }
            c = n > 0 ? d2i_X509(NULL, &d, n) : NULL;
            if (c) {
                EVP_PKEY *pub = X509_get0_pubkey(c);
                trusted = X509_cmp(c, gwcert) == 0 || (pub && X509_verify(gwcert, pub) == 1);
                X509_free(c);
            }
        }
        if (!trusted) {
            set_error("The site used an unverified CA certificate");
            goto out;
        }
    }
    {
        /* the gateway proves it holds the certificate's key */
        unsigned char nonce[32], sig[1024];
        size_t siglen = sizeof sig;
        EVP_MD_CTX *ctx = EVP_MD_CTX_new();
        int good = ctx && RAND_bytes(nonce, sizeof nonce) == 1
            && EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, gwkey) == 1
            && EVP_DigestSign(ctx, sig, &siglen, nonce, sizeof nonce) == 1;
        EVP_MD_CTX_free(ctx);
        ctx = EVP_MD_CTX_new();
        good = good && ctx
            && EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, X509_get0_pubkey(gwcert)) == 1
            && EVP_DigestVerify(ctx, sig, siglen, nonce, sizeof nonce) == 1;
        EVP_MD_CTX_free(ctx);
        if (!good) {
            set_error("The site used an invalid fingerprint (the gateway did not prove its key)");
            goto out;
        }
    }
    ok = 0;
out:
    X509_free(gwcert);
    EVP_PKEY_free(gwkey);
    kfree(pin_fp);
    kfree(pin_cn);
    kfree(cacert);
    return ok;
}

/* ------------------------------------------------------------------------------------------ */
/* PKCS#12 and certificates                                                                   */

static void utctime(const ASN1_TIME *t, char *out)
{
    struct tm tm;

    if (t == NULL || ASN1_TIME_to_tm(t, &tm) != 1) {
        *out = 0;
        return;
    }
    sprintf(out, "%02d%02d%02d%02d%02d%02dZ", tm.tm_year % 100, tm.tm_mon + 1, tm.tm_mday,
            tm.tm_hour, tm.tm_min, tm.tm_sec);
}

static long epoch(const ASN1_TIME *t)
{
    struct tm tm;

    return t && ASN1_TIME_to_tm(t, &tm) == 1 ? (long)timegm(&tm) : 0;
}

/*
 * Reads a PKCS#12 file. Returns 0, 1 (file missing or not PKCS#12), 2 (wrong password) or
 * 3 (no certificate and key inside). *needs_pass tells whether the file is protected by a
 * non-empty password.
 */
static int p12_read(const char *path, const char *pass, EVP_PKEY **key, X509 **cert,
                    STACK_OF(X509) **ca, int *needs_pass)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    PKCS12 *p12;
    int rc;

    *key = NULL;
    *cert = NULL;
    if (ca)
        *ca = NULL;
    if (f == NULL)
        return 1;
    p12 = d2i_PKCS12_fp(f, NULL);
    fclose(f);
    if (p12 == NULL)
        return 1;
    if (needs_pass)
        *needs_pass = PKCS12_mac_present(p12)
            ? !(PKCS12_verify_mac(p12, NULL, 0) == 1 || PKCS12_verify_mac(p12, "", 0) == 1)
            : !empty(pass);
    /* PKCS12_parse checks the MAC (with NULL and "" too when pass is empty) and decrypts */
    if (PKCS12_parse(p12, pass, key, cert, ca) != 1)
        rc = 2;
    else
        rc = *cert && *key ? 0 : 3;
    PKCS12_free(p12);
    if (rc != 0) {
        EVP_PKEY_free(*key);
        X509_free(*cert);
        if (ca) {
            sk_X509_pop_free(*ca, X509_free);
            *ca = NULL;
        }
        *key = NULL;
        *cert = NULL;
    }
    return rc;
}

/* writes beside the file and renames it over, so a failure leaves the old file whole */
static int p12_write(const char *path, const char *pass, const char *name, EVP_PKEY *key,
                     X509 *cert, STACK_OF(X509) *ca)
{
    char tmp[PATH_MAX];
    PKCS12 *p12 = PKCS12_create(pass ? pass : "", name, key, cert, ca, 0, 0, 0, 0, 0);
    FILE *f;
    int fd, ok;

    if (p12 == NULL)
        return -1;
    snprintf(tmp, sizeof tmp, "%s.tmp%d", path, (int)getpid());
    fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    f = fd >= 0 ? fdopen(fd, "wb") : NULL;
    if (f == NULL) {
        if (fd >= 0)
            close(fd);
        PKCS12_free(p12);
        return -1;
    }
    ok = i2d_PKCS12_fp(f, p12) == 1;
    ok = (fclose(f) == 0) && ok;
    PKCS12_free(p12);
    if (!ok || rename(tmp, path) != 0) {
        unlink(tmp);
        return -1;
    }
    return 0;
}

static void add_ext(X509 *x, X509 *ca, int nid, const char *value)
{
    X509V3_CTX ctx;
    X509_EXTENSION *e;

    X509V3_set_ctx(&ctx, ca, x, NULL, NULL, 0);
    e = X509V3_EXT_conf_nid(NULL, &ctx, nid, value);
    if (e) {
        X509_add_ext(x, e, -1);
        X509_EXTENSION_free(e);
    }
}

/* a client certificate for key's public half, signed by the gateway's CA */
static X509 *issue(const X509_NAME *subject, EVP_PKEY *key, X509 *ca, EVP_PKEY *cakey, int days)
{
    X509 *x = X509_new();
    unsigned char serial[8];
    BIGNUM *bn;

    if (x == NULL)
        return NULL;
    RAND_bytes(serial, sizeof serial);
    serial[0] &= 0x7F;
    serial[0] |= 0x01;
    bn = BN_bin2bn(serial, sizeof serial, NULL);
    BN_to_ASN1_INTEGER(bn, X509_get_serialNumber(x));
    BN_free(bn);
    X509_set_version(x, 2);
    X509_set_subject_name(x, subject);
    X509_set_issuer_name(x, X509_get_subject_name(ca));
    X509_gmtime_adj(X509_getm_notBefore(x), 0);
    X509_time_adj_ex(X509_getm_notAfter(x), days, 0, NULL);
    X509_set_pubkey(x, key);
    add_ext(x, ca, NID_basic_constraints, "critical,CA:FALSE");
    add_ext(x, ca, NID_key_usage, "critical,digitalSignature,keyEncipherment");
    add_ext(x, ca, NID_ext_key_usage, "clientAuth");
    add_ext(x, ca, NID_authority_key_identifier, "keyid");
    if (X509_sign(x, cakey, EVP_sha256()) <= 0) {
        X509_free(x);
        return NULL;
    }
    return x;
}

/* ------------------------------------------------------------------------------------------ */
/* the tunnel                                                                                 */

static uint16_t csum(const unsigned char *p, size_t n)
{
    uint32_t s = 0;

    for (; n > 1; p += 2, n -= 2)
        s += (uint32_t)(p[0] << 8 | p[1]);
    if (n)
        s += (uint32_t)(p[0] << 8);
    while (s >> 16)
        s = (s & 0xFFFF) + (s >> 16);
    return (uint16_t)~s;
}

/* turns an IPv4 ICMP echo request into its reply in place: the gateway answers pings */
static int echo_reply(unsigned char *p, ssize_t n)
{
    size_t ihl;
    unsigned char a[4];
    uint16_t c;

    if (n < 20 || (p[0] >> 4) != 4 || p[9] != 1)
        return 0;
    ihl = (size_t)(p[0] & 15) * 4;
    if (ihl < 20 || (ssize_t)ihl + 8 > n || ((p[2] << 8) | p[3]) != n || p[ihl] != 8 || p[ihl + 1])
        return 0;
    memcpy(a, p + 12, 4);
    memcpy(p + 12, p + 16, 4);
    memcpy(p + 16, a, 4);
    p[8] = 64;
    p[10] = p[11] = 0;
    c = csum(p, ihl);
    p[10] = c >> 8;
    p[11] = c & 0xFF;
    p[ihl] = 0;
    p[ihl + 2] = p[ihl + 3] = 0;
    c = csum(p + ihl, (size_t)n - ihl);
    p[ihl + 2] = c >> 8;
    p[ihl + 3] = c & 0xFF;
    return 1;
}

/* length of the IP packet at p, 0 when more bytes are needed, have when it is not IP */
static size_t packet_len(const unsigned char *p, size_t have, size_t room)
{
    size_t len;

    if ((p[0] >> 4) == 4 && have >= 4)
        len = (size_t)(p[2] << 8 | p[3]);
    else if ((p[0] >> 4) == 6 && have >= 6)
        len = 40 + (size_t)(p[4] << 8 | p[5]);
    else if ((p[0] >> 4) == 4 || (p[0] >> 4) == 6)
        return 0;
    else
        return have;
    if (len < 20 || len > room)
        return have;
    return len <= have ? len : 0;
}

/*
 * Reads what the device sends into the tunnel (counted as out) and writes back the gateway's
 * replies (counted as in). A tun device or a socket gives one packet per read; a pipe or a
 * regular file (Robolectric's ParcelFileDescriptor.createPipe is a temporary file) gives a byte
 * stream, split here by the IP length fields, and gets no replies written into it.
 */
static void *tun_loop(void *arg)
{
    int fd = (int)(intptr_t)arg, packets, file;
    unsigned char buf[65536];
    size_t have = 0;
    struct stat st;

    if (fstat(fd, &st) != 0)
        return NULL;
    packets = S_ISCHR(st.st_mode) || S_ISSOCK(st.st_mode);
    file = S_ISREG(st.st_mode);
    while (!__atomic_load_n(&g_tun_stop, __ATOMIC_SEQ_CST)) {
        struct pollfd pfd = { fd, POLLIN, 0 };
        ssize_t n;
        size_t len;
        int r = poll(&pfd, 1, 200);

        if (r == 0 || (r < 0 && errno == EINTR))
            continue;
        if (r < 0 || (pfd.revents & POLLNVAL))
            break;
        n = read(fd, buf + have, sizeof buf - have);
        if (n < 0 && (errno == EINTR || errno == EAGAIN))
            continue;
        if (n == 0 && file) {               /* nothing written yet */
            usleep(200 * 1000);
            continue;
        }
        if (n <= 0) {
            nlog('D', "tunnel descriptor closed (%s)", n == 0 ? "end of file" : strerror(errno));
            break;
        }
        have += (size_t)n;
        while (have > 0 && (len = packets ? have : packet_len(buf, have, sizeof buf)) > 0) {
            __atomic_add_fetch(&g_pkts_out, 1, __ATOMIC_SEQ_CST);
            __atomic_add_fetch(&g_bytes_out, (uint64_t)len, __ATOMIC_SEQ_CST);
            if (packets && echo_reply(buf, (ssize_t)len) && write(fd, buf, len) == (ssize_t)len) {
                __atomic_add_fetch(&g_pkts_in, 1, __ATOMIC_SEQ_CST);
                __atomic_add_fetch(&g_bytes_in, (uint64_t)len, __ATOMIC_SEQ_CST);
            }
            memmove(buf, buf + len, have - len);
            have -= len;
        }
    }
    return NULL;
}

/* the caller must not hold g_lock */
static void tun_stop(void)
{
    pthread_t t;
    int running, fd;

    pthread_mutex_lock(&g_lock);
    running = g_tun_running;
    t = g_tun_thread;
    fd = g_tun_fd;
    g_tun_running = 0;
    g_tun_fd = -1;
    pthread_mutex_unlock(&g_lock);
    if (running) {
        __atomic_store_n(&g_tun_stop, 1, __ATOMIC_SEQ_CST);
        pthread_join(t, NULL);
        close(fd);
    }
}

/* ends the session (keys stay) */
static void end_session(const char *why)
{
    int was;

    tun_stop();
    pthread_mutex_lock(&g_lock);
    was = g_connected;
    g_connected = 0;
    g_gen++;
    pthread_mutex_unlock(&g_lock);
    if (was)
        nlog('D', "session ended (%s)", why);
}

/* ------------------------------------------------------------------------------------------ */
/* CCCWrapper natives                                                                         */

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_initLog(JNIEnv *env, jobject obj,
                                                               jintArray fds)
{
    int p[2];
    jint v[2];

    (void)obj;
    if (fds == NULL || (*env)->GetArrayLength(env, fds) < 2 || pipe2(p, O_CLOEXEC) != 0)
        return -1;
    fcntl(p[1], F_SETFL, fcntl(p[1], F_GETFL) | O_NONBLOCK);
    pthread_mutex_lock(&g_lock);
    if (g_logfd >= 0)
        close(g_logfd);         /* the previous reader sees end of file */
    g_logfd = p[1];
    pthread_mutex_unlock(&g_lock);
    v[0] = p[0];
    v[1] = p[1];
    (*env)->SetIntArrayRegion(env, fds, 0, 2, v);
    nlog('D', "initLog read=%d write=%d", p[0], p[1]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_preInit(JNIEnv *env, jobject obj)
{
    size_t i;

    for (i = 0; i < sizeof callbacks / sizeof callbacks[0]; i++)
        if (cb(env, obj, callbacks[i][0], callbacks[i][1]) == NULL) {
            (*env)->ExceptionClear(env);
            return -1;
        }
    pthread_mutex_lock(&g_lock);
    if (g_wrapper)
        (*env)->DeleteGlobalRef(env, g_wrapper);
    g_wrapper = (*env)->NewGlobalRef(env, obj);
    pthread_mutex_unlock(&g_lock);
    nlog('D', "preInit: callbacks registered");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_init(JNIEnv *env, jobject obj)
{
    (void)env;
    (void)obj;
    nlog('D', "init");
    return 0;
}

static void reset_all(void)
{
    int i;

    end_session("reset");
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_nkeys; i++) {
        free(g_keys[i].key);
        wipe_free(g_keys[i].val, g_keys[i].len);
    }
    g_nkeys = 0;
    free(g_prefix);
    g_prefix = NULL;
    free(g_error);
    g_error = NULL;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_velrino_VPN_CCCWrapper_finalizeCCC(JNIEnv *env, jobject obj)
{
    (void)obj;
    nlog('D', "finalizeCCC");
    reset_all();
    pthread_mutex_lock(&g_lock);
    if (g_wrapper)
        (*env)->DeleteGlobalRef(env, g_wrapper);
    g_wrapper = NULL;
    if (g_logfd >= 0)
        close(g_logfd);         /* the log reader sees end of file */
    g_logfd = -1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_setDebugLevel(JNIEnv *env, jobject obj,
                                                                     jint level)
{
    (void)env;
    (void)obj;
    g_level = level;
    nlog('D', "setDebugLevel %d", (int)level);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_velrino_VPN_CCCWrapper_set__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env,
                                                                            jobject obj,
                                                                            jstring what,
                                                                            jstring value)
{
    char *k = jstr(env, what), *v = jstr(env, value);

    (void)obj;
    if (k == NULL) {
        free(v);
        return 0;
    }
    pthread_mutex_lock(&g_lock);
    key_put(k, v, v ? strlen(v) : 0, 0);
    pthread_mutex_unlock(&g_lock);
    nlog('V', "set %s=%s", k, v ? v : "(null)");
    free(k);
    free(v);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_velrino_VPN_CCCWrapper_set__Ljava_lang_String_2_3C(JNIEnv *env, jobject obj,
                                                           jstring what, jcharArray value)
{
    char *k = jstr(env, what), *v;
    size_t len = 0;

    (void)obj;
    if (k == NULL)
        return 0;
    v = jchars(env, value, &len);
    pthread_mutex_lock(&g_lock);
    key_put(k, v, len, 1);
    pthread_mutex_unlock(&g_lock);
    nlog('V', "set %s=(secret)", k);
    wipe_free(v, len);
    free(k);
    return 0;
}

JNIEXPORT void JNICALL Java_com_velrino_VPN_CCCWrapper_setCloudNemoKeyPrefix(JNIEnv *env,
                                                                            jobject obj,
                                                                            jstring prefix)
{
    char *p = jstr(env, prefix);

    (void)obj;
    pthread_mutex_lock(&g_lock);
    free(g_prefix);
    g_prefix = p;
    pthread_mutex_unlock(&g_lock);
    nlog('D', "setCloudNemoKeyPrefix %s", p ? p : "(null)");
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_reset(JNIEnv *env, jobject obj)
{
    (void)env;
    (void)obj;
    nlog('D', "reset");
    reset_all();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_disconnect(JNIEnv *env, jobject obj)
{
    (void)env;
    (void)obj;
    nlog('D', "disconnect");
    end_session("disconnect");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_cancel(JNIEnv *env, jobject obj)
{
    (void)env;
    (void)obj;
    pthread_mutex_lock(&g_lock);
    g_gen++;            /* a connect waiting on the user gives up when it wakes */
    pthread_mutex_unlock(&g_lock);
    nlog('D', "cancel");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_updateConnect(JNIEnv *env, jobject obj,
                                                                     jstring cn, jstring fp)
{
    char *c = jstr(env, cn), *f = jstr(env, fp);

    (void)obj;
    pthread_mutex_lock(&g_lock);
    key_put("cn", c, c ? strlen(c) : 0, 0);
    key_put("fingerprint", f, f ? strlen(f) : 0, 0);
    pthread_mutex_unlock(&g_lock);
    nlog('D', "updateConnect cn=%s fingerprint=%s", c ? c : "", f ? f : "");
    free(c);
    free(f);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_velrino_VPN_CCCWrapper_getError(JNIEnv *env, jobject obj)
{
    jstring r = NULL;

    (void)obj;
    pthread_mutex_lock(&g_lock);
    if (g_error)
        r = (*env)->NewStringUTF(env, g_error);
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_velrino_VPN_CCCWrapper_setError(JNIEnv *env, jobject obj,
                                                                   jstring error)
{
    char *e = jstr(env, error);
    jstring old = NULL;

    (void)obj;
    pthread_mutex_lock(&g_lock);
    if (g_error)
        old = (*env)->NewStringUTF(env, g_error);
    free(g_error);
    g_error = e;
    pthread_mutex_unlock(&g_lock);
    nlog('D', "setError %s", e ? e : "(null)");
    return old;
}

/* ---- connect ---- */

static int exc(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        nlog('E', "a Java callback threw");
        return 1;
    }
    return 0;
}

static int call_connect_cb(JNIEnv *env, jobject obj, int ok, const struct gateway *gw)
{
    jmethodID m = cb(env, obj, "connect_cb", SIG_CONNECT);
    char domains[256], routes[1024], peer[64], tuntype[16];
    long expires;
    uint32_t om, dns[3];
    jstring s1, s2, s3;

    if (m == NULL)
        return -1;
    pthread_mutex_lock(&g_lock);
    copy(domains, sizeof domains, ok ? g_domains : "");
    copy(routes, sizeof routes, ok && gw ? gw->routes : "");
    copy(peer, sizeof peer, ok ? g_peer : "");
    copy(tuntype, sizeof tuntype, g_tuntype);
    expires = ok ? g_expires : 0;
    om = ok ? g_om : 0;
    memcpy(dns, g_dns, sizeof dns);
    if (!ok)
        memset(dns, 0, sizeof dns);
    pthread_mutex_unlock(&g_lock);
    s1 = jnew(env, domains);
    s2 = jnew(env, routes);
    s3 = jnew(env, peer);
    nlog('D', "connect_cb result=%d", ok);
    (*env)->CallVoidMethod(env, obj, m, (jint)ok, s1, s2, (jlong)expires, (jlong)om, s3,
                           (jint)(ok && strcasecmp(tuntype, "snx") != 0 ? 1 : 0),
                           (jlong)dns[0], (jlong)dns[1], (jlong)dns[2],
                           (jint)(ok && gw ? gw->mtu : 0), (jint)0,
                           (jboolean)(gw && gw->policy[0] != 0), (jboolean)(gw && gw->policy[1] != 0),
                           (jint)(gw ? gw->policy[2] : 0), (jint)(gw ? gw->policy[3] : 0));
    (*env)->DeleteLocalRef(env, s1);
    (*env)->DeleteLocalRef(env, s2);
    (*env)->DeleteLocalRef(env, s3);
    return exc(env) ? -1 : 0;
}

/* asks the user through chal_response_cb; NULL when the Java side threw */
static char *ask(JNIEnv *env, jobject obj, const char *text, int done)
{
    jmethodID m = cb(env, obj, "chal_response_cb", SIG_CHAL);
    jstring s;
    jcharArray a;
    char *r;
    size_t len = 0;

    if (m == NULL)
        return NULL;
    s = jnew(env, text);
    nlog('D', "chal_response_cb done=%d", done);
    a = (jcharArray)(*env)->CallObjectMethod(env, obj, m, s, (jint)done);
    (*env)->DeleteLocalRef(env, s);
    if (exc(env))
        return NULL;
    r = a ? jchars(env, a, &len) : strdup("");
    while (len > 0 && r[len - 1] == 0)
        len--;
    r[len] = 0;
    if (a)
        (*env)->DeleteLocalRef(env, a);
    return r;
}

/* KeyChain login: the client's certificate from get_cert, and its key's signature on a nonce */
static int keychain_login(JNIEnv *env, jobject obj, char *who, size_t size)
{
    jmethodID mc = cb(env, obj, "get_cert", "()[B"), ms = cb(env, obj, "sign_message", "([B)[B");
    static const unsigned char sha256_prefix[19] = {
        0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, 0x86, 0x48, 0x01,
        0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
    unsigned char nonce[32], md[32], info[51], der[16384], sig[1024];
    const unsigned char *d = der;
    jbyteArray jc, jm, js;
    jsize n, siglen;
    X509 *x;
    EVP_PKEY_CTX *pctx;
    int ok;

    if (mc == NULL || ms == NULL)
        return -1;
    jc = (jbyteArray)(*env)->CallObjectMethod(env, obj, mc);
    if (exc(env))
        return -1;
    if (jc == NULL || (n = (*env)->GetArrayLength(env, jc)) <= 0 || n > (jsize)sizeof der) {
        set_error("Authentication failed: no certificate from the key store");
        return 1;
    }
    (*env)->GetByteArrayRegion(env, jc, 0, n, (jbyte *)der);
    x = d2i_X509(NULL, &d, n);
    if (x == NULL) {
        set_error("Authentication failed: unreadable certificate from the key store");
        return 1;
    }
    common_name(x, who, (int)size);
    RAND_bytes(nonce, sizeof nonce);
    SHA256(nonce, sizeof nonce, md);
    memcpy(info, sha256_prefix, sizeof sha256_prefix);
    memcpy(info + sizeof sha256_prefix, md, sizeof md);
    jm = (*env)->NewByteArray(env, sizeof info);
    (*env)->SetByteArrayRegion(env, jm, 0, sizeof info, (jbyte *)info);
    nlog('D', "sign_message for %s", who);
    js = (jbyteArray)(*env)->CallObjectMethod(env, obj, ms, jm);
    (*env)->DeleteLocalRef(env, jm);
    if (exc(env)) {
        X509_free(x);
        return -1;
    }
    if (js == NULL || (siglen = (*env)->GetArrayLength(env, js)) <= 0
        || siglen > (jsize)sizeof sig) {
        X509_free(x);
        set_error("Authentication failed: the key store did not sign");
        return 1;
    }
    (*env)->GetByteArrayRegion(env, js, 0, siglen, (jbyte *)sig);
    pctx = EVP_PKEY_CTX_new(X509_get0_pubkey(x), NULL);
    ok = pctx && EVP_PKEY_verify_init(pctx) == 1
        && EVP_PKEY_CTX_set_rsa_padding(pctx, RSA_PKCS1_PADDING) == 1
        && EVP_PKEY_CTX_set_signature_md(pctx, EVP_sha256()) == 1
        && EVP_PKEY_verify(pctx, sig, (size_t)siglen, md, sizeof md) == 1;
    EVP_PKEY_CTX_free(pctx);
    if (ok && X509_cmp_current_time(X509_get0_notAfter(x)) < 0) {
        set_error("Authentication failed: the certificate has expired");
        ok = 0;
    } else if (!ok) {
        set_error("Authentication failed: the signature does not match the certificate");
    }
    X509_free(x);
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_connect(JNIEnv *env, jobject obj)
{
    char *host = key_get("host"), *port = key_get("port"), *auth = key_get("auth");
    char *user = key_get("user"), *pass = key_get("password"), *p12 = key_get("p12file");
    char *p12pass = key_get("p12pass"), *tuntype = key_get("tuntype");
    char who[256] = "", name[256];
    struct gateway *gw = NULL;
    unsigned gen;
    int fail = 1, i, rc = 0;

    pthread_mutex_lock(&g_lock);
    gen = g_gen;
    copy(name, sizeof name, g_prefix);
    pthread_mutex_unlock(&g_lock);
    clear_error();
    nlog('D', "connect host=%s (%s) port=%s auth=%s user=%s", host ? host : "", name,
         port ? port : "", auth ? auth : "", user ? user : "");
    copy(who, sizeof who, user);

    if ((gw = gw_load()) == NULL || reach_gateway(gw, host, port, 1) != 0)
        goto done;
    if (empty(auth) || strcmp(auth, "p") == 0) {
        for (i = 0; i < gw->nacc; i++)
            if (user && strcmp(user, gw->acc[i].user) == 0)
                break;
        if (i == gw->nacc || pass == NULL || strcmp(pass, gw->acc[i].pass) != 0) {
            set_error("Authentication failed: wrong user name or password");
            goto done;
        }
    } else if (strcmp(auth, "r") == 0) {
        char *answer;
        int cancelled, right;
        for (i = 0; i < gw->nacc; i++)
            if (user && strcmp(user, gw->acc[i].user) == 0)
                break;
        if (i == gw->nacc || empty(gw->acc[i].answer)) {
            set_error("Authentication failed: unknown user %s", user ? user : "");
            goto done;
        }
        /* blocks until the user answers (or the request is cancelled) */
        answer = ask(env, obj, empty(gw->challenge) ? "Response:" : gw->challenge, 0);
        if (answer == NULL) {
            rc = -1;
            goto out;
        }
        pthread_mutex_lock(&g_lock);
        cancelled = gen != g_gen;
        pthread_mutex_unlock(&g_lock);
        right = strcmp(answer, gw->acc[i].answer) == 0;
        /* the Java side answers an empty (NUL) response when the challenge was cancelled */
        cancelled = cancelled || *answer == 0;
        kfree(answer);
        if (cancelled) {
            set_error("Connection cancelled");
            goto done;
        }
        if (!right) {
            set_error("Authentication failed: wrong response to the challenge");
            goto done;
        }
        if (!empty(gw->final)) {          /* the last message of the exchange: nothing to answer */
            kfree(ask(env, obj, gw->final, 1));
            usleep(200 * 1000);           /* the round trip to the gateway before the session starts */
        }
    } else if (strcmp(auth, "c") == 0) {
        EVP_PKEY *key;
        X509 *cert;
        int r = p12_read(p12, p12pass, &key, &cert, NULL, NULL);
        if (r != 0) {
            set_error(r == 2 ? "Authentication failed: wrong certificate password"
                             : "Authentication failed: cannot read the certificate file %s",
                      p12 ? p12 : "(none)");
            goto done;
        }
        r = X509_check_private_key(cert, key) == 1
            ? (X509_cmp_current_time(X509_get0_notAfter(cert)) < 0 ? 2 : 0) : 1;
        common_name(cert, who, sizeof who);
        EVP_PKEY_free(key);
        X509_free(cert);
        if (r != 0) {
            set_error(r == 2 ? "Authentication failed: the certificate has expired"
                             : "Authentication failed: the certificate does not match its key");
            goto done;
        }
        if (gw->policy[0]) {
            jmethodID m = cb(env, obj, "policy_cb", SIG_POLICY);
            jboolean go;
            if (m == NULL) {
                rc = -1;
                goto out;
            }
            nlog('D', "policy_cb");
            go = (*env)->CallBooleanMethod(env, obj, m, (jboolean)(gw->policy[0] != 0),
                                           (jboolean)(gw->policy[1] != 0), (jint)gw->policy[2],
                                           (jint)gw->policy[3]);
            if (exc(env)) {
                rc = -1;
                goto out;
            }
            if (!go) {
                set_error("Connection cancelled: the certificate password policy was not met");
                goto done;
            }
        }
    } else if (strcmp(auth, "t") == 0) {
        int r = keychain_login(env, obj, who, sizeof who);
        if (r < 0) {
            rc = -1;
            goto out;
        }
        if (r > 0)
            goto done;
    } else {
        set_error("Authentication failed: unsupported authentication method '%s'", auth);
        goto done;
    }

    pthread_mutex_lock(&g_lock);
    if (gen != g_gen) {
        pthread_mutex_unlock(&g_lock);
        set_error("Connection cancelled");
        goto done;
    }
    g_connected = 1;
    g_start = (long)time(NULL);
    g_expires = g_start + gw->session;
    g_om = gw->om;
    memcpy(g_dns, gw->dns, sizeof g_dns);
    copy(g_peer, sizeof g_peer, host);
    copy(g_tuntype, sizeof g_tuntype, tuntype);
    copy(g_domains, sizeof g_domains, gw->domains);
    copy(g_alg, sizeof g_alg, gw->alg);
    g_pkts_in = g_bytes_in = g_pkts_out = g_bytes_out = 0;
    pthread_mutex_unlock(&g_lock);
    nlog('D', "connected user=%s peer=%s expires=%ld", who, host, g_expires);
    fail = 0;

done:
    /* the outcome goes through connect_cb, success or not; 0 tells the caller it was delivered */
    rc = call_connect_cb(env, obj, !fail, gw);
out:
    gw_free(gw);
    kfree(host); kfree(port); kfree(auth); kfree(user); kfree(pass); kfree(p12);
    kfree(p12pass); kfree(tuntype);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_tunnel(JNIEnv *env, jobject obj)
{
    jmethodID m = cb(env, obj, "tunnel_cb", "(I)V");
    char *tunfd = key_get("tunfd");
    int fd = tunfd ? atoi(tunfd) : -1, dupfd = -1, ok = 0, connected;

    clear_error();
    nlog('D', "tunnel tunfd=%s", tunfd ? tunfd : "(none)");
    kfree(tunfd);
    if (m == NULL)
        return -1;
    tun_stop();
    pthread_mutex_lock(&g_lock);
    connected = g_connected;
    pthread_mutex_unlock(&g_lock);
    if (!connected)
        set_error("No session: connect first");
    else if (fd < 0 || (dupfd = fcntl(fd, F_DUPFD_CLOEXEC, 3)) < 0)
        set_error("Bad tunnel descriptor %d", fd);
    else {
        pthread_mutex_lock(&g_lock);
        g_tun_stop = 0;
        if (pthread_create(&g_tun_thread, NULL, tun_loop, (void *)(intptr_t)dupfd) == 0) {
            g_tun_running = 1;
            g_tun_fd = dupfd;
            ok = 1;
        }
        pthread_mutex_unlock(&g_lock);
        if (!ok) {
            close(dupfd);
            set_error("Cannot start the tunnel");
        }
    }
    nlog('D', "tunnel_cb result=%d", ok);
    (*env)->CallVoidMethod(env, obj, m, (jint)ok);
    if (exc(env))
        return -1;
    return ok ? 0 : -1;
}

JNIEXPORT jobject JNICALL Java_com_velrino_VPN_CCCWrapper_status(JNIEnv *env, jobject obj,
                                                                jobject bundle)
{
    jmethodID m = cb(env, obj, "packStatus", SIG_STATUS);
    char tuntype[16], domains[256], alg[64], peer[64];
    long expires, start;
    uint32_t om, dns[3];
    uint64_t count[4] = { 0, 0, 0, 0 };
    jstring s1, s2, s3, s4;
    jobject r;

    if (m == NULL)
        return NULL;
    pthread_mutex_lock(&g_lock);
    if (g_connected) {
        copy(tuntype, sizeof tuntype, g_tuntype);
        copy(domains, sizeof domains, g_domains);
        copy(alg, sizeof alg, g_alg);
        copy(peer, sizeof peer, g_peer);
        expires = g_expires;
        start = g_start;
        om = g_om;
        memcpy(dns, g_dns, sizeof dns);
        count[0] = __atomic_load_n(&g_pkts_in, __ATOMIC_SEQ_CST);
        count[1] = __atomic_load_n(&g_bytes_in, __ATOMIC_SEQ_CST);
        count[2] = __atomic_load_n(&g_pkts_out, __ATOMIC_SEQ_CST);
        count[3] = __atomic_load_n(&g_bytes_out, __ATOMIC_SEQ_CST);
    } else {
        tuntype[0] = domains[0] = alg[0] = peer[0] = 0;
        expires = start = 0;
        om = 0;
        memset(dns, 0, sizeof dns);
    }
    pthread_mutex_unlock(&g_lock);
    s1 = jnew(env, tuntype);
    s2 = jnew(env, domains);
    s3 = jnew(env, alg);
    s4 = jnew(env, peer);
    nlog('V', "status connected=%d", expires != 0);
    r = (*env)->CallObjectMethod(env, obj, m, bundle, s1, s2, s3, (jlong)expires, (jlong)om, s4,
                                 (jlong)dns[0], (jlong)dns[1], (jlong)dns[2],
                                 (jlong)count[0], (jlong)count[1], (jlong)count[2], (jlong)count[3],
                                 (jlong)start, (jint)0);
    (*env)->DeleteLocalRef(env, s1);
    (*env)->DeleteLocalRef(env, s2);
    (*env)->DeleteLocalRef(env, s3);
    (*env)->DeleteLocalRef(env, s4);
    return r;
}

/* ---- verify ---- */

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_verify(JNIEnv *env, jobject obj)
{
    jmethodID m = cb(env, obj, "verify_cb", SIG_VERIFY);
    char *host = key_get("host"), *port = key_get("port");
    char fp[128] = "", cn[256] = "", *chain = NULL;
    struct gateway *gw;
    int ok = 0;
    jstring s1, s2, s3;

    if (m == NULL)
        return -1;
    clear_error();
    nlog('D', "verify host=%s port=%s", host ? host : "", port ? port : "");
    gw = gw_load();
    /* a verify shows the gateway's certificate whatever the site had pinned */
    ok = gw && reach_gateway(gw, host, port, 0) == 0;
    if (ok) {
        X509 *gwcert = read_cert(gw->cert), *ca = read_cert(gw->cacert);
        if (gwcert && ca) {
            char *b1 = base64_der(ca), *b2 = base64_der(gwcert);
            /* first line: the CA (checked against the trust store); last: the gateway (host) */
            chain = malloc(strlen(b1) + strlen(b2) + 2);
            sprintf(chain, "%s\n%s", b1, b2);
            free(b1);
            free(b2);
            fingerprint(gwcert, fp);
            common_name(gwcert, cn, sizeof cn);
        } else {
            set_error("error with gateway configuration - cannot read %s or %s",
                      gw->cert, gw->cacert);
            ok = 0;
        }
        X509_free(gwcert);
        X509_free(ca);
    }
    gw_free(gw);
    kfree(host);
    kfree(port);
    s1 = jnew(env, fp);
    s2 = jnew(env, cn);
    s3 = jnew(env, chain);
    free(chain);
    nlog('D', "verify_cb result=%d fingerprint=%s cn=%s", ok, fp, cn);
    (*env)->CallVoidMethod(env, obj, m, (jint)ok, s1, s2, s3);
    (*env)->DeleteLocalRef(env, s1);
    (*env)->DeleteLocalRef(env, s2);
    (*env)->DeleteLocalRef(env, s3);
    return exc(env) ? -1 : 0;
}

/* ---- enroll and renew ---- */

static jint new_cert(JNIEnv *env, jobject obj, int renewing)
{
    jmethodID m = cb(env, obj, "new_cert_cb", SIG_NEWCERT);
    char *host = key_get("host"), *port = key_get("port"), *regkey = key_get("regkey");
    char *p12 = key_get("p12file"), *p12pass = key_get("p12pass");
    char subject[512] = "";
    long expires = 0;
    struct gateway *gw;
    X509 *ca = NULL, *cert = NULL, *old = NULL;
    EVP_PKEY *cakey = NULL, *key = NULL;
    int ok = 0, i;
    jstring s;

    if (m == NULL)
        return -1;
    clear_error();
    nlog('D', "%s host=%s port=%s p12file=%s", renewing ? "renew" : "enroll", host ? host : "",
         port ? port : "", p12 ? p12 : "");
    gw = gw_load();
    if (gw == NULL || reach_gateway(gw, host, port, 1) != 0)
        goto done;
    ca = read_cert(gw->cacert);
    cakey = read_key(gw->cakey);
    if (ca == NULL || cakey == NULL) {
        set_error("error with gateway configuration - cannot read %s or %s",
                  gw->cacert, gw->cakey);
        goto done;
    }
    if (empty(p12)) {
        set_error("No certificate file given");
        goto done;
    }
    if (renewing) {
        int r = p12_read(p12, p12pass, &key, &old, NULL, NULL);
        if (r != 0) {
            set_error(r == 2 ? "Renewal failed: wrong certificate password"
                             : "Renewal failed: cannot read the certificate file %s", p12);
            goto done;
        }
        if (X509_check_issued(ca, old) != X509_V_OK || X509_verify(old, X509_get0_pubkey(ca)) != 1) {
            set_error("Renewal failed: the certificate was not issued by this gateway");
            goto done;
        }
        cert = issue(X509_get_subject_name(old), key, ca, cakey, gw->cert_days);
    } else {
        X509_NAME *name;
        for (i = 0; i < gw->nreg; i++)
            if (regkey && strcmp(regkey, gw->reg[i].key) == 0)
                break;
        if (i == gw->nreg) {
            set_error("Enrollment failed: invalid registration key");
            goto done;
        }
        key = EVP_RSA_gen(2048);
        name = X509_NAME_new();
        X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_UTF8,
                                   (const unsigned char *)gw->reg[i].user, -1, -1, 0);
        cert = key ? issue(name, key, ca, cakey, gw->cert_days) : NULL;
        X509_NAME_free(name);
    }
    if (cert == NULL) {
        set_error("Cannot issue the certificate");
        goto done;
    }
    {
        char cn[256];
        STACK_OF(X509) *chain = sk_X509_new_null();
        sk_X509_push(chain, ca);
        common_name(cert, cn, sizeof cn);
        i = p12_write(p12, p12pass, cn, key, cert, chain);
        sk_X509_free(chain);
        if (i != 0) {
            set_error("Cannot write the certificate file %s", p12);
            goto done;
        }
    }
    X509_NAME_oneline(X509_get_subject_name(cert), subject, sizeof subject);
    expires = epoch(X509_get0_notAfter(cert));
    ok = 1;
done:
    X509_free(ca);
    X509_free(cert);
    X509_free(old);
    EVP_PKEY_free(cakey);
    EVP_PKEY_free(key);
    gw_free(gw);
    kfree(host); kfree(port); kfree(regkey); kfree(p12); kfree(p12pass);
    s = jnew(env, subject);
    nlog('D', "new_cert_cb result=%d subject=%s expires=%ld", ok, subject, expires);
    (*env)->CallVoidMethod(env, obj, m, (jint)ok, s, (jlong)expires);
    (*env)->DeleteLocalRef(env, s);
    return exc(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_enroll(JNIEnv *env, jobject obj)
{
    return new_cert(env, obj, 0);
}

JNIEXPORT jint JNICALL Java_com_velrino_VPN_CCCWrapper_renew(JNIEnv *env, jobject obj)
{
    return new_cert(env, obj, 1);
}

/* ------------------------------------------------------------------------------------------ */
/* Service and Certificate natives                                                            */

JNIEXPORT void JNICALL Java_com_velrino_VPN_Service_putenv(JNIEnv *env, jobject obj, jstring s)
{
    char *v = jstr(env, s);

    (void)obj;
    if (v && strchr(v, '=')) {
        nlog('D', "putenv %.*s", (int)(strchr(v, '=') - v), v);
        putenv(v);                 /* the string becomes part of the environment: not freed */
    } else {
        free(v);
    }
}

static void set_field(JNIEnv *env, jobject obj, const char *name, const char *value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring s;

    (*env)->DeleteLocalRef(env, cls);
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    s = jnew(env, value);
    (*env)->SetObjectField(env, obj, f, s);
    (*env)->DeleteLocalRef(env, s);
}

/* 0 read, 1 file missing or not PKCS#12, 2 wrong password, 3 no certificate and key inside */
JNIEXPORT jint JNICALL Java_com_velrino_VPN_Certificate_init(JNIEnv *env, jobject obj,
                                                             jstring file, jcharArray password)
{
    char *path = jstr(env, file), *pass;
    char buf[1024], *hex;
    EVP_PKEY *key;
    X509 *cert;
    BIGNUM *bn;
    size_t len = 0;
    int rc, needs_pass = 0;
    jclass cls;
    jfieldID f;

    pass = jchars(env, password, &len);
    rc = p12_read(path, pass, &key, &cert, NULL, &needs_pass);
    wipe_free(pass, len);
    nlog('D', "Certificate.init %s: %d", path ? path : "(null)", rc);
    free(path);
    if (rc != 0)
        return rc;
    {
        BIO *b = BIO_new(BIO_s_mem());
        int n;
        X509_NAME_print_ex(b, X509_get_subject_name(cert), 0, XN_FLAG_ONELINE & ~ASN1_STRFLGS_ESC_MSB);
        n = BIO_read(b, buf, sizeof buf - 1);
        buf[n > 0 ? n : 0] = 0;
        set_field(env, obj, "subject", buf);
        (void)BIO_reset(b);
        X509_NAME_print_ex(b, X509_get_issuer_name(cert), 0, XN_FLAG_ONELINE & ~ASN1_STRFLGS_ESC_MSB);
        n = BIO_read(b, buf, sizeof buf - 1);
        buf[n > 0 ? n : 0] = 0;
        set_field(env, obj, "issuer", buf);
        BIO_free(b);
    }
    utctime(X509_get0_notBefore(cert), buf);
    set_field(env, obj, "not_before", buf);
    utctime(X509_get0_notAfter(cert), buf);
    set_field(env, obj, "not_after", buf);
    bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
    hex = bn ? BN_bn2hex(bn) : NULL;
    if (hex) {
        char *p;
        for (p = hex; *p; p++)
            if (*p >= 'A' && *p <= 'F')
                *p += 32;
    }
    /* lowercase hex without leading zeros, as BigInteger.toString(16) in the KeyChain path */
    set_field(env, obj, "serial_number", hex ? hex + strspn(hex, "0") - (hex[strspn(hex, "0")] == 0) : "");
    OPENSSL_free(hex);
    BN_free(bn);
    cls = (*env)->GetObjectClass(env, obj);
    f = (*env)->GetFieldID(env, cls, "with_password", "Z");
    if (f)
        (*env)->SetBooleanField(env, obj, f, (jboolean)(needs_pass != 0));
    else
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
    EVP_PKEY_free(key);
    X509_free(cert);
    return 0;
}

/* 0 re-encrypted, 1 file missing or not PKCS#12, 2 wrong old password, 3 nothing inside,
   4 cannot write the file */
JNIEXPORT jint JNICALL Java_com_velrino_VPN_Certificate_recode(JNIEnv *env, jclass cls,
                                                               jstring file, jcharArray oldpw,
                                                               jcharArray newpw)
{
    char *path = jstr(env, file), *op, *np, name[256];
    size_t ol = 0, nl = 0;
    EVP_PKEY *key;
    X509 *cert;
    STACK_OF(X509) *ca;
    const unsigned char *alias;
    int rc, alen = 0;

    (void)cls;
    op = jchars(env, oldpw, &ol);
    np = jchars(env, newpw, &nl);
    rc = p12_read(path, op, &key, &cert, &ca, NULL);
    if (rc == 0) {
        alias = X509_alias_get0(cert, &alen);
        if (alias && alen > 0)
            snprintf(name, sizeof name, "%.*s", alen, alias);
        else
            common_name(cert, name, sizeof name);
        rc = p12_write(path, np, name, key, cert, ca) == 0 ? 0 : 4;
        EVP_PKEY_free(key);
        X509_free(cert);
        sk_X509_pop_free(ca, X509_free);
    }
    nlog('D', "Certificate.recode %s: %d", path ? path : "(null)", rc);
    wipe_free(op, ol);
    wipe_free(np, nl);
    free(path);
    return rc;
}
