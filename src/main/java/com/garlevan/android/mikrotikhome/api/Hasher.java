/*
 * Computes MD5 digests as lowercase hex strings and turns hex strings back into characters.
 */
package com.garlevan.android.mikrotikhome.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {
  /**
   * Algoritma przydzielenia numeru sumy kontrolnej według standardu MD5
   *
   * @return Zwraca numer sumy kontrolnej
   */
  public static String hashMD5(String input) {
    MessageDigest md = null;

    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      System.out.println("Cannot find digest algorithm");
      // A missing MD5 provider ends the whole process instead of returning.
      System.exit(1);
    }
    // Each character keeps only its low 8 bits, so 'ą' (U+0105) is hashed as byte 0x05 and
    // collides with U+0005.
    byte data[] = new byte[input.length()];

    for (int i = 0; i < input.length(); i++) {
      data[i] = (byte) (0xFF & input.charAt(i));
    }

    md.reset();
    md.update(data);
    byte digest[] = md.digest();
    String hexString = "";
    StringBuffer sbuf = new StringBuffer();
    for (int i = 0; i < digest.length; i++) {
      int number = 0xFF & digest[i];
      hexString = Integer.toHexString(number);
      // Pads single-digit bytes, so 0x0a becomes "0a" and the result is always 32 characters.
      if (hexString.length() == 1)
        sbuf.append('0');
      sbuf.append(hexString);
    }

    return sbuf.toString();
  }

  /**
   * Hashes the bytes exactly as given, with no character conversion.
   */
  public static String hashMD5(byte[] encodee) {
    MessageDigest md = null;

    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      System.out.println("Cannot find digest algorithm");
      System.exit(1);
    }
    md.reset();
    md.update(encodee);
    byte digest[] = md.digest();
    String hexString = "";
    StringBuffer sbuf = new StringBuffer();
    for (int i = 0; i < digest.length; i++) {
      int number = 0xFF & digest[i];
      hexString = Integer.toHexString(number);
      if (hexString.length() == 1)
        sbuf.append('0');
      sbuf.append(hexString);
    }

    return sbuf.toString();
  }

  /**
   * Algorytm przetwarzania ciągu w postaci szesnastkowej na ciąg znakowy
   *
   * @param source Ciąg wejściowy w postaci szesnastkowej
   * @return Zwraca przetworzony ciąg
   */
  public static String hexStrToStr(String source) {
    String hexString = "";

    // Each pair of hex digits becomes one character, so "4142" gives "AB"; an odd-length input
    // makes the last substring call throw.
    for (int i = 0; i < source.length(); i += 2) {
      hexString += (char) Integer.parseInt(source.substring(i, i + 2), 16);
    }

    return hexString;
  }
}
