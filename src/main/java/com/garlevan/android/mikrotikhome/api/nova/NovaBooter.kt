/*
 * Names board fields as Nova identifiers, mostly string_id, with field numbers out of order.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaBooter {
    val NAME = string_id(10)

    val ROUTERBOARD = bool_id(6)
    val BOARD_REVISION = string_id(33)
    val SERIAL = string_id(13)
    val S_VERSION = string_id(7)
}
