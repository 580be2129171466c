/*
 * Lists the field ids, policy and connection codes, object ids and command codes for user
 * management: users, groups, policies, logged-in sessions, AAA settings and preferences. Each
 * prefix group numbers its fields on its own. The USER_ group also holds a second run of numbers,
 * 15 to 23, that collides with earlier USER_ ids. A field is therefore known by its constant and
 * Nova id type, not by its number. There is no state; the class only supplies values.
 */
package com.garlevan.android.mikrotikhome.api.nova;

public class NovaUserman extends Nova {
    /**
     * Field ids for the AAA settings object, kept in their own nested class. EXCLUDE_GROUPS is an
     * array of u32 values, while DEFAULT_GROUP is a single one.
     */
    public static class aaa {
        public final static Nova.bool_id USE_RADIUS = new Nova.bool_id(1);
        public final static Nova.bool_id ACCOUNTING = new Nova.bool_id(2);
        public final static Nova.u32_id INTERIM_UPDATE = new Nova.u32_id(3);
        public final static Nova.u32_id DEFAULT_GROUP = new Nova.u32_id(4);
        public final static Nova.u32_array_id EXCLUDE_GROUPS = new Nova.u32_array_id(5);
    }
    public final static Nova.string_id USER_NAME = new Nova.string_id(1);
    public final static Nova.u32_id USER_GROUP = new Nova.u32_id(2);
    public final static Nova.string_id USER_PASSWORD = new Nova.string_id(3);
    /**
     * The OLD_ pair carries one be32 address and one be32 mask at 5 and 6. USER_PREFADDRS, at 16,
     * is a message array and is declared out of numeric order.
     */
    public final static Nova.be32_id OLD_USER_PREFADDR = new Nova.be32_id(5);
    public final static Nova.be32_id OLD_USER_PREFMASK = new Nova.be32_id(6);
    public final static Nova.message_array_id USER_PREFADDRS = new Nova.message_array_id(16);
    public final static Nova.u32_id USER_CONN_TYPE = new Nova.u32_id(7);
    public final static Nova.bool_id USER_KEEP_POLICY = new Nova.bool_id(8);
    public final static Nova.raw_id USER_CHALLENGE = new Nova.raw_id(9);
    public final static Nova.raw_id USER_RESPONSE = new Nova.raw_id(10);
    public final static Nova.u32_id USER_POLICY = new Nova.u32_id(11);
    public final static Nova.bool_id USER_AUTHONLY = new Nova.bool_id(12);
    public final static Nova.string_id USER_CALLERID = new Nova.string_id(13);
    public final static Nova.string_id USER_CRYPTEDPWD = new Nova.string_id(17);
    public final static Nova.u32_id USER_TYPE = new Nova.u32_id(18);
    public final static Nova.string_id USER_CONFIRM = new Nova.string_id(22);
    public final static Nova.addr6_id USER_ADDR6 = new Nova.addr6_id(23);
    public final static Nova.string_id USER_SKIN = new Nova.string_id(24);
    public final static Nova.raw_id USER_RXKEY = new Nova.raw_id(25);
    public final static Nova.raw_id USER_TXKEY = new Nova.raw_id(26);
    public final static Nova.string_id USER_OLDPASSWORD = new Nova.string_id(27);
    public final static Nova.bool_id USER_HASPWD = new Nova.bool_id(28);
    public final static Nova.string_id NEW_USER_PASSWORD = new Nova.string_id(29);
    public final static Nova.string_id NEW_USER_CONFIRM = new Nova.string_id(30);
    public final static Nova.u32_id USER_LAST_LOGIN = new Nova.u32_id(31);
    /**
     * PREFADDR_ ids restart at 1 and pair a be32 address and mask with an addr6 address and a u32
     * length.
     */
    public final static Nova.be32_id PREFADDR_ADDR4 = new Nova.be32_id(1);
    public final static Nova.be32_id PREFADDR_MASK4 = new Nova.be32_id(2);
    public final static Nova.addr6_id PREFADDR_ADDR6 = new Nova.addr6_id(3);
    public final static Nova.u32_id PREFADDR_LEN6 = new Nova.u32_id(4);
    /**
     * From here, USER_ numbers overlap earlier ones. USER_LICENSE_LEVEL 16 matches USER_PREFADDRS,
     * USER_ARCH 17 matches USER_CRYPTEDPWD, USER_BOARD 18 matches USER_TYPE, WINBOX_REQVER 22
     * matches USER_CONFIRM, and USER_BOARDFAMILY 23 matches USER_ADDR6. Three of these pairs
     * differ in Nova id type, while the 17 and 22 pairs are both string ids.
     */
    public final static Nova.u32_id USER_LICENSE_GROUPS = new Nova.u32_id(15);
    public final static Nova.u32_id USER_LICENSE_LEVEL = new Nova.u32_id(16);
    public final static Nova.string_id USER_ARCH = new Nova.string_id(17);
    public final static Nova.string_id USER_BOARD = new Nova.string_id(18);
    public final static Nova.bool_id USER_DEFCONF = new Nova.bool_id(19);
    public final static Nova.string_id USER_CHILDBOARD = new Nova.string_id(20);
    public final static Nova.string_id USER_BOARDNAME = new Nova.string_id(21);
    public final static Nova.string_id WINBOX_REQVER = new Nova.string_id(22);
    public final static Nova.string_id USER_BOARDFAMILY = new Nova.string_id(23);
    public final static Nova.string_id GROUP_NAME = new Nova.string_id(1);
    public final static Nova.u32_id GROUP_ALLOW = new Nova.u32_id(2);
    public final static Nova.u32_id GROUP_DENY = new Nova.u32_id(3);
    public final static Nova.bool_id GROUP_SYSTEM = new Nova.bool_id(4);
    public final static Nova.u32_id GROUP_SKIN = new Nova.u32_id(5);
    public final static Nova.string_id POLICY_NAME = new Nova.string_id(1);
    public final static Nova.string_id POLICY_ALIAS = new Nova.string_id(2);
    public final static Nova.u32_id POLICY_TYPE = new Nova.u32_id(3);
    /**
     * LOGGEDIN_ ids run 1 to 11 and mix address kinds: a be32 address, an addr6 address, a raw
     * MACADDR value and a raw ROMON_ADDR value.
     */
    public final static Nova.u32_id LOGGEDIN_WHEN = new Nova.u32_id(1);
    public final static Nova.string_id LOGGEDIN_NAME = new Nova.string_id(2);
    public final static Nova.be32_id LOGGEDIN_ADDRESS = new Nova.be32_id(3);
    public final static Nova.u32_id LOGGEDIN_CONN = new Nova.u32_id(4);
    public final static Nova.bool_id LOGGEDIN_RADIUS = new Nova.bool_id(5);
    public final static Nova.u32_id LOGGEDIN_TYPE = new Nova.u32_id(6);
    public final static Nova.addr6_id LOGGEDIN_ADDRESS6 = new Nova.addr6_id(7);
    public final static Nova.u32_id LOGGEDIN_GROUP = new Nova.u32_id(8);
    public final static Nova.raw_id LOGGEDIN_MACADDR = new Nova.raw_id(9);
    public final static Nova.bool_id LOGGEDIN_ROMON = new Nova.bool_id(10);
    public final static Nova.raw_id LOGGEDIN_ROMON_ADDR = new Nova.raw_id(11);
    public final static Nova.raw_array_id PREFS = new Nova.raw_array_id(1);
    public final static Nova.string_id MANUAL_URL = new Nova.string_id(2);
    /**
     * POL_ codes are 0 and 1. CONN_ codes run without gaps from CONN_UNKNOWN 0 to CONN_ROMON 10.
     */
    public final static int POL_CONFIG = 0;
    public final static int POL_CONNECT = 1;
    public final static int CONN_UNKNOWN = 0;
    public final static int CONN_WINBOX = 1;
    public final static int CONN_LOCAL = 2;
    public final static int CONN_TELNET = 3;
    public final static int CONN_FTP = 4;
    public final static int CONN_WEB = 5;
    public final static int CONN_SSH = 6;
    public final static int CONN_MACTELNET = 7;
    public final static int CONN_BTEST = 8;
    public final static int CONN_API = 9;
    public static final int CONN_ROMON = 10;
    /**
     * Object ids run 1 to 8 without gaps. Command codes are 1 to 5 and 7, and no constant takes 6.
     */
    public final static int ID_USER = 1;
    public final static int ID_GROUP = 2;
    public final static int ID_POLICY = 3;
    public final static int ID_LOGGEDIN = 4;
    public final static int ID_AAA = 5;
    public final static int ID_PREFS = 6;
    public final static int ID_WEBPREFS = 7;
    public final static int ID_SKINS = 8;
    public final static int CMD_LOGIN = 1;
    public final static int CMD_LOGOUT = 2;
    public final static int CMD_CHPWD = 3;
    public final static int CMD_GENCHAL = 4;
    public final static int CMD_GENRESP = 5;
    public final static int CMD_GETINFO = 7;
}
