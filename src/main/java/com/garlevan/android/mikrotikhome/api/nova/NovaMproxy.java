/*
 * Holds the field ids, command codes, session kinds and object ids for proxy messages. There is no
 * state or behavior: callers only combine these values with Nova's typed id classes. Each id pairs
 * a field number with the value type that its Nova class names.
 */
package com.garlevan.android.mikrotikhome.api.nova;

public class NovaMproxy {
    public final static int TCP_PROXY_PORT = 8291;
    public final static Nova.u32_id TYPE = new Nova.u32_id(1);
    public final static Nova.be32_id ADDRESS = new Nova.be32_id(2);
    public final static Nova.u32_id PORT = new Nova.u32_id(3);
    public final static Nova.raw_id MACADDR = new Nova.raw_id(4);
    public final static Nova.addr6_id ADDRESS6 = new Nova.addr6_id(5);
    public final static Nova.bool_id SECURE = new Nova.bool_id(6);
    public final static Nova.string_id USERNAME = new Nova.string_id(7);
    public final static Nova.string_id PASSWORD = new Nova.string_id(8);
    /**
     * Field numbers restart here: MAC_IFACEID, NAME, SIZE, CHUNK and LAST_CHUNK reuse 1 to 4,
     * which TYPE through MACADDR already hold, so the number alone does not tell these ids apart.
     */
    public final static Nova.u32_id MAC_IFACEID = new Nova.u32_id(1);
    public final static Nova.string_id NAME = new Nova.string_id(1);
    public final static Nova.u32_id SIZE = new Nova.u32_id(2);
    public final static Nova.raw_id CHUNK = new Nova.raw_id(3);
    public final static Nova.bool_id LAST_CHUNK = new Nova.bool_id(4);
    public final static int CMD_OPEN_WRITE = 1;
    public final static int CMD_WRITE = 2;
    public final static int CMD_OPEN_READ = 3;
    public final static int CMD_READ = 4;
    public final static int CMD_CANCEL = 5;
    public final static int CMD_CREATE_DIR = 6;
    public final static int CMD_OPEN_WEB = 7;
    /**
     * Command codes fall into three ranges: 1 to 7, then 1001 and 1002, then 2001.
     */
    public final static int CMD_ROMON_CONNECT = 2001;
    public final static int CMD_INITIATE_SESSION = 1001;
    public final static int CMD_TERMINATE_SESSION = 1002;
    public final static int SESSION_TCP = 0;
    public final static int SESSION_MAC = 1;
    public final static int SESSION_SERIAL = 2;
    public final static int ID_IFACES = 1;
    public final static int ID_TRANSFER = 2;
}
