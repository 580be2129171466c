/*
 * Defines the typed tag scheme for the fields of Nova messages, together with constant tables of
 * commands, error codes, policies, filters, namespaces and handler ids. A tag is a 32-bit int. Its
 * top five bits (MASK_FTYPE) give the value type, and bit 31 marks an array of the matching scalar
 * type; the low 24 bits hold the namespace and field number. Each nested *_id subclass fixes those
 * type bits through value_mask, and getValue ORs them onto the stored number to form the full tag.
 * getNova goes the other way and turns a raw tag back into the subclass for its type, while
 * equals, toString and the is* checks all work from value_mask or getValue.
 */
package com.garlevan.android.mikrotikhome.api.nova;

import java.io.Serializable;

public class Nova implements Serializable {

   public static final int ERROR_OK = 0;

   /**
    * Marker kept in the raw value field of the empty tag; isEmpty and isTemp compare value against
    * it directly, not the result of getValue.
    */
   public static final int BADID = -1;

   /*  Commands and other "system" codes  */
   public static final int CMD_GETPOLICIES = 0x00FE0001;
   /**
    * Command codes live in the 0x00FE namespace (same prefix as NS_STD) and number upward from 1
    * in the low half.
    */
   public static final int CMD_GETOBJ = 0x00FE0002;
   public static final int CMD_SETOBJ = 0x00FE0003;
   public static final int CMD_GETALL = 0x00FE0004;
   public static final int CMD_ADDOBJ = 0x00FE0005;
   public static final int CMD_REMOVEOBJ = 0x00FE0006;
   public static final int CMD_MOVEOBJ = 0x00FE0007;
   public static final int CMD_SETFORM = 0x00FE0008;
   public static final int CMD_NOTIFY = 0x00FE000B;
   public static final int CMD_SHUTDOWN = 0x00FE000C;
   public static final int CMD_GET = 0x00FE000D;
   public static final int CMD_SET = 0x00FE000E;
   public static final int CMD_START = 0x00FE000F;
   public static final int CMD_POLL = 0x00FE0010;
   public static final int CMD_CANCEL = 0x00FE0011;
   public static final int CMD_SUBSCRIBE = 0x00FE0012;
   public static final int CMD_UNSUBSCRIBE = 0x00FE0013;
   public static final int CMD_DISCONNECTED = 0x00FE0014;
   public static final int CMD_GETCOUNT = 0x00FE0015;
   public static final int CMD_RESET = 0x00FE0016;

   /**
    * Error codes reuse the command numbers, for example CMD_GETPOLICIES and ERROR_UNKNOWN are both
    * 0x00FE0001, so a bare int does not show which table it belongs to.
    */
   public static final int ERROR_UNKNOWN = 0x00FE0001;
   public static final int ERROR_NOTIMP = 0x00FE0003;
   public static final int ERROR_BRKPATH = 0x00FE0002;
   public static final int ERROR_UNKNOWNID = 0x00FE0004;
   public static final int ERROR_UNKNOWNNEXTID = 0x00FE000B;
   public static final int ERROR_MISSING = 0x00FE0005;
   public static final int ERROR_EXISTS = 0x00FE0007;
   public static final int ERROR_FAILED = 0x00FE0006;
   public static final int ERROR_FATAL = 0x00FE0008;
   public static final int ERROR_NOTALLOWED = 0x00FE0009;
   public static final int ERROR_TOOBIG = 0x00FE000A;
   public static final int ERROR_BUSY = 0x00FE000C;
   public static final int ERROR_TIMEOUT = 0x00FE000D;
   public static final int ERROR_TOOMUCH = 0x00FE000E;

   public static final int TYPE_REQUEST = 1;
   public static final int TYPE_REPLY = 2;

   public static final int STATUS_OK = 1;
   public static final int STATUS_ERROR = 2;

   public static final int CTRL_TERM = 1;
   public static final int CTRL_TERMOK = 2;
   public static final int CTRL_TERMFAILED = 3;
   public static final int CTRL_TERMREQ = 4;
   public static final int CTRL_READY = 5;
   public static final int CTRL_RUNNING = 6;
   public static final int CTRL_SETUP = 7;
   public static final int CTRL_READY_CONF = 8;

   /**
    * Policy values are single-bit flags meant to be ORed into one mask; POLICY_FULL sets all 32
    * bits and so includes POLICY_INTERNAL as well.
    */
   public static final int POLICY_NONE = 0x00000000;
   public static final int POLICY_CONSOLE = 0x00000002;
   public static final int POLICY_FTP = 0x00000010;

   public static final int POLICY_POLADMIN = 0x00000100;
   public static final int POLICY_READ = 0x00000040;
   public static final int POLICY_REBOOT = 0x00000020;
   public static final int POLICY_SSH = 0x00000008;
   public static final int POLICY_TELNET = 0x00000004;
   public static final int POLICY_WRITE = 0x00000080;
   public static final int POLICY_PWD = 0x00000800;
   public static final int POLICY_API = 0x00008000;

   public static final int POLICY_EXEC = 0x00000200;
   public static final int POLICY_WEB = 0x00001000;
   public static final int POLICY_WINBOX = 0x00000400;
   public static final int POLICY_SNIFF = 0x00002000;
   public static final int POLICY_SENSITIVE = 0x00004000;

   public static final int POLICY_FULL = 0xffffffff;
   public static final int POLICY_INTERNAL = 0x80000000;

   /*  Special filter id  */
   public static final int FILTER_DATA = 0x00000004;
   public static final int FILTER_NAME = 0x00000001;
   public static final int FILTER_STATS = 0x00000002;
   /**
    * FILTER_DEFAULT is FILTER_NAME | FILTER_DATA: 0x1 | 0x4 = 0x5.
    */
   public static final int FILTER_DEFAULT = 0x00000005;

   public static final int FILTER_EXT_STATS = 0x00000008;
   public static final int FILTER_STATUS = 0x00000010;
   public static final int FILTER_DEFCFG = 0x20000000;

   public static final int FILTER_EXPORT = 0x40000000;
   public static final int FILTER_1 = 0x00010000;
   public static final int FILTER_STORE = 0x80000000;

   /**
    * Namespace codes occupy bits 16 to 23 (MASK_NS); NS_STD 0x00FE0000 is the prefix of the STD_*
    * tags below, and NS_SYS 0x00FF0000 is the prefix of the SYS_* tags.
    */
   public static final int NS_GLOBAL = 0x00000000;
   public static final int NS_NET = 0x00010000;
   public static final int NS_SYS = 0x00FF0000;
   public static final int NS_LOCAL = 0x00FD0000;
   public static final int NS_STD = 0x00FE0000;

   public static final int NS_SYSTEM = 0x00060000;
   public static final int NS_NOTIFY = 0x00040000;
   public static final int NS_WWW = 0x00050000;
   public static final int NS_SERMGR = 0x00030000;
   public static final int NS_CERM = 0x00120000;
   public static final int NS_LOG = 0x00090000;
   public static final int NS_RADIUS = 0x000C0000;
   public static final int NS_MEPTY = 0x000A0000;
   public static final int NS_BRIDGE = 0x000E0000;
   public static final int NS_MODULER = 0x00020000;
   public static final int NS_UNDO = 0x00080000;
   public static final int NS_PPPMAN = 0x000B0000;
   public static final int NS_DISKD = 0x000F0000;
   public static final int NS_ROUTE = 0x002C0000;
   public static final int NS_CONSOLE = 0x00110000;
   public static final int NS_HOTPLUG = 0x000D0000;
   public static final int NS_PING = 0x00070000;
   public static final int NS_DUDE = 0x00100000;

   /**
    * These flags sit in bits 24 and 25, inside MASK_SYSTEM; getNova masks the raw tag with
    * 0x00FFFFFF, so it drops them from the rebuilt tag.
    */
   public static final int FS_SHORT = 0x01000000;
   public static final int FS_VOLATILE = 0x02000000;

   //* ID
   public static final int ID_ALIGN = 0x0000005B;
   /**
    * Handler ids fit in the low 16 bits, except ID_BROADCAST, ID_MULTICAST and ID_LOOPBACK, which
    * also carry the 0x00FF namespace byte.
    */
   public static final int ID_ART = 0x00000066;
   public static final int ID_ARPD = 0x00000056;
   public static final int ID_ATHEROS = 0x00000057;
   public static final int ID_AU = 0x00000042;
   public static final int ID_BACKUP = 0x00000043;
   public static final int ID_BFD = 0x00000073;
   public static final int ID_BRIDGE = 0x00000010;
   public static final int ID_BROADCAST = 0x00FF0001;
   public static final int ID_BTEST = 0x0000001D;

   public static final int ID_CALEA = 0x0000006B;
   public static final int ID_CERM = 0x00000013;
   public static final int ID_CERM_WORKER = 0x0000004B;
   public static final int ID_CLOUD = 0x0000007B;
   public static final int ID_CLOUDPINGD = 0x00000085;
   public static final int ID_CLOUD_BACKUP = 0x0000007E;
   public static final int ID_COMMAND = 0x00000030;
   public static final int ID_CPUTEST = 0x00000024;

   public static final int ID_DDNS = 0x0000004E;
   public static final int ID_DETNET = 0x00000084;
   public static final int ID_DHCP = 0x00000017;
   public static final int ID_DHCPCLIENT = 0x0000002B;
   public static final int ID_DISKD = 0x0000004F;
   public static final int ID_DOT1X = 0x00000082;
   public static final int ID_DUDE = 0x00000067;
   public static final int ID_DUDEW = 0x00000068;

   public static final int ID_EMAIL = 0x00000028;
   public static final int ID_EOIP = 0x00000038;
   public static final int ID_FILEMAN = 0x00000048;
   public static final int ID_FIS_BACKUP = 0x00000075;
   public static final int ID_FORMIN = 0x0000003B;
   public static final int ID_FPING = 0x00000026;

   public static final int ID_GPS = 0x0000003A;
   public static final int ID_GRAPH = 0x00000063;
   public static final int ID_GRAPHING = 0x00000019;
   public static final int ID_HOTSPOT = 0x0000003F;
   public static final int ID_IGMPPROXY = 0x00000050;
   public static final int ID_IPPOOL = 0x00000054;
   public static final int ID_IPPOOL6 = 0x0000001E;
   public static final int ID_ISCSI = 0x00000051;
   public static final int ID_ISDNCHANNEL = 0x00000035;
   public static final int ID_KEYMAN = 0x00000041;
   public static final int ID_KIDCONTROL = 0x00000086;
   public static final int ID_KVM = 0x00000070;
   public static final int ID_LCDPANEL = 0x00000027;
   public static final int ID_LCDTOUCH = 0x0000007C;
   public static final int ID_LED = 0x00000076;
   public static final int ID_LICUPGR = 0x00000037;
   public static final int ID_LOADER = 0x00000001;
   public static final int ID_LOCALSERVER = 0x00000071;
   public static final int ID_LOG = 0x00000003;
   public static final int ID_LOOPBACK = 0x00FF0003;
   public static final int ID_MACPING = 0x00000012;
   public static final int ID_MACTELNET = 0x0000000F;
   public static final int ID_MANAGER = 0x00000064;
   public static final int ID_MEMTEST = 0x0000005F;
   public static final int ID_MEPTY = 0x0000004C;
   public static final int ID_MESH = 0x00000087;
   public static final int ID_MOBIT = 0x00000029;
   public static final int ID_MODPROBE = 0x00000080;
   public static final int ID_MODULER = 0x00000006;
   public static final int ID_MPROXY = 0x00000002;
   public static final int ID_MSGFW = 0x0000005E;
   public static final int ID_MTGET = 0x00000004;
   public static final int ID_MULTICAST = 0x00FF0002;

   public static final int ID_NET = 0x00000014;
   public static final int ID_NETWATCH = 0x00000033;
   public static final int ID_NOTIFIER = 0x0000000B;
   public static final int ID_NTP = 0x0000002F;
   public static final int ID_NWIRELESS = 0x00000069;

   public static final int ID_OFCLIENT = 0x0000007D;
   public static final int ID_OPERATOR = 0x00000074;

   public static final int ID_PAKDOWN = 0x0000004A;
   public static final int ID_PARTD = 0x0000005C;
   public static final int ID_PHONE = 0x00000023;
   public static final int ID_PING = 0x00000016;
   public static final int ID_PORTMAN = 0x00000034;
   public static final int ID_PPP = 0x0000001B;
   public static final int ID_PPP_WORKER = 0x00000059;
   public static final int ID_PRISM = 0x00000049;
   public static final int ID_PROFILER = 0x00000031;
   public static final int ID_PSPEED = 0x0000004D;

   public static final int ID_QUICKSET = 0x00000078;
   public static final int ID_RACOON = 0x00000055;

   public static final int ID_RADIUS = 0x00000005;
   public static final int ID_RADVD = 0x0000001F;
   public static final int ID_RBADMIN = 0x0000003C;
   public static final int ID_RBBIOS = 0x0000003D;
   public static final int ID_RBINST = 0x0000005A;
   public static final int ID_RESOLVER = 0x0000000E;
   public static final int ID_RLANUTIL = 0x00000020;
   public static final int ID_ROMON = 0x0000007F;
   public static final int ID_ROUTE = 0x0000002C;

   public static final int ID_SCAN = 0x00000039;
   public static final int ID_SCANNER = 0x00000065;
   public static final int ID_SCHEDULER = 0x00000045;
   public static final int ID_SERCON = 0x0000003E;
   public static final int ID_SERMGR = 0x00000044;
   public static final int ID_SERTCP = 0x00000053;
   public static final int ID_SIGWATCH = 0x00000007;
   public static final int ID_SIM = 0x00000072;
   public static final int ID_SMB = 0x0000007A;
   public static final int ID_SNIFFER = 0x0000002D;
   public static final int ID_SNMP = 0x00000022;
   public static final int ID_SOCKS = 0x0000002A;
   public static final int ID_SSH = 0x00000008;
   public static final int ID_SSLD = 0x0000000C;
   public static final int ID_SSTEST = 0x0000006F;
   public static final int ID_SUPERSTORE = 0x0000006E;
   public static final int ID_SYSTEM = 0x00000018;

   public static final int ID_TFTP = 0x00000040;
   public static final int ID_TORRENT = 0x00000025;
   public static final int ID_TR069 = 0x00000083;
   public static final int ID_TRACEROUTE = 0x0000001A;
   public static final int ID_TRAFFIC_GEN = 0x00000077;
   public static final int ID_TRAFFLOW = 0x00000061;
   public static final int ID_TRAFLOG = 0x0000002E;
   public static final int ID_TRAFWWW = 0x00000032;

   public static final int ID_UNDO = 0x00000011;
   public static final int ID_UNICL = 0x00000009;
   public static final int ID_UPNP = 0x0000001C;
   public static final int ID_UPS = 0x00000036;
   public static final int ID_USBIP = 0x00000079;
   public static final int ID_USER = 0x0000000D;

   public static final int ID_VM = 0x0000006D;
   public static final int ID_VRRP = 0x0000005D;
   public static final int ID_WATCHDOG = 0x00000081;
   public static final int ID_WEBCFG = 0x00000062;
   public static final int ID_WEBPROXY = 0x00000021;
   public static final int ID_WIRELESS = 0x00000058;
   public static final int ID_WOL = 0x00000052;
   public static final int ID_WPROXY = 0x00000060;
   public static final int ID_WW2 = 0x0000008A;
   public static final int ID_WWW = 0x00000046;

   public static final int ID_xxx8 = 0x00000015;
   public static final int ID_used = 0x0000000A;

   /**
    * Tag layout: MASK_FID is the field number (bits 0 to 15), MASK_NS the namespace (16 to 23),
    * MASK_SYSTEM bits 24 to 26, and MASK_FTYPE the type (27 to 31); ORed together the four masks
    * give 0xFFFFFFFF with no overlap.
    */
   public static final int MASK_FID = 0x0000FFFF;
   public static final int MASK_FTYPE = 0xF8000000;
   public static final int MASK_NS = 0x00FF0000;
   public static final int MASK_SYSTEM = 0x07000000;

   public static Nova UNION_0 = new Nova(0xB80D0120);
   public static Nova UNION_1 = new Nova(0xB80D1120);

   /**
    * The subclass supplies the type bits, so SYS_TO.getValue() is 0x88000000 | 0x00FF0001 =
    * 0x88FF0001.
    */
   public static u32_array_id SYS_TO = new Nova.u32_array_id(0x00FF0001);
   public static u32_array_id SYS_FROM = new Nova.u32_array_id(0x00FF0002);
   public static Nova.u32_id SYS_TYPE = new Nova.u32_id(0x00FF0003);
   public static Nova.u32_id SYS_STATUS = new Nova.u32_id(0x00FF0004);
   public static Nova.bool_id SYS_REPLYEXP = new Nova.bool_id(0x00FF0005);
   public static Nova.u32_id SYS_REQID = new Nova.u32_id(0x00FF0006);
   public static Nova.u32_id SYS_CMD = new Nova.u32_id(0x00FF0007);
   public static Nova.u32_id SYS_ERRNO = new Nova.u32_id(0x00FF0008);
   public static Nova.string_id SYS_ERRSTR = new Nova.string_id(0x00FF0009);
   public static Nova.string_id SYS_USER = new Nova.string_id(0x00FF000A);
   public static Nova.u32_id SYS_POLICY = new Nova.u32_id(0x00FF000B);
   public static Nova.u32_id SYS_CTRL = new Nova.u32_id(0x00FF000D);
   public static Nova.u32_id SYS_CTRL_ARG = new Nova.u32_id(0x00FF000F);
   public static Nova.u32_id SYS_USER_ID = new Nova.u32_id(0x00FF0010);
   public static Nova.addr6_id SYS_RADDR6 = new Nova.addr6_id(0x00FF0013);
   public static Nova.u32_array_id SYS_UNSET = new Nova.u32_array_id(0x00FF0014);
   public static Nova.u32_id SYS_NOTIFYCMD = new Nova.u32_id(0x00FF0011);
   public static Nova.u32_array_id SYS_ORIGINATOR = new Nova.u32_array_id(0x00FF0012);
   public static string_array_id SYS_TRACE = new string_array_id(0x00FF001C);

   /**
    * STD_ID.getValue() is 0x08FE0001, and getNova(0x08FE0001) builds a u32_id with number
    * 0x00FE0001 that equals it.
    */
   public static Nova.u32_id STD_ID = new Nova.u32_id(0x00FE0001);
   public static Nova.message_array_id STD_OBJS = new Nova.message_array_id(0x00FE0002);
   public static Nova.u32_id STD_GETALLID = new Nova.u32_id(0x00FE0003);
   public static Nova.u32_id STD_GETALLNO = new Nova.u32_id(0x00FE0004);
   public static Nova.u32_id STD_NEXTID = new Nova.u32_id(0x00FE0005);
   public static Nova.u32_id STD_UNDOID = new Nova.u32_id(0x00FE0006);
   public static bool_id STD_DYNAMIC = new Nova.bool_id(0x00FE0007);
   public static bool_id STD_INACTIVE = new Nova.bool_id(0x00FE0008);
   public static Nova.string_id STD_DESCR = new Nova.string_id(0x00FE0009);
   public static Nova.bool_id STD_DISABLED = new Nova.bool_id(0x00FE000A);
   public static Nova.bool_id STD_FINISHED = new Nova.bool_id(0x00FE000B);
   public static Nova.u32_id STD_FILTER = new Nova.u32_id(0x00FE000C);
   public static Nova.bool_id STD_PRESET = new Nova.bool_id(0x00FE000D);
   public static Nova.u32_id STD_PAGENO = new Nova.u32_id(0x00FE000E);
   public static Nova.message_id STD_PAGE = new Nova.message_id(0x00FE000F);

   public static Nova.string_id STD_NAME = new Nova.string_id(0x00FE0010);
   public static Nova.u32_id STD_INTERVAL = new Nova.u32_id(0x00FE0011);
   public static Nova.u32_id STD_VERSION = new Nova.u32_id(0x00FE0012);
   public static Nova.u32_id STD_DEAD = new Nova.u32_id(0x00FE0013);
   public static Nova.u32_id STD_COUNT = new Nova.u32_id(0x00FE0014);
   public static Nova.message_id STD_GETALL_COOKIE = new Nova.message_id(0x00FE0015);
   public static Nova.message_array_id STD_QUERY = new Nova.message_array_id(0x00FE0016);
   public static Nova.u32_id STD_QUERY_OP = new Nova.u32_id(0x00FE0017);
   public static Nova.u32_id STD_MAXOBJS = new Nova.u32_id(0x00FE0018);
   public static Nova.u32_id STD_OBJ_COUNT = new Nova.u32_id(0x00FE0019);
   public static Nova.u32_id STD_CLASS = new Nova.u32_id(0x00FE001A);
   public static Nova.message_id STD_SNMP_QUERY = new Nova.message_id(0x00FE001B);
   public static string_array_id STD_ABOUT = new string_array_id(0x00FE001C);
   public static Nova.message_id STD_DEFCFG = new Nova.message_id(0x00FE001D);

   /**
    * Control tags reuse small field numbers and stay apart only through their type bits:
    * CTRL_READY_MAGIC is 0x88000001 while CTRL_LICENSE_GROUP is 0x08000001.
    */
   public static u32_array_id CTRL_READY_MAGIC = new u32_array_id(0x0001);
   public static raw_id CTRL_RRESP_NSIG = new Nova.raw_id(0x0002);
   public static u32_id CTRL_LICENSE_GROUP = new u32_id(0x0001);
   public static u32_id CTRL_LICENSE_LEVEL = new u32_id(0x0002);
   public static u32_id CTRL_LICENSE_VERSION = new u32_id(0x0003);
   public static u64_id CTRL_LICENSE_HARDID = new u64_id(0x0007);
   public static message_id CTRL_DATA = new message_id(0x0004);
   public static message_id CTRL_MAGIC_DATA = new message_id(0x0005);
   public static u32_id CTRL_NAME = new u32_id(0x0006);

   /**
    * Single shared instance that getNova and emptyNova return in place of null, so callers get the
    * same object each time and test it with isEmpty. Its getValue is -1 | 0xF8FFFFFF = -1.
    */
   private static final Nova EMPTY_NOVA = new Nova(BADID);

   /**
    * Field number plus namespace, normally confined to the low 24 bits.
    */
   private int value;
   /**
    * Type bits ORed in by getValue; the is* checks compare this field for exact equality.
    */
   private int value_mask;


   /**
    * With value 0 and mask ~MASK_SYSTEM (0xF8FFFFFF), getValue returns 0xF8FFFFFF and isTemp is
    * true.
    */
   public Nova() {
      this.value = 0;
      this.value_mask = ~MASK_SYSTEM;
   }

   /**
    * Uses the same mask as the no-argument constructor, so new Nova(5).getValue() is 5 |
    * 0xF8FFFFFF = 0xF8FFFFFF, and none of the is* checks matches this mask.
    */
   public Nova(int value) {
      this.value_mask = ~MASK_SYSTEM;
      this.value = value;
   }

   /**
    * Subclasses pass their type code as the mask. Any bit of value above bit 26 would be merged
    * into the type bits that getValue and getType report.
    */
   public Nova(int value, int value_mask) {
      this.value = value;
      this.value_mask = value_mask;
   }

   /**
    * Splits a raw tag into its type (top five bits) and number (low 24 bits, which drops bits 24
    * to 26). For example, 0x29000003 has type 0x28000000 and yields message_id(3), with the
    * 0x01000000 bit discarded. A type code with no case returns EMPTY_NOVA.
    */
   public static Nova getNova(int intNovaTag) {

      int tag = intNovaTag & 0x00FFFFFF;

      switch (intNovaTag & MASK_FTYPE) {
         case 0x00000000:
            return new Nova.bool_id(tag);
         case 0x08000000:
            return new Nova.u32_id(tag);
         case 0x10000000:
            return new Nova.u64_id(tag);
         case 0x18000000:
            return new Nova.addr6_id(tag);
         case 0x20000000:
            return new Nova.string_id(tag);
         case 0x28000000:
            return new Nova.message_id(tag);
         case 0x30000000:
            return new Nova.raw_id(tag);
         case 0x80000000:
            return new Nova.bool_array_id(tag);
         case 0x88000000:
            return new Nova.u32_array_id(tag);
         case 0x90000000:
            return new Nova.u64_array_id(tag);
         case 0x98000000:
            return new Nova.addr6_array_id(tag);
         case 0xA0000000:
            return new Nova.string_array_id(tag);
         case 0xA8000000:
            return new Nova.message_array_id(tag);
         case 0xB0000000:
            return new Nova.raw_array_id(tag);
         default:
            return EMPTY_NOVA;
      }
   }

   /**
    * A null argument gives -1, which no masked result can equal because MASK_FTYPE clears the low
    * 27 bits; a bool tag gives 0, so 0 means bool rather than none.
    */
   public static int getType(Nova nova) {
      if (nova == null) {
         return -1;
      }
      return Nova.MASK_FTYPE & nova.getValue();
   }

   /**
    * Combines number and type bits into the tag; for u32_id(0x00FE0001) this is 0x00FE0001 |
    * 0x08000000 = 0x08FE0001.
    */
   public int getValue() {
      return value | value_mask;
   }

   public int getType() {
      return getType(this);
   }

   /**
    * Prints only the low 16 bits in decimal, so STD_ID shows as "Nova::u32 - 1". The branches are
    * tried in order, so be32_id matches the u32_id test first. A plain Nova, which is not a
    * subclass, reaches the final line with its class name.
    */
   @Override
   public String toString() {
      String intToString = Integer.toString(this.getValue() & 0xFFFF);
      if (this instanceof bool_id) {
         return "Nova::bool - " + intToString;
      } else if (this instanceof u32_id) {
         return "Nova::u32 - " + intToString;
      } else if (this instanceof u64_id) {
         return "Nova::u64 - " + intToString;
      } else if (this instanceof addr6_id) {
         return "Nova::addr6 - " + intToString;
      } else if (this instanceof string_id) {
         return "Nova::string - " + intToString;
      } else if (this instanceof Nova.message_id) {
         return "Nova::message - " + intToString;
      } else if (this instanceof Nova.raw_id) {
         return "Nova::raw - " + intToString;
      } else if (this instanceof bool_array_id) {
         return "Nova::bool_array - " + intToString;
      } else if (this instanceof u32_array_id) {
         return "Nova::u32_array - " + intToString;
      } else if (this instanceof be32_array_id) {
         return "Nova::u32_array - " + intToString;
      } else if (this instanceof u64_array_id) {
         return "Nova::u64_array - " + intToString;
      } else if (this instanceof Nova.addr6_array_id) {
         return "Nova::addr6_array - " + intToString;
      } else if (this instanceof string_array_id) {
         return "Nova::string_array - " + intToString;
      } else if (this instanceof message_array_id) {
         return "Nova::message_array - " + intToString;
      } else if (this instanceof Nova.raw_array_id) {
         return "Nova::raw_array - " + intToString;
      }

      return "Nova::UNKNOWN - " + intToString + "  " + this.getClass().getName();
   }

   /**
    * Compares full tags from getValue, so u32_id(5) (0x08000005) differs from string_id(5)
    * (0x20000005) but equals the u32_id that getNova(0x08000005) returns. The parameter is typed
    * Nova, so this overloads Object.equals rather than replacing it.
    */
   public boolean equals(Nova nova) {
      if (nova == null) {
         return false;
      }

      int val1 = nova.getValue();
      int val2 = getValue();

      return val2 == val1;
   }

   public static Nova emptyNova() {
      return EMPTY_NOVA;
   }

   /**
    * Tests only the stored number, so any object whose value is -1 counts as empty whatever its
    * type bits.
    */
   public boolean isEmpty() {
      return value == BADID;
   }

   public boolean isNotEmpty() {
      return !isEmpty();
   }

   /**
    * True for the no-argument constructor's 0 as well as for the BADID marker.
    */
   public boolean isTemp() {
      return value == 0 || value == BADID;
   }

   /* bool type */
   public boolean isb() {
      // Each is* check compares value_mask exactly, so only objects built with that type code
      // pass. Objects from the one- or no-argument constructors carry 0xF8FFFFFF and match none of
      // them.
      return this.value_mask == 0x00000000;
   }

   /* u32 type */
   public boolean isu() {
      return this.value_mask == 0x08000000;
   }

   /* u64 type */
   public boolean isq() {
      return this.value_mask == 0x10000000;
   }

   /* addr6 type */
   public boolean isa() {
      return this.value_mask == 0x18000000;
   }

   /* string type */
   public boolean iss() {
      return this.value_mask == 0x20000000;
   }

   /* message type */
   public boolean ism() {
      return this.value_mask == 0x28000000;
   }

   /* raw type */
   public boolean isr() {
      return this.value_mask == 0x30000000;
   }

   /* array bool type */
   public boolean isB() {
      // Every array code is its scalar code with bit 31 added, for example 0x88000000 = 0x80000000
      // | 0x08000000 for u32.
      return value_mask == 0x80000000;
   }

   /* array u32 type */
   public boolean isU() {
      return value_mask == 0x88000000;
   }

   /* array u64 type */
   public boolean isQ() {
      return value_mask == 0x90000000;
   }

   /* array addr6 type */
   public boolean isA() {
      return value_mask == 0x98000000;
   }

   /* array string type */
   public boolean isS() {
      return value_mask == 0xA0000000;
   }

   /* array message type */
   public boolean isM() {
      return value_mask == 0xA8000000;
   }

   /* array raw type */
   public boolean isR() {
      return value_mask == 0xB0000000;
   }

   /**
    * Counts only the scalar u32 and u64 types; isU and isQ arrays are not included.
    */
   public boolean isNumeric() {
      return this.isu() || this.isq();
   }

   //===============================================================================  Nova Type

   public static class bool_id extends Nova {
      /**
       * Type code 0 means a bool tag's getValue equals its bare number; bool_id(0x00FE000A) gives
       * 0x00FE000A.
       */
      public bool_id(int value) {
         super(value, 0x00000000);
      }
   }

   public static class u32_id extends Nova { /* unsigned 32-bit integer */
      public u32_id(int value) {
         super(value, 0x08000000);
      }
   }

   public static class u64_id extends Nova { /* unsigned 64-bit integer */
      public u64_id(int value) {
         super(value, 0x10000000);
      }
   }

   public static class addr6_id extends Nova {
      public addr6_id(int value) {
         super(value, 0x18000000);
      }
   }

   public static class string_id extends Nova {
      public string_id(int value) {
         super(value, 0x20000000);
      }
   }

   public static class message_id extends Nova {
      public message_id(int value) {
         super(value, 0x28000000);
      }
   }

   public static class raw_id extends Nova { /* arbitrary raw data */
      public raw_id(int value) {
         super(value, 0x30000000);
      }
   }

   public static class bool_array_id extends Nova { /* array of bools */
      public bool_array_id(int value) {
         super(value, 0x80000000);
      }
   }

   public static class u32_array_id extends Nova { /* array of u32 */
      public u32_array_id(int value) {
         super(value, 0x88000000);
      }
   }

   public static class u64_array_id extends Nova { /* array of u64 */
      public u64_array_id(int value) {
         super(value, 0x90000000);
      }
   }

   public static class addr6_array_id extends Nova { /* array of addr6 */
      public addr6_array_id(int value) {
         super(value, 0x98000000);
      }
   }

   public static class string_array_id extends Nova { /* array of strings */
      public string_array_id(int value) {
         super(value, 0xA0000000);
      }
   }

   public static class message_array_id extends Nova { /* array of messages */
      public message_array_id(int value) {
         super(value, 0xA8000000);
      }
   }

   public static class raw_array_id extends Nova { /* array of raw */
      public raw_array_id(int value) {
         super(value, 0xB0000000);
      }
   }

   //! synonym for u32
   public static class be32_id extends u32_id {
      /**
       * Inherits u32_id's type bits, so getValue, equals and toString cannot tell it apart from a
       * u32_id with the same number.
       */
      public be32_id(int value) {
         super(value);
      }
   }

   //! array of 32-bit integers
   public static class be32_array_id extends Nova {
      /**
       * Extends Nova directly yet uses the u32 array code 0x88000000, so isU is true and equals
       * matches a u32_array_id with the same number; toString has its own branch that prints the
       * same label.
       */
      public be32_array_id(int value) {
         super(value, 0x88000000);
      }
   }

   /**
    * Command numbers are plain ints and field tags are typed objects. Field numbers here are small
    * and overlap the CTRL_* tags: SIZE and CTRL_LICENSE_LEVEL are both u32_id(2) and compare
    * equal, while NAME (0x20000001) and CTRL_READY_MAGIC (0x88000001) differ by type.
    */
   public static class fileman {
      public static int CMD_OPEN_WRITE = 1;
      public static int CMD_WRITE = 2;
      public static int CMD_OPEN_READ = 3;
      public static int CMD_READ = 4;
      public static int CMD_CANCEL = 5;
      public static int CMD_CREATE_DIR = 6;

      public static string_id NAME = new string_id(0x0001);
      public static u32_id SIZE = new u32_id(0x0002);
      public static raw_id CHUNK3 = new raw_id(0x0003);
      public static raw_id CHUNK = new raw_id(0x0005);
      public static bool_id LAST_CHUNK = new bool_id(0x0004);
   }

   // Filter bits
   public enum FilterOpBits {
      /**
       * The ordinal() values run from 0 for OP_EQ to 7 for OP_HAS, so reordering or inserting
       * constants changes those numbers.
       */
      OP_EQ, OP_NE, OP_GT, OP_GE, OP_LT, OP_LE, OP_PREFIX, OP_HAS
   }
}
