package com.garlevan.android.mikrotikhome.api;

public class ErrorCodes {
  static public int CONNECTION_HANDSHAKE_FAILED = 1;

  /**
   * Maps native error codes to short messages. Several codes share a message, and any unlisted
   * code reads "action failed".
   */
  public static String decode(int code) {
    switch (code) {
      case 16646146:
      case 16646147:
        return "feature is not implemented";
      case 16646148:
      case 16646155:
        return "object doesn't exist";
      case 16646151:
        return "object already exists";
      case 16646153:
        return "not permitted";
      case 16646156:
        return "busy";
      case 16646157:
        return "timeout";
      default:
        break;
    }
    return "action failed";
  }
}
