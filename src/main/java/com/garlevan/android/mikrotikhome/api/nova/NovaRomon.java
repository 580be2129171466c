/*
 * Declares field ids, command codes and object ids, grouped by prefix: IFACECFG, CFG, DISCOVER,
 * TESTSEND, PING, PORT and STREAM. Each group numbers its own fields from 1, so equal numbers
 * recur across groups. Only the constant, with its Nova id type, picks the field. The class holds
 * constants only, with no state and no call order.
 */
package com.garlevan.android.mikrotikhome.api.nova;

public class NovaRomon {
    public final static Nova.u32_id IFACECFG_IFACE = new Nova.u32_id(1);
    public final static Nova.bool_id IFACECFG_FORBID = new Nova.bool_id(2);
    public final static Nova.u32_id IFACECFG_COST = new Nova.u32_id(3);
    public final static Nova.string_array_id IFACECFG_SECRETS = new Nova.string_array_id(4);
    public final static Nova.bool_id CFG_ENABLED = new Nova.bool_id(1);
    public final static Nova.raw_id CFG_ID = new Nova.raw_id(2);
    public final static Nova.string_array_id CFG_SECRETS = new Nova.string_array_id(3);
    /**
     * CFG_CURRENTID is numbered 101, far from the other CFG fields at 1 to 3.
     */
    public final static Nova.raw_id CFG_CURRENTID = new Nova.raw_id(101);
    public final static Nova.raw_id DISCOVER_ID = new Nova.raw_id(1);
    public final static Nova.u32_id DISCOVER_COST = new Nova.u32_id(2);
    public final static Nova.u32_id DISCOVER_HOPS = new Nova.u32_id(3);
    public final static Nova.u32_id DISCOVER_L2MTU = new Nova.u32_id(4);
    /**
     * DISCOVER_PATH is an array of raw values, unlike the single raw DISCOVER_ID.
     */
    public final static Nova.raw_array_id DISCOVER_PATH = new Nova.raw_array_id(5);
    public final static Nova.string_id DISCOVER_IDENTITY = new Nova.string_id(6);
    public final static Nova.string_id DISCOVER_VERSION = new Nova.string_id(7);
    public final static Nova.bool_id DISCOVER_ACTIVE = new Nova.bool_id(8);
    public final static Nova.string_id DISCOVER_BOARDNAME = new Nova.string_id(9);
    public final static Nova.raw_id TESTSEND_ID = new Nova.raw_id(1);
    public final static Nova.raw_id PING_DST = new Nova.raw_id(1);
    public final static Nova.u32_id PING_SIZE = new Nova.u32_id(2);
    public final static Nova.u32_id PING_COUNT = new Nova.u32_id(3);
    public final static Nova.u32_id PING_INTERVAL = new Nova.u32_id(4);
    /**
     * PING fields split into two bands: 1 to 4 (PING_DST to PING_INTERVAL), and 100 to 109 for the
     * rest. A new PING field must not reuse a number already taken in either band.
     */
    public final static Nova.u32_id PING_RTT = new Nova.u32_id(100);
    public final static Nova.string_id PING_STATUS = new Nova.string_id(101);
    public final static Nova.u32_id PING_MIN_RTT = new Nova.u32_id(102);
    public final static Nova.u32_id PING_MAX_RTT = new Nova.u32_id(103);
    public final static Nova.u32_id PING_AVG_RTT = new Nova.u32_id(104);
    public final static Nova.u32_id PING_SENT = new Nova.u32_id(105);
    public final static Nova.u32_id PING_RECVD = new Nova.u32_id(106);
    public final static Nova.u32_id PING_LOSS = new Nova.u32_id(107);
    public final static Nova.string_id PING_STATUSMSG = new Nova.string_id(108);
    public final static Nova.u32_id PING_SEQ = new Nova.u32_id(109);
    public final static Nova.u32_id PORT_NUM = new Nova.u32_id(1);
    public final static Nova.raw_id PORT_ID = new Nova.raw_id(2);
    public final static Nova.u32_id PORT_DSTPORT = new Nova.u32_id(3);
    public final static Nova.raw_id PORT_DSTID = new Nova.raw_id(4);
    public final static Nova.bool_id PORT_PERMANENT = new Nova.bool_id(5);
    public final static Nova.bool_id PORT_FORCEOPEN = new Nova.bool_id(6);
    public final static Nova.u32_id STREAM_PORT = new Nova.u32_id(1);
    public final static Nova.raw_id STREAM_DST = new Nova.raw_id(2);
    public final static Nova.u32_id STREAM_DSTPORT = new Nova.u32_id(3);
    /**
     * The command codes used are 0 and 4 to 9, and no constant takes 1 to 3. CMD_TESTSEND (4) is
     * declared last but falls between CMD_STREAMCONNECT and CMD_PORTOPEN by value.
     */
    public final static int CMD_STREAMCONNECT = 0;
    public final static int CMD_PORTOPEN = 5;
    public final static int CMD_PORTCLOSE = 6;
    public final static int CMD_STARTPING = 7;
    public final static int CMD_STOPPING = 8;
    public final static int CMD_HASROMON = 9;
    public final static int CMD_TESTSEND = 4;
    /**
     * Object ids run 1 to 4 and are named after the IFACECFG, CFG, STREAM and DISCOVER groups.
     */
    public final static int ID_IFACECFG = 1;
    public final static int ID_CFG = 2;
    public final static int ID_STREAM = 3;
    public final static int ID_DISCOVER = 4;
}
