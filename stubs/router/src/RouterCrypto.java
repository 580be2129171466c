import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the router stand-in: a plain stand-in for the router device, not a router. This is the
 * router's side of the proto-6 key exchange and message wrapping that the app's native library
 * (src/main/c/native.c, whose top comment is the exact scheme) does on the phone's side. One
 * instance per connection: answer(hello), then checkProof(proof), then wrap/unwrap; or, for the
 * old path (proto 5), oldAnswer(hello), then wrap/unwrap.
 */
public class RouterCrypto {

  private static final SecureRandom random = new SecureRandom();
  // DER prefix of an X.509 X25519 public key; the raw 32 key bytes follow it.
  private static final byte[] X25519_PREFIX = {
      0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00};

  private final Map<String, String> users;
  private byte[] key, clientProof, kc, kr;
  private long sent, received;
  private boolean good;
  private int proto = 6;
  public String user;

  /** users: user name -> password. */
  public RouterCrypto(Map<String, String> users) {
    this.users = users;
  }

  /** The client's first frames (HELLO) -> the router's answer frames, or null if malformed. */
  public byte[] answer(byte[] frames) throws Exception {
    byte[] hello = unframe(frames);
    if (hello == null || hello.length < 65 || hello.length != 1 + (hello[0] & 0xFF) + 64) return null;
    int ulen = hello[0] & 0xFF;
    user = new String(hello, 1, ulen, StandardCharsets.UTF_8);
    byte[] clientPub = Arrays.copyOfRange(hello, 1 + ulen, 33 + ulen);
    byte[] clientNonce = Arrays.copyOfRange(hello, 33 + ulen, 65 + ulen);

    KeyPair kp = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
    byte[] routerPub = rawPublic(kp);
    byte[] routerNonce = randomBytes(32);
    byte[] s = agree(kp, clientPub);

    // An unknown user gets a random password: the client then sees a bad proof, as for a wrong one.
    String password = users.get(user);
    byte[] pw = password != null ? password.getBytes(StandardCharsets.UTF_8) : randomBytes(32);
    byte[] pwhash = sha256(Arrays.copyOfRange(hello, 1, 1 + ulen), new byte[] {':'}, pw);
    byte[] t = sha256(hello, routerPub, routerNonce);
    key = hkdf(concat(clientNonce, routerNonce), concat(s, pwhash), "kex6".getBytes(StandardCharsets.US_ASCII));
    clientProof = hmac(key, "client", t);
    kc = hmac(key, "key c2r", new byte[0]);
    kr = hmac(key, "key r2c", new byte[0]);
    return frame(concat(routerPub, routerNonce, hmac(key, "router", t)), 6);
  }

  /**
   * The old exchange: the client's [64][5] frame (public key, nonce) -> the router's 250-byte frame
   * [0xF8][5][public key, 216 random bytes], or null if malformed. Data is accepted right after.
   */
  public byte[] oldAnswer(byte[] frames) throws Exception {
    byte[] hello = unframe(frames);
    if (hello == null || hello.length != 64) return null;
    KeyPair kp = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
    byte[] part = concat(rawPublic(kp), randomBytes(216));
    byte[] k = sha256(agree(kp, Arrays.copyOf(hello, 32)), hello, part);
    kc = hmac(k, "key c2r", new byte[0]);
    kr = hmac(k, "key r2c", new byte[0]);
    good = true;
    proto = 5;
    return frame(part, 5);
  }

  private static byte[] rawPublic(KeyPair kp) {
    byte[] der = kp.getPublic().getEncoded();
    return Arrays.copyOfRange(der, der.length - 32, der.length);
  }

  /** X25519 of our key pair and the peer's raw 32-byte public key. */
  private static byte[] agree(KeyPair kp, byte[] peerPub) throws Exception {
    KeyAgreement ka = KeyAgreement.getInstance("X25519", "SunEC");
    ka.init(kp.getPrivate());
    PublicKey peer = KeyFactory.getInstance("X25519", "SunEC")
        .generatePublic(new X509EncodedKeySpec(concat(X25519_PREFIX, peerPub)));
    ka.doPhase(peer, true);
    return ka.generateSecret();
  }

  /** The client's proof frame; true when it proves the password. Data is accepted only after. */
  public boolean checkProof(byte[] frames) {
    byte[] p = unframe(frames);
    good = clientProof != null && p != null && MessageDigest.isEqual(p, clientProof);
    return good;
  }

  /** "M2"+fields -> framed ciphertext for the client. */
  public byte[] wrap(byte[] m2) throws Exception {
    if (!good) throw new IllegalStateException("no key exchange");
    return frame(gcm(Cipher.ENCRYPT_MODE, kr, sent++, m2), proto);
  }

  /** The client's framed ciphertext -> "M2"+fields, or null when it is cut short or fails. */
  public byte[] unwrap(byte[] frames) {
    byte[] b = unframe(frames);
    if (!good || b == null) return null;
    try {
      byte[] m = gcm(Cipher.DECRYPT_MODE, kc, received, b);
      received++;
      return m;
    } catch (Exception e) {
      return null;
    }
  }

  /** b -> [255][P] frames for each full 255 bytes, then one [n][P] frame with the rest (0..254). */
  public static byte[] frame(byte[] b, int proto) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pos = 0;
    while (true) {
      int l = Math.min(b.length - pos, 255);
      out.write(l);
      out.write(proto);
      out.write(b, pos, l);
      pos += l;
      if (l != 255) return out.toByteArray();
    }
  }

  /** Frames up to the first whose length is not 255 -> their payload; null if cut short. */
  public static byte[] unframe(byte[] f) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pos = 0;
    while (pos + 2 <= f.length) {
      int l = f[pos] & 0xFF;
      if (pos + 2 + l > f.length) return null;
      out.write(f, pos + 2, l);
      pos += 2 + l;
      if (l != 255) return out.toByteArray();
    }
    return null;
  }

  /** Length of the message (all its frames) at the start of f, or -1 if it is not complete yet. */
  public static int messageLength(byte[] f, int off, int len) {
    int pos = off;
    while (pos + 2 <= off + len) {
      int l = f[pos] & 0xFF;
      if (pos + 2 + l > off + len) return -1;
      pos += 2 + l;
      if (l != 255) return pos - off;
    }
    return -1;
  }

  private static byte[] gcm(int mode, byte[] k, long counter, byte[] in) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
    byte[] iv = ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
    c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
    return c.doFinal(in);
  }

  private static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info) throws Exception {
    byte[] prk = mac(salt, ikm);
    return mac(prk, concat(info, new byte[] {1}));
  }

  private static byte[] hmac(byte[] k, String label, byte[] t) throws Exception {
    return mac(k, concat(label.getBytes(StandardCharsets.US_ASCII), t));
  }

  private static byte[] mac(byte[] k, byte[] data) throws Exception {
    Mac m = Mac.getInstance("HmacSHA256", "SunJCE");
    m.init(new SecretKeySpec(k, "HmacSHA256"));
    return m.doFinal(data);
  }

  private static byte[] sha256(byte[]... parts) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    for (byte[] p : parts) md.update(p);
    return md.digest();
  }

  private static byte[] randomBytes(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return b;
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.write(p, 0, p.length);
    return out.toByteArray();
  }
}
