/*
 * Declares the native entry points of the library "native" and thin Java wrappers that check input
 * before calling them. The newer calls take a handle made by createProxy; the calls prefixed "old"
 * take a handle from oldInit. Some wrappers return null instead of calling native code when input
 * is too short or the connection reports 0.
 */
package com.garlevan.android.mikrotikhome;

public class JNILib {
  static {
    // Runs once, when the class is first used, so any call below first loads the library; if
    // loading fails, class initialization fails with an UnsatisfiedLinkError.
    System.loadLibrary("native");
  }

  /**
   * Set by FrameQueue.addB while preProcess runs, under the lock of this class, which other callers
   * of addB wait for.
   */
  public static volatile boolean processing = false;

  public static native byte[] processFrame(int id, byte[] data, int len, long handle);

  /**
   * check processFrame on correct input
   */
  public static byte[] processFrame(byte[] data, long handle) {
    // Stays null for a null array or one shorter than 4 bytes, and no native call is made then.
    byte[] out = null;

    if (data != null && data.length >= 4) {
      // Byte 1 of the frame is passed as the id and is sign-extended, so a byte 0x90 arrives as
      // -112.
      out = processFrame(data[1], data, data.length, handle);
    }
    return out;
  }

  public static native int getRelayID(long connectionHandle);

  public static native int setRelayID(int id, long connectionHandle);

  public static native byte[] startKeyExchange(String ppass, String password, long connectionHandle);

  public static native byte[] handle(byte[] p, int len, long connectionHandle);

  private static native int proxyState(long connectionHandle);

  /**
   * The returned handle is what the handle, relay and proxy-state calls take.
   */
  public static native long createProxy();

  public static boolean proxyStateGood(long handle) {
    // Only exact values count: any state other than 3 or 4 makes both proxyStateGood and
    // proxyStateBad false.
    return proxyState(handle) == 3;
  }

  public static boolean proxyStateBad(long handle) {
    return proxyState(handle) == 4;
  }

  public static byte[] handle(byte[] p, long h) {
    // p must not be null, because its length is read here; the whole array is passed.
    return handle(p, p.length, h);
  }

  ///// old calls

  public static native long oldInit(int id);

  public static native void oldDoHandshaking(byte[] p, int len, long connectionHandle);

  public static native byte[] oldProcessFrame(int id, byte[] data, int len, long connectionHandle);

  public static native int oldIsConnected(long connectionHandle);

  public static native int oldGetRelayID(long connectionHandle);

  public static native int oldSetRelayID(int id, long connectionHandle);

  public static native byte[] oldJniLogin(long connectionHandle);

  public static native byte[] oldStartHandshake(long connectionHandle);

  public static native byte[] oldHandle(byte[] p, int len, long connectionHandle);

  public static void oldDoHandshaking(byte[] p, long h) {
    if (p != null)
      oldDoHandshaking(p, p.length, h);
  }

  public static byte[] oldHandle(byte[] p, long h) {
    // Gives null without handling p when oldIsConnected reports 0.
    return oldIsConnected(h) != 0 ? oldHandle(p, p.length, h) : null;
  }

  public static byte[] oldProcessFrame(byte[] data, long handle) {
    byte[] out = null;

    // Null is checked before the native connection check, so a null frame never reaches native
    // code.
    if (data != null && oldIsConnected(handle) != 0 && data.length >= 4) {
      out = oldProcessFrame(data[1], data, data.length, handle);
    }
    return out;
  }
}
