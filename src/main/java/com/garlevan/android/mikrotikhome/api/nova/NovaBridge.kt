/*
 * Names bridge host-table entry fields as Nova identifiers.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaBridge {
    // ENTRIES stays a plain Int, unlike the wrapped identifiers below it.
    val ENTRIES = 3
    val ENTRY_IFACE = u32_id(1)
    val ENTRY_MACADDR = raw_id(2)
    val ENTRY_AGE = u32_id(3)
    val ENTRY_BRIDGE = u32_id(4)
    val ENTRY_TYPE = u32_id(5)
    val ENTRY_VID = u32_id(6)
    val ENTRY_VID_SET = bool_id(7)

    // Numbers from 101 up sit apart from the entry fields numbered 1 to 7.
    val ENTRY_IFACE_CUR = u32_id(101)
    val ENTRY_LOCAL = bool_id(102)
    val ENTRY_LEARNED = bool_id(103)
    val ENTRY_EXTERNAL = bool_id(104)
}
