/*
 * libnative: the app's JNILib natives. The new path (proto 6) does a key exchange with the router
 * and then wraps and unwraps every message; the old proto-5 calls (below) are a plain key agreement
 * for routers that do not answer the new exchange. All cryptography is OpenSSL's libcrypto.
 *
 * Frames: a byte string B is sent as [L][6][L bytes] frames of at most 255 bytes each: every full
 * 255-byte piece as [0xFF][6][255 bytes], then one last frame [n][6][n bytes] with n = the rest
 * (0..254, so n = 0 when B's length is a multiple of 255). Readers take the pieces up to and
 * including the first frame whose L is not 0xFF and ignore the proto byte of the frames.
 *
 * Key exchange (one round trip; H = SHA-256, HMAC = HMAC-SHA256, | = concatenation):
 * 1. client -> router, framed: HELLO = [len(user)] | user (UTF-8, at most 255 bytes) |
 *    client X25519 public key (32) | client nonce (32 random bytes).
 * 2. router: looks up the user's password (an unknown user gets a random one), makes its own
 *    X25519 key and nonce, and computes
 *      S   = X25519(router private, client public)
 *      T   = H(HELLO | router public | router nonce)
 *      K   = HKDF-SHA256(salt = client nonce | router nonce,
 *                        ikm = S | H(user ':' password), info = "kex6", 32 bytes)
 *    router -> client, framed: router public key (32) | router nonce (32) |
 *      HMAC(K, "router" | T) (32).
 * 3. client (processFrame): computes S, T, K the same way and compares the router's proof in
 *    constant time. Equal: state 3 and processFrame returns the framed client proof
 *    HMAC(K, "client" | T) (32 bytes, one frame [0x20][6][proof]), which the router checks
 *    before it accepts data (handle passes that frame through unchanged, since Connection may
 *    already see state 3 when its I/O thread takes the proof from the queue). Different, or a
 *    malformed answer: state 4, and processFrame still returns a proof frame (one the router
 *    refuses), so that Connection sees an answer and reports the wrong password.
 *    The password itself never travels; each side proves it knows H(user ':' password) bound to
 *    the fresh X25519 secret. (Plain form: whoever sends a HELLO receives a router proof that can
 *    be used to guess the password offline; this is no PAKE.)
 * 4. Data (state 3): keys Kc = HMAC(K, "key c2r") for client -> router and Kr = HMAC(K, "key r2c")
 *    for router -> client. A message M ("M2" + fields) is sent framed as
 *      AES-256-GCM(key, nonce = 4 zero bytes | 8-byte big-endian counter, no AAD, M) | 16-byte tag
 *    where each direction counts its own messages from 0. A frame that fails to decrypt is
 *    dropped (empty array) and does not advance the counter.
 * States (proxyState): 0 created, 1 HELLO sent, 3 good, 4 bad.
 *
 * Old path (proto 5, frames [L][5]): a key agreement from fresh random values of both sides; it
 * proves no password (the challenge login that follows does).
 * 1. client (oldJniLogin) -> router, framed: OLD = client X25519 public key (32) | nonce (32).
 * 2. router -> client: one 250-byte frame [0xF8][5][ROUTER], ROUTER = router X25519 public key (32)
 *    | 216 random bytes.
 * 3. client (oldDoHandshaking) and router: K = H(X25519 secret | OLD | ROUTER), Kc and Kr from K as
 *    in step 4, state 3 (oldIsConnected 1). Data is wrapped as in step 4, framed with proto 5.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/kdf.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define KEYLEN 32
#define TAGLEN 16

typedef struct {
  pthread_mutex_t lock;
  int state;
  int relay;
  int proto; /* the proto byte of the frames it sends: 6, or 5 for the old calls */
  EVP_PKEY *key;
  unsigned char pwhash[SHA256_DIGEST_LENGTH];
  unsigned char *hello;
  int hellolen;
  unsigned char proof[2 + KEYLEN]; /* the client proof frame, sent raw (see handle) */
  int proofPending;
  unsigned char kc[KEYLEN], kr[KEYLEN];
  uint64_t sent, received;
} proxy;

static jbyteArray bytes(JNIEnv *env, const unsigned char *p, int len) {
  jbyteArray out = (*env)->NewByteArray(env, len);
  if (out && len > 0) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)p);
  return out;
}

static jbyteArray empty(JNIEnv *env) { return (*env)->NewByteArray(env, 0); }

/* B -> [L][proto] frames as described above; *outlen gets the framed length. */
static unsigned char *frame(const unsigned char *b, int len, int proto, int *outlen) {
  int n = len + 2 * (len / 255 + 1), pos = 0;
  unsigned char *out = malloc(n);
  if (!out) return NULL;
  for (;;) {
    int l = len > 254 ? 255 : len;
    out[pos++] = (unsigned char)l;
    out[pos++] = (unsigned char)proto;
    memcpy(out + pos, b, l);
    pos += l, b += l, len -= l;
    if (l != 255) break;
  }
  *outlen = pos;
  return out;
}

/* Frames -> B; -1 when a frame is cut short or the last frame is missing. */
static int unframe(const unsigned char *in, int len, unsigned char *out) {
  int pos = 0, n = 0;
  while (pos + 2 <= len) {
    int l = in[pos];
    if (pos + 2 + l > len) return -1;
    memcpy(out + n, in + pos + 2, l);
    n += l;
    pos += 2 + l;
    if (l != 255) return n;
  }
  return -1;
}

/* String -> UTF-8 bytes (String.getBytes("UTF-8")); *len gets the length. */
static unsigned char *utf8(JNIEnv *env, jstring s, int *len) {
  *len = 0;
  if (!s) return calloc(1, 1);
  jclass cls = (*env)->GetObjectClass(env, s);
  jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
  jbyteArray a = (jbyteArray)(*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
  if (!a) return NULL;
  *len = (*env)->GetArrayLength(env, a);
  unsigned char *out = malloc(*len + 1);
  if (out) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)out);
  return out;
}

/* SHA-256 of a | b | c (b and c may be empty). */
static void sha(const void *a, int alen, const void *b, int blen, const void *c, int clen,
                unsigned char *out) {
  EVP_MD_CTX *ctx = EVP_MD_CTX_new();
  EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
  EVP_DigestUpdate(ctx, a, alen);
  EVP_DigestUpdate(ctx, b, blen);
  EVP_DigestUpdate(ctx, c, clen);
  EVP_DigestFinal_ex(ctx, out, NULL);
  EVP_MD_CTX_free(ctx);
}

static void hmac(const unsigned char *key, const char *label, const unsigned char *t, int tlen,
                 unsigned char *out) {
  unsigned char buf[64];
  int l = strlen(label);
  memcpy(buf, label, l);
  memcpy(buf + l, t, tlen);
  HMAC(EVP_sha256(), key, KEYLEN, buf, l + tlen, out, NULL);
}

static int hkdf(const unsigned char *salt, const unsigned char *ikm, unsigned char *out) {
  EVP_KDF *kdf = EVP_KDF_fetch(NULL, "HKDF", NULL);
  EVP_KDF_CTX *ctx = EVP_KDF_CTX_new(kdf);
  OSSL_PARAM params[] = {
      OSSL_PARAM_construct_utf8_string(OSSL_KDF_PARAM_DIGEST, "SHA256", 0),
      OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_SALT, (void *)salt, 64),
      OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_KEY, (void *)ikm, 64),
      OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_INFO, "kex6", 4),
      OSSL_PARAM_construct_end()};
  int ok = ctx && EVP_KDF_derive(ctx, out, KEYLEN, params) == 1;
  EVP_KDF_CTX_free(ctx);
  EVP_KDF_free(kdf);
  return ok;
}

/* AES-256-GCM under key with the counter as nonce; returns the output length or -1. */
static int gcm(int enc, const unsigned char *key, uint64_t counter, const unsigned char *in,
               int len, unsigned char *out) {
  unsigned char iv[12] = {0};
  int n = 0, f = 0, ok;
  for (int i = 0; i < 8; i++) iv[11 - i] = (unsigned char)(counter >> (8 * i));
  if (!enc && len < TAGLEN) return -1;
  if (!enc) len -= TAGLEN;
  EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
  ok = ctx && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, iv, enc) == 1 &&
       (enc || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAGLEN, (void *)(in + len)) == 1) &&
       EVP_CipherUpdate(ctx, out, &n, in, len) == 1 && EVP_CipherFinal_ex(ctx, out + n, &f) == 1 &&
       (!enc || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAGLEN, out + n + f) == 1);
  EVP_CIPHER_CTX_free(ctx);
  return ok ? n + f + (enc ? TAGLEN : 0) : -1;
}

/* X25519(px->key, the peer's 32-byte public key) -> s (32 bytes); 1 when it worked. */
static int agree(proxy *px, const unsigned char *pub, unsigned char *s) {
  size_t slen = 32;
  EVP_PKEY *peer = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, pub, 32);
  EVP_PKEY_CTX *ctx = peer && px->key ? EVP_PKEY_CTX_new(px->key, NULL) : NULL;
  int ok = ctx && EVP_PKEY_derive_init(ctx) == 1 && EVP_PKEY_derive_set_peer(ctx, peer) == 1 &&
           EVP_PKEY_derive(ctx, s, &slen) == 1 && slen == 32;
  EVP_PKEY_CTX_free(ctx);
  EVP_PKEY_free(peer);
  return ok;
}

/* Checks the router's answer in state 1 and writes the client proof; 1 when the proof matched. */
static int answer(proxy *px, const unsigned char *a, int len) {
  unsigned char s[64], salt[64], k[KEYLEN], t[SHA256_DIGEST_LENGTH], mine[KEYLEN];
  int ok = 0;
  if (len != 96) return 0;
  if (agree(px, a, s)) {
    sha(px->hello, px->hellolen, a, 64, NULL, 0, t);
    memcpy(s + 32, px->pwhash, 32);
    memcpy(salt, px->hello + px->hellolen - 32, 32);
    memcpy(salt + 32, a + 32, 32);
    if (hkdf(salt, s, k)) {
      hmac(k, "router", t, sizeof t, mine);
      hmac(k, "client", t, sizeof t, px->proof + 2);
      if (CRYPTO_memcmp(mine, a + 64, KEYLEN) == 0) {
        px->proofPending = 1;
        hmac(k, "key c2r", (const unsigned char *)"", 0, px->kc);
        hmac(k, "key r2c", (const unsigned char *)"", 0, px->kr);
        ok = 1;
      }
    }
  }
  OPENSSL_cleanse(s, sizeof s);
  OPENSSL_cleanse(k, sizeof k);
  return ok;
}

JNIEXPORT jlong JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_createProxy(JNIEnv *env, jclass c) {
  proxy *px = calloc(1, sizeof(proxy));
  if (!px) return 0;
  pthread_mutex_init(&px->lock, NULL);
  px->relay = -1;
  px->proto = 6;
  return (jlong)(intptr_t)px;
}

JNIEXPORT jbyteArray JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_startKeyExchange(
    JNIEnv *env, jclass c, jstring user, jstring password, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  int ulen, plen, n = 0;
  size_t klen = 32;
  unsigned char *u = utf8(env, user, &ulen), *p = utf8(env, password, &plen), *out = NULL;
  jbyteArray r;
  if (!px || !u || !p || ulen > 255) goto done;
  pthread_mutex_lock(&px->lock);
  EVP_PKEY_free(px->key);
  px->key = EVP_PKEY_Q_keygen(NULL, NULL, "X25519");
  free(px->hello);
  px->hellolen = 1 + ulen + 64;
  px->hello = malloc(px->hellolen);
  if (px->key && px->hello) {
    px->hello[0] = (unsigned char)ulen;
    memcpy(px->hello + 1, u, ulen);
    if (EVP_PKEY_get_raw_public_key(px->key, px->hello + 1 + ulen, &klen) == 1 &&
        RAND_bytes(px->hello + 1 + ulen + 32, 32) == 1) {
      sha(u, ulen, ":", 1, p, plen, px->pwhash);
      out = frame(px->hello, px->hellolen, 6, &n);
      px->state = 1;
    }
  }
  pthread_mutex_unlock(&px->lock);
done:
  if (p) OPENSSL_cleanse(p, plen);
  free(u);
  free(p);
  r = out ? bytes(env, out, n) : empty(env);
  free(out);
  return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_processFrame(
    JNIEnv *env, jclass c, jint id, jbyteArray data, jint len, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  if (!px || !data || len < 2 || len > (*env)->GetArrayLength(env, data)) return empty(env);
  unsigned char *in = malloc(len), *b = malloc(len), *out = NULL;
  int n = -1, outlen = 0, proof = 0;
  if (in && b) {
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)in);
    n = unframe(in, len, b);
  }
  pthread_mutex_lock(&px->lock);
  if (px->state == 1) {
    px->proof[0] = KEYLEN;
    px->proof[1] = 6;
    px->state = n >= 0 && answer(px, b, n) ? 3 : 4;
    proof = 1;
  } else if (px->state == 3 && n >= 0 && (out = malloc(n + 1))) {
    outlen = gcm(0, px->kr, px->received, b, n, out);
    if (outlen >= 0) px->received++;
  }
  pthread_mutex_unlock(&px->lock);
  jbyteArray r = proof ? bytes(env, px->proof, sizeof px->proof)
                       : outlen > 0 ? bytes(env, out, outlen) : empty(env);
  free(in);
  free(b);
  free(out);
  return r ? r : empty(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_handle(
    JNIEnv *env, jclass c, jbyteArray p, jint len, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  if (!px || !p || len < 0 || len > (*env)->GetArrayLength(env, p)) return empty(env);
  unsigned char *in = malloc(len + 1), *ct = malloc(len + TAGLEN), *out = NULL;
  int n = -1, outlen = 0;
  jbyteArray r;
  if (!in || !ct) goto done;
  (*env)->GetByteArrayRegion(env, p, 0, len, (jbyte *)in);
  pthread_mutex_lock(&px->lock);
  /* Connection turns needsHandshake off as soon as it sees state 3, possibly before the I/O
   * thread has taken the client proof from its queue; that proof still goes out raw. */
  if (px->proofPending && len == sizeof px->proof && memcmp(in, px->proof, len) == 0) {
    px->proofPending = 0;
    out = malloc(len);
    if (out) memcpy(out, in, outlen = len);
  } else if (px->state == 3) {
    px->proofPending = 0;
    n = gcm(1, px->kc, px->sent, in, len, ct);
    if (n >= 0) {
      px->sent++;
      out = frame(ct, n, px->proto, &outlen);
    }
  }
  pthread_mutex_unlock(&px->lock);
done:
  r = out ? bytes(env, out, outlen) : empty(env);
  free(in);
  free(ct);
  free(out);
  return r ? r : empty(env);
}

JNIEXPORT jint JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_proxyState(JNIEnv *env, jclass c, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  if (!px) return 0;
  pthread_mutex_lock(&px->lock);
  int s = px->state;
  pthread_mutex_unlock(&px->lock);
  return s;
}

JNIEXPORT jint JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_getRelayID(JNIEnv *env, jclass c, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  return px ? px->relay : -1;
}

JNIEXPORT jint JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_setRelayID(JNIEnv *env, jclass c, jint id, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  if (px) px->relay = id;
  return id;
}

/* Old calls (proto 5): the old path in the top comment. */

JNIEXPORT jlong JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldInit(JNIEnv *env, jclass c, jint id) {
  proxy *px = (proxy *)(intptr_t)Java_com_garlevan_android_mikrotikhome_JNILib_createProxy(env, c);
  if (px) px->proto = 5;
  return (jlong)(intptr_t)px;
}

JNIEXPORT void JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldDoHandshaking(
    JNIEnv *env, jclass c, jbyteArray p, jint len, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  unsigned char in[250], s[32], k[SHA256_DIGEST_LENGTH];
  if (!px || !p || len != 250 || (*env)->GetArrayLength(env, p) < 250) return;
  (*env)->GetByteArrayRegion(env, p, 0, 250, (jbyte *)in);
  if (in[0] != 0xF8 || in[1] != 5) return;
  pthread_mutex_lock(&px->lock);
  if (px->state == 1 && agree(px, in + 2, s)) {
    sha(s, 32, px->hello, px->hellolen, in + 2, 248, k);
    hmac(k, "key c2r", (const unsigned char *)"", 0, px->kc);
    hmac(k, "key r2c", (const unsigned char *)"", 0, px->kr);
    px->state = 3;
  }
  pthread_mutex_unlock(&px->lock);
  OPENSSL_cleanse(s, sizeof s);
  OPENSSL_cleanse(k, sizeof k);
}

JNIEXPORT jbyteArray JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldProcessFrame(
    JNIEnv *env, jclass c, jint id, jbyteArray data, jint len, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  if (!px || px->state != 3) return empty(env);
  return Java_com_garlevan_android_mikrotikhome_JNILib_processFrame(env, c, id, data, len, h);
}

JNIEXPORT jint JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldIsConnected(JNIEnv *env, jclass c, jlong h) {
  return Java_com_garlevan_android_mikrotikhome_JNILib_proxyState(env, c, h) == 3;
}

JNIEXPORT jint JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldGetRelayID(JNIEnv *env, jclass c, jlong h) {
  return Java_com_garlevan_android_mikrotikhome_JNILib_getRelayID(env, c, h);
}

JNIEXPORT jint JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldSetRelayID(JNIEnv *env, jclass c, jint id, jlong h) {
  return Java_com_garlevan_android_mikrotikhome_JNILib_setRelayID(env, c, id, h);
}

JNIEXPORT jbyteArray JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldJniLogin(JNIEnv *env, jclass c, jlong h) {
  proxy *px = (proxy *)(intptr_t)h;
  size_t klen = 32;
  int n = 0;
  unsigned char *out = NULL;
  if (!px) return empty(env);
  pthread_mutex_lock(&px->lock);
  EVP_PKEY_free(px->key);
  px->key = EVP_PKEY_Q_keygen(NULL, NULL, "X25519");
  free(px->hello);
  px->hellolen = 64;
  px->hello = malloc(px->hellolen);
  if (px->key && px->hello && EVP_PKEY_get_raw_public_key(px->key, px->hello, &klen) == 1 &&
      RAND_bytes(px->hello + 32, 32) == 1) {
    out = frame(px->hello, px->hellolen, 5, &n);
    px->state = 1;
  }
  pthread_mutex_unlock(&px->lock);
  jbyteArray r = out ? bytes(env, out, n) : empty(env);
  free(out);
  return r ? r : empty(env);
}

/* No caller in the app; nothing to send. */
JNIEXPORT jbyteArray JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldStartHandshake(JNIEnv *env, jclass c, jlong h) {
  return empty(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_garlevan_android_mikrotikhome_JNILib_oldHandle(
    JNIEnv *env, jclass c, jbyteArray p, jint len, jlong h) {
  return Java_com_garlevan_android_mikrotikhome_JNILib_handle(env, c, p, len, h);
}
