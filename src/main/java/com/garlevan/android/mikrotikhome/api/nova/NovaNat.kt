/*
 * Names NAT target range fields as Nova identifiers; ADDR_SET and PORT_SET are bool_id flags
 * beside them.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaNat {
    val ADDR_START = be32_id(1000)
    val ADDR_END = be32_id(1001)
    val PORT_START = u32_id(1002)
    val PORT_END = u32_id(1003)
    val SAME_NODST = bool_id(1005)

    val ADDR_SET = bool_id(1006)
    val PORT_SET = bool_id(1007)
}
