/*
 * Collects, in one Kotlin object, the numbered field keys and plain Int value codes used for rule
 * records handled through Nova. Each key is built by one of Nova's typed id helpers (string, u32,
 * be32, raw, bool, u32 array, addr6 or u64) from a number. The remaining Int constants are the
 * values those fields carry. The object holds no methods and no mutable state. Every val is
 * computed once, when NovaIpt is first accessed, so the Nova helpers run at that point and in
 * declaration order.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.addr6_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.be32_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.bool_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.raw_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.string_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.u32_array_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.u32_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.u64_id

object NovaIpt {
    /**
     * These four interface selectors are consecutive Ints starting at 0x1000000, which is
     * 16777216, so ALL_PPP is 16777219. They are plain Ints, not typed keys like the fields below.
     */
    val INTERFACE_ALL_ETHER = 0x1000000
    val INTERFACE_ALL_WIRELESS = 0x1000001
    val INTERFACE_ALL_VLAN = 0x1000002
    val INTERFACE_ALL_PPP = 0x1000003

    val CHAIN = string_id(39)
    val TARGET = u32_id(40)
    val JUMP_CHAIN = string_id(41)
    val LOG_PREFIX = string_id(45)

    val IN_DEV = u32_id(1)
    val OUT_DEV = u32_id(2)

    val SPS = u32_id(7)
    val SPE = u32_id(8)
    val DPS = u32_id(9)
    val DPE = u32_id(10)

    val PROTO = u32_id(11)

    val ICMP_TYPE = u32_id(12)
    val ICMP_CODE_FROM = u32_id(13)
    val ICMP_CODE_TO = u32_id(96)

    val MAC = raw_id(15)

    val LIMIT_COUNT_OLD = u32_id(16)
    val LIMIT_TIME = u32_id(17)
    val LIMIT_BURST = u32_id(18)
    val STATE_OLD = u32_id(19)

    val MATCHFLOW = string_id(30)
    val MATCHCONN = string_id(33)
    val MATCHSTRING = string_id(34)
    val MATCHP2P = u32_id(36)
    val CONNLIMIT = u32_id(43)
    /**
     * CONNLIMIT_MASK is be32 while CONNLIMIT_PLEN, a few lines down, is u32 at 0x83, which is 131.
     * That value sits between NAT_STATE_MASK at 130 and IPSEC_POLICY_DIR at 132 in the numbering
     * below, so reuse 131 for nothing else.
     */
    val CONNLIMIT_MASK = be32_id(44)
    val CONNLIMIT_PLEN = u32_id(0x83)
    /**
     * SRCFROM through DSTTO use numbers 50 to 53 as be32. SRC6, SRCLEN6, DST6 and DSTLEN6 reuse
     * those same numbers with addr6 or u32 helpers. In this object the pairs differ only by
     * helper, so changing a helper changes which key is meant.
     */
    val SRCFROM = be32_id(50)
    val SRCTO = be32_id(51)
    val DSTFROM = be32_id(52)
    val DSTTO = be32_id(53)
    val SRC6 = addr6_id(50)
    val SRCLEN6 = u32_id(51)
    val DST6 = addr6_id(52)
    val DSTLEN6 = u32_id(53)

    val DSTLIMIT = u32_id(54)
    val DSTLIMIT_BURST = u32_id(55)
    val DSTLIMIT_MODE = u32_id(56)
    val DSTLIMIT_TIME = u32_id(57)
    val DSTLIMIT_EXPIRE = u32_id(59)

    val TIME_DAYS = u32_id(61)
    val TIME_START = u32_id(62)
    val TIME_END = u32_id(63)
    val RANDOM = u32_id(64)

    val PSD_WEIGHT_THR = u32_id(65)
    val PSD_DELAY_THR  = u32_id(66)
    val PSD_LO_WEIGHT = u32_id(67)
    val PSD_HI_WEIGHT = u32_id(68)

    val NTH_EVERY = u32_id(69)
    val NTH_PACKET = u32_id(71)

    val OPTIONS = u32_id(72)
    val ADDRTYPE_SRC = u32_id(73)
    val ADDRTYPE_DST = u32_id(74)
    val TCPMSS_MIN = u32_id(75)
    val TCPMSS_MAX = u32_id(76)
    val HELPER = string_id(77)

    val CONNBYTES_FROM = u32_id(78)
    val CONNBYTES_TO = u32_id(79)
    val LENGTH_MIN = u32_id(80)
    val LENGTH_MAX = u32_id(81)

    val PHYS_IN_DEV = u32_id(84)
    val PHYS_OUT_DEV = u32_id(85)
    val TCPOPTS_ON = u32_id(86)
    val TCPOPTS_OFF = u32_id(87)

    val MATCHPR = string_id(88)

    val MATCH_SRC_LIST = string_id(89)
    val MATCH_DST_LIST = string_id(90)
    val TARGET_LIST = string_id(91)
    val LIST_TIMEOUT = u32_id(93)
    val HOTSPOT_ON = u32_id(94)
    val HOTSPOT_OFF = u32_id(95)
    /**
     * FRAGMENT is a bool key and the three PORT keys use u32 arrays, unlike the single u32 port
     * fields SPS to DPE above.
     */
    val FRAGMENT = bool_id(97)
    val SRC_PORT = u32_array_id(98)
    val DST_PORT = u32_array_id(99)
    val ANY_PORT = u32_array_id(100)
    val IPV6_SRC = addr6_id(101)
    val IPV6_SRC_PLEN = u32_id(102)
    val IPV6_DST = addr6_id(103)
    val IPV6_DST_PLEN = u32_id(104)
    val DSCP = u32_id(105)
    val SNIF_DST = be32_id(110)
    val SNIF_DST_PORT = u32_id(111)
    val SNIF_ID = u32_id(112)
    val LAYER7_ID = u32_id(113)
    val PRIORITY = u32_id(114)
    val HOPLIMIT = u32_id(115)
    val HOPLIMIT_MODE = u32_id(116)
    val HEADERS = u32_id(117)
    val HEADERS_MODE = u32_id(118)
    val PCC_HASH_VALUES = u32_id(119)
    val PCC_DENOMINATOR = u32_id(120)
    val PCC_REMAINDER = u32_id(121)
    val TTL_MATCH_MODE = u32_id(122)
    val TTL_VALUE = u32_id(123)
    val CONNRATE_FROM = u32_id(124)
    val CONNRATE_TO = u32_id(125)
    val REALM = string_id(126)
    val PACKET_PRIORITY = u32_id(127)
    val LOG = bool_id(128)
    val STATE_MASK = u32_id(129)
    val NAT_STATE_MASK = u32_id(130)
    val IPSEC_POLICY_DIR = u32_id(132)
    val IPSEC_POLICY_POL = u32_id(133)
    val LIMIT_MODE = u32_id(134)
    /**
     * LIMIT_COUNT is a u64 key at 135, while LIMIT_COUNT_OLD above is a u32 key at 16. They are
     * separate fields, and a reader must use the helper type that matches each one.
     */
    val LIMIT_COUNT = u64_id(135)

    /**
     * The _NOT flags are bool keys. The hex ids 0x16 to 0x1f are 22 to 31, which continues below
     * the decimal run that starts at 32.
     */
    val PROTO_NOT = bool_id(0x16)
    val SPTS_NOT = bool_id(0x17)
    val DPTS_NOT = bool_id(0x18)
    val INDEV_NOT = bool_id(0x19)
    val OUTDEV_NOT = bool_id(0x1a)
    val ICMP_NOT = bool_id(0x1b)
    val MAC_NOT = bool_id(0x1c)
    val MATCHFLOW_NOT = bool_id(0x1d)
    val MATCHCONN_NOT = bool_id(0x1f)
    val MATCHSTRING_NOT = bool_id(32)
    val MATCHP2P_NOT = bool_id(35)
    val CONNLIMIT_NOT = bool_id(42)
    val SRCRANGE_NOT = bool_id(200)
    val DSTRANGE_NOT = bool_id(202)

    val NTH_NOT = bool_id(203)
    val ADDRTYPE_SRC_NOT = bool_id(204)
    val ADDRTYPE_DST_NOT = bool_id(205)
    val TCPMSS_NOT = bool_id(206)
    val HELPER_NOT = bool_id(207)
    val LENGTH_NOT = bool_id(208)
    val PHYS_IN_DEV_NOT = bool_id(209)
    val PHYS_OUT_DEV_NOT = bool_id(210)
    val TCPOPTS_NOT = bool_id(211)
    val MATCHPR_NOT = bool_id(212)

    val MATCH_SRC_LIST_NOT = bool_id(213)
    val MATCH_DST_LIST_NOT = bool_id(214)
    val SRC_PORT_NOT = bool_id(215)
    val DST_PORT_NOT = bool_id(216)
    val ANY_PORT_NOT = bool_id(217)
    val DSCP_NOT = bool_id(218)
    val LAYER7_NOT = bool_id(219)
    val PRIORITY_NOT = bool_id(220)
    val HEADERS_NOT = bool_id(221)
    val PCC_NOT = bool_id(222)
    val CONNRATE_NOT = bool_id(223)
    val REALM_NOT = bool_id(224)
    val PACKET_PRIORITY_NOT = bool_id(225)
    /**
     * 0xe2 and 0xe3 are 226 and 227, which fills the gap between PACKET_PRIORITY_NOT at 225 and
     * LIMIT_NOT at 228.
     */
    val STATE_NOT = bool_id(0xe2)
    val NAT_STATE_NOT = bool_id(0xe3)
    val LIMIT_NOT = bool_id(228)
    val TIME_NOT = bool_id(229)

    /**
     * The _SET flags are bool keys numbered from 400 to 453. Numbers 402, 403 and 414 are not used
     * here, so a new flag should not be assumed free without checking this list.
     */
    val INDEV_SET = bool_id(400)
    val OUTDEV_SET = bool_id(401)
    val PROTO_SET = bool_id(404)
    val SPTS_SET = bool_id(405)
    val DPTS_SET = bool_id(406)
    val TCPOPTS_SET = bool_id(407)
    val ICMP_SET = bool_id(408)
    val MAC_SET = bool_id(409)
    val MATCHFLOW_SET = bool_id(410)
    val MATCHCONN_SET = bool_id(411)
    val MATCHSTRING_SET = bool_id(412)
    val MATCHP2P_SET = bool_id(413)
    val CONNLIMIT_SET = bool_id(415)
    val LIMIT_SET = bool_id(416)
    val STATE_SET = bool_id(417)
    val SRCRANGE_SET = bool_id(418)
    val DSTRANGE_SET = bool_id(419)
    val DSTLIMIT_SET = bool_id(420)
    val TIME_SET = bool_id(421)
    val RANDOM_SET = bool_id(422)
    val PSD_SET = bool_id(423)
    val NTH_SET = bool_id(424)
    val OPTIONS_SET = bool_id(425)
    val ADDRTYPE_SRC_SET = bool_id(426)
    val ADDRTYPE_DST_SET = bool_id(427)
    val TCPMSS_SET = bool_id(428)
    val HELPER_SET = bool_id(429)
    val CONNBYTES_SET = bool_id(430)
    val LENGTH_SET = bool_id(431)
    val PHYS_IN_DEV_SET = bool_id(432)
    val PHYS_OUT_DEV_SET = bool_id(433)
    val MATCHPR_SET = bool_id(434)
    val MATCH_SRC_LIST_SET = bool_id(435)
    val MATCH_DST_LIST_SET = bool_id(436)
    val HOTSPOT_SET = bool_id(437)
    val FRAGMENT_SET = bool_id(438)
    val SRC_PORT_SET = bool_id(439)
    val DST_PORT_SET = bool_id(440)
    val ANY_PORT_SET = bool_id(441)
    val DSCP_SET = bool_id(442)
    val LAYER7_SET = bool_id(443)
    val PRIORITY_SET = bool_id(444)
    val HOPLIMIT_SET = bool_id(445)
    val HEADERS_SET = bool_id(446)
    val PCC_SET = bool_id(447)
    val TTL_SET = bool_id(448)
    val CONNRATE_SET = bool_id(449)
    val REALM_SET = bool_id(450)
    val PACKET_PRIORITY_SET = bool_id(451)
    val NAT_STATE_SET = bool_id(452)
    val IPSEC_POLICY_SET = bool_id(453)

    /**
     * BYTES and PACKETS are u64 keys at 10000 and 10001, well apart from every other key in this
     * object.
     */
    val BYTES = u64_id(10000)
    val PACKETS = u64_id(10001)

    /**
     * These TCP option codes run from 0 to 7 in steps of one, unlike OPTIONS_* below. They cannot
     * be OR-ed as distinct bits: SYN 1 or RST 2 gives 3, which equals PSH.
     */
    val TCPOPTS_FIN = 0
    val TCPOPTS_SYN = 1
    val TCPOPTS_RST = 2
    val TCPOPTS_PSH = 3
    val TCPOPTS_ACK = 4
    val TCPOPTS_URG = 5
    val TCPOPTS_ECE = 6
    val TCPOPTS_CWR = 7
    /**
     * Like the TCPOPTS codes, these states are sequential, so NEW 1 or ESTABLISHED 2 gives 3,
     * which is RELATED, not a combination of the two.
     */
    val STATE_OLD_NEW = 1
    val STATE_OLD_ESTABLISHED = 2
    val STATE_OLD_RELATED = 3
    val STATE_OLD_INVALID = 4

    /**
     * The modes are 1, 2 and 4, each a distinct bit, so OR-ed sets stay unambiguous. For example,
     * DST or SRC gives 5, and adding DPORT gives 7.
     */
    val DSTLIMIT_MODE_DST = 1
    val DSTLIMIT_MODE_DPORT = 2
    val DSTLIMIT_MODE_SRC = 4

    /**
     * Each option value is a distinct power of two from 1 to 1024, so any OR of them decodes
     * uniquely. For example, SSRR or RR or TS is 1 + 8 + 32, which is 41.
     */
    val OPTIONS_SSRR = 1
    val OPTIONS_LSRR = 2
    val OPTIONS_NOSRR = 4
    val OPTIONS_RR = 8
    val OPTIONS_NORR = 16
    val OPTIONS_TS = 32
    val OPTIONS_NOTS = 64
    val OPTIONS_RA = 128
    val OPTIONS_NORA = 256
    val OPTIONS_ANY = 512
    val OPTIONS_NONE = 1024

    /**
     * The values run 1, 2, 3, 5; 4 is absent from this list.
     */
    val ADDRTYPE_UNICAST = 1
    val ADDRTYPE_LOCAL = 2
    val ADDRTYPE_BROADCAST = 3
    val ADDRTYPE_MULTICAST = 5

    /**
     * Days are numbered in reverse weekday order, from Saturday 0 to Sunday 6, so Monday is 5.
     * Code that maps a calendar day must not assume a Monday-first or Sunday-first index.
     */
    val TIME_SAT = 0
    val TIME_FRI = 1
    val TIME_THU = 2
    val TIME_WED = 3
    val TIME_TUE = 4
    val TIME_MON = 5
    val TIME_SUN = 6

    /**
     * The target codes are grouped in blocks: 0 to 8, 10 to 12, 20 to 25 and 30 to 42. Values 9,
     * 13 to 19 and 26 to 29 are not assigned here.
     */
    val TARGET_ACCEPT = 0           /* accept packet */
    val TARGET_JUMP = 1             /* jump to a custom chain */
    val TARGET_RETURN = 2
    val TARGET_LOG = 3
    val TARGET_PASSTHROUGH = 4
    val TARGET_SRCADDRLIST = 5
    val TARGET_DSTADDRLIST = 6
    val TARGET_SNIF = 7
    val TARGET_SNIF_PC = 8

    val TARGET_DROP = 10            /* drop packet */
    val TARGET_REJECT = 11          /* reject packet */
    val TARGET_TARPIT = 12
    val TARGET_SNAT = 20
    val TARGET_MASQUERADE = 21
    val TARGET_DNAT = 22
    val TARGET_REDIRECT = 23
    val TARGET_SAME = 24
    val TARGET_NETMAP = 25
    val TARGET_MARK = 30
    val TARGET_CONNMARK = 31
    val TARGET_TCPMSS = 32
    val TARGET_DSCP = 33
    val TARGET_IPV4OPTSSTRIP = 34
    val TARGET_TTL = 35
    val TARGET_PRMARK = 36
    val TARGET_SETPRIO = 37
    val TARGET_HL = 38
    val TARGET_CLEARDF = 39
    val TARGET_FASTPATHCONN = 40
    val TARGET_ROUTE = 41
    val TARGET_NOTRACK = 42
}
