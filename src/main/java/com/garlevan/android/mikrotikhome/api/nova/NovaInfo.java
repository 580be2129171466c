/*
 * Holds typed tags with consecutive field numbers from 0x03E8 to 0x03FD (1000 to 1021), each built
 * on the Nova subclass for its value type, so getValue yields the full tag.
 */
package com.garlevan.android.mikrotikhome.api.nova;

/**
 * Only static constants; the class keeps no state and has no behaviour of its own.
 */
public class NovaInfo {

      /**
       * HOST.getValue() is 0x20000000 | 0x03E8 = 0x200003E8; each constant below steps the number
       * by one and applies its own type bits.
       */
      public final static Nova.string_id HOST = new Nova.string_id(0x03E8);
      public final static Nova.bool_id SECURE = new Nova.bool_id(0x03E9);
      public final static Nova.string_id SESSION = new Nova.string_id(0x03EA);
      public final static Nova.message_id CONN = new Nova.message_id(0x03EB);
      public final static Nova.raw_id INDEX = new Nova.raw_id(0x03EC);
      public final static Nova.bool_id RECONNECT = new Nova.bool_id(0x03ED);
      public final static Nova.string_array_id JGMS = new Nova.string_array_id(0x03EE);
      public final static Nova.string_id FILE = new Nova.string_id(0x03EF);
      public final static Nova.string_id MASTERKEY = new Nova.string_id(0x03F0);
      public final static Nova.u32_id POS_X = new Nova.u32_id(0x03F1);
      public final static Nova.u32_id POS_Y = new Nova.u32_id(0x03F2);
      public final static Nova.bool_id DONT_SAVE_SESSION = new Nova.bool_id(0x03F3);
      public final static Nova.string_id SESSION_NAME = new Nova.string_id(0x03F4);
      public final static Nova.bool_id OPEN_IN_NEW_WINDOW = new Nova.bool_id(0x03F5);
      public final static Nova.message_id ROMON = new Nova.message_id(0x03F6);
      public final static Nova.bool_id KEEP_PASSWORD = new Nova.bool_id(0x03F7);
      public final static Nova.string_id NOTE = new Nova.string_id(0x03F8);
      public final static Nova.string_id GROUP = new Nova.string_id(0x03F9);
      public final static Nova.message_id PROXY = new Nova.message_id(0x03FA);
      public final static Nova.bool_id RESTART = new Nova.bool_id(0x03FB);
      public final static Nova.bool_id OLD_PROXY = new Nova.bool_id(0x03FC);
      /**
       * The annotation only silences the unused-symbol warning; the constant still holds the last
       * number, 0x03FD.
       */
      @SuppressWarnings("unused")
      public final static Nova.bool_id LOAD_JGMS = new Nova.bool_id(0x03FD);

}
