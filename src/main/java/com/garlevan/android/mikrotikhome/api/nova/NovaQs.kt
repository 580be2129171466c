/*
 * Names the Quick-Set parameter ids, each wrapped by the Nova helper named for its value's kind
 * (u32, be32, string, bool, raw or array), plus plain-Int address modes, a mode enum and command
 * codes. Callers pick a constant here rather than a raw number. Every number passed to a Nova
 * helper in this object is distinct, so a new id must avoid the ones already in use, whichever
 * group it is declared in.
 */
package com.garlevan.android.mikrotikhome.api.nova

/*
** Quick-Set
*/
object NovaQs {

    /*
    ** Main
    */
    // parameter ids
    val MODE         = Nova.u32_id(0x01)
    /**
     * Declared with the main group but numbered inside the primary AP range, between
     * AP_CHANNEL_WIDTH (0x25E) and AP_IFACE (0x260), so ids do not follow declaration order.
     */
    val AP_COUNTRY   = Nova.u32_id(0x25f)
    val ADDRESS_MODE = Nova.u32_id(0x02)
    val WAN_ADDRESS  = Nova.be32_id(0x03)
    /**
     * The mask takes its own id 0x0a instead of following the address at 0x03; the LAN pair works
     * the same way with 0x05 and 0x0b.
     */
    val WAN_ADDRESS_MASK  = Nova.be32_id(0x0a)
    val GATEWAY      = Nova.be32_id(0x04)
    /**
     * DNS servers use a message-array id, so this one parameter carries several entries, unlike
     * the single be32 gateway.
     */
    val DNS_SERVERS  = Nova.message_array_id(0x13)
    val WAN_MAC_ADDR = Nova.raw_id(0x14)
    val LAN_MAC_ADDR = Nova.raw_id(0x15)
    val HWBANDS      = Nova.u32_id(0x1f6)
    val HWBANDS5     = Nova.u32_id(0x1f7)

    /**
     * Plain Ints, not passed through Nova, so these are values rather than parameter ids.
     */
    val AMODE_STATIC = 0
    val AMODE_DHCP   = 1
    val AMODE_PPPOE  = 2

    /*
    ** Primary AP
    */
    val AP_FREQ_OFFSET      = Nova.u32_id(0x258)
    val AP_BAND             = Nova.u32_id(0x259)
    val AP_CHANNELID        = Nova.u32_id(0x25a)
    val AP_FREQMODE         = Nova.u32_id(0x25b)
    val AP_SSID             = Nova.string_id(0x25c)
    val AP_FREQ             = Nova.u32_id(0x25d)
    val AP_CHANNEL_WIDTH    = Nova.u32_id(0x25E)
    val AP_IFACE            = Nova.u32_id(0x260)

    /*
    ** Secondary AP
    */
    val AP_BAND5         = Nova.u32_id(0x281)
    val AP_CHANNELID5    = Nova.u32_id(0x282)
    val AP_SSID5         = Nova.string_id(0x284)
    val AP_FREQ5         = Nova.u32_id(0x285)
    val AP_IFACE5        = Nova.u32_id(0x288)
    val AP_IFACE2        = Nova.u32_id(0x289)

    /*
    ** Antenna gain
    */
    val AP_ANTENNA_GAIN         = Nova.u32_id(0x28a)
    val AP_DEF_ANTENNA_GAIN     = Nova.u32_id(0x28b)
    val AP_ANTENNA_GAIN5        = Nova.u32_id(0x28c)
    val AP_DEF_ANTENNA_GAIN5    = Nova.u32_id(0x28d)

    /**
     * Security on/off is a bool id, while the key itself is a separate string id at 0x263.
     */
    val HOMEAP_SECURITY = Nova.bool_id(0x26e)
    val AP_KEY          = Nova.string_id(0x263)

    /*
    ** Password stuff
    */
    val HAS_PASSWORD      = Nova.bool_id(0x192)
    val PASSWORD          = Nova.string_id(0x193)
    val CONFIRM_PASSWORD  = Nova.string_id(0x194)

    /*
    ** LAN
    */
    val LAN_ADDRESS        = Nova.be32_id(0x05)
    val LAN_ADDRESS_MASK   = Nova.be32_id(0x0b)
    val BRIDGE_ALL_LAN     = Nova.bool_id(0x1c)
    val DHCP_SERVER        = Nova.bool_id(0x06)
    val DHCP_RANGE_START   = Nova.be32_id(0x0c)
    val DHCP_RANGE_END     = Nova.be32_id(0x0d)
    val DHCP_WAN_ADDRESS   = Nova.be32_id(0x0e)
    val DHCP_WAN_ADDRESS_MASK        = Nova.be32_id(0x0f)
    val DHCP_GATEWAY       = Nova.be32_id(0x10)

    /*
    ** NAT/UPnP/firewall
    */
    val NAT                = Nova.bool_id(0x09)
    val UPNP               = Nova.bool_id(0x1e)
    val FIREWALL           = Nova.bool_id(0x1f)

    val ADMIN_USER = Nova.u32_id(0x191)
    // Guest network
    val GUEST_NETWORK   = Nova.bool_id(0x276)   // Guest network on/off.
    val GUEST_SSID      = Nova.string_id(0x277) // Guest SSID.
    val GUEST_SECURITY  = Nova.bool_id(0x278)   // Enable/disable guest SSID password
    val GUEST_KEY       = Nova.string_id(0x27a)
    val GUEST_RXRATE    = Nova.u32_id(0x27b)

    /*
    ** LTE
    */
    val LTE_PIN           = Nova.string_id(0x384)
    val LTE_APN           = Nova.string_id(0x385)
    val LTE_BANDS         = Nova.u32_id(0x386)

    /**
     * Read-side LTE values start at 0x3e8, apart from the 0x384 to 0x386 settings above; 0x3EB has
     * no constant.
     */
    val LTE_STATUS      = Nova.string_id(0x3e8) // LTE state.
    val LTE_CURRENT_OP  = Nova.string_id(0x3E9) // LTE current operator
    val LTE_EARFCN      = Nova.string_id(0x3EA) // EARFCN channel
    val LTE_RSSI        = Nova.u32_id(0x3EC)
    val LTE_RSRP        = Nova.u32_id(0x3ED)
    val LTE_RSRQ        = Nova.u32_id(0x3EE)
    val LTE_SINR        = Nova.u32_id(0x3EF)
    /**
     * RSCP and ECIO are u32 arrays, while the other signal values are single u32s.
     */
    val LTE_RSCP        = Nova.u32_array_id(0x3F0)
    val LTE_ECIO        = Nova.u32_array_id(0x3F1)
    val LTE_ACCESS_TECH = Nova.string_id(0x3F2)

    /*
    ** Pppoe
    */
    val PPPOE_USER       = Nova.string_id(0x16)
    val PPPOE_PASSWORD   = Nova.string_id(0x17)
    val PPPOE_SERVICE    = Nova.string_id(0x18)
    val PPPOE_ADDRESS    = Nova.be32_id(0x19)
    val PPPOE_GATEWAY    = Nova.be32_id(0x1a)
    val PPPOE_STATUS     = Nova.string_id(0x1b)

    /*
    ** VPN
    */
    val VPN           = Nova.bool_id(0x28)
    val VPN_ADDR      = Nova.string_id(0x29)
    val VPN_USER      = Nova.string_id(0x2a)
    val VPN_PASSWORD  = Nova.string_id(0x2b)

    /*
    ** Quick-Set modes
    */
    enum class QsMode {
        QS_UNKNOWN,
        QS_CPE,         // CPE QuickSet
        QS_AP,
        QS_PTPBRIDGE_AP,
        QS_HOMEAP,
        QS_LTE,
        QS_ETHERNET,            // Ethernet mode quickset
        QS_HOME2AP,       // Home2 AP mode quickset
        QS_DUMBAP,              // DumbAP mode quickset
        QS_PTPBRIDGE_CPE,
        QS_LTEAP,
        QS_LTE2AP,
        QS_W60G,
        QS_HOME_MESH,     // Home mesh
        QS_CAP,
        QS_HOME2AP_WW2,   // Home2 AP wireless wire
        QS_LTE2AP_WW2,    // LTE2 AP wireless wire
        QS_HOMEAP_WW2,
        QS_LTE_MESH,      // LTE mesh
        QS_MAX,
    }

    /*
    ** Command list
    */
    val CMD_CONNECT            = 0x01
    val CMD_DISCONNECT         = 0x02
    val CMD_DHCP_RENEW         = 0x03
    val CMD_DHCP_RELEASE       = 0x04
    val CMD_QUERY              = 0x05
    val CMD_PPPOE_RECONNECT    = 0x06
    val CMD_COPY_TO_ACL        = 0x07
    val CMD_REMOVE_FROM_ACL    = 0x08
    val CMD_WPS_PUSH           = 0x09
}
