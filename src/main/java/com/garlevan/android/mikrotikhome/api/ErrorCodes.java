/*
 * Turns a Nova error code into a short English message for display.
 */
package com.garlevan.android.mikrotikhome.api;

import com.garlevan.android.mikrotikhome.api.nova.Nova;

public class ErrorCodes {
  static public int CONNECTION_HANDSHAKE_FAILED = 1;

  public static String decode(int code) {
    switch (code) {
      // Codes in the same case group share a message.
      case Nova.ERROR_BRKPATH:
      case Nova.ERROR_NOTIMP:
        return "feature is not implemented";
      case Nova.ERROR_UNKNOWNID:
      case Nova.ERROR_UNKNOWNNEXTID:
        return "object doesn't exist";
      case Nova.ERROR_EXISTS:
        return "object already exists";
      case Nova.ERROR_NOTALLOWED:
        return "not permitted";
      case Nova.ERROR_BUSY:
        return "busy";
      case Nova.ERROR_TIMEOUT:
        return "timeout";
      default:
        break;
    }
    // Any code not listed, including CONNECTION_HANDSHAKE_FAILED unless it equals a listed code,
    // falls through to this generic text.
    return "action failed";
  }
}
