/*
 * Names interface fields as Nova identifiers, with plain Int type codes T_ETH to T_LTE kept apart
 * from them.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaDevice {
    val T_ETH = 1
    val T_BRIDGE = 12
    val T_WIRELESS = 35
    val T_LTE = 58

    val TYPE = u32_id(0x10001)
    val LNAME = string_id(0x10005)
    val UNAME = string_id(0x10006)

    // The three link fields use consecutive numbers 0x10037 to 0x10039.
    val LAST_LINK_DOWN_TIME = u32_id(0x10037)
    val LAST_LINK_UP_TIME = u32_id(0x10038)
    val LINK_DOWNS = u32_id(0x10039)

    val ANSW_RX_B_64 = u64_id(0x100d3)
    val ANSW_TX_B_64 = u64_id(0x100d4)
}
