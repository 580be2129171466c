/*
 * Collects plain Int list and command codes with Nova identifiers for per-device fields, weekly
 * time arrays, live status and address entries.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaKc {
    val ID_DEVICES = 1
    val ID_USERS = 2
    val ID_IPS = 3

    val CMD_PAUSE = 1
    val CMD_RESUME = 2
    val CMD_RESET_COUNTERS = 3
    val CMD_GET_WEBINFO = 4

    val IP_LIST = message_array_id(1)
    val MAC = raw_id(2)
    val USER_ID = u32_id(3)
    val DNS_ACTIVITY = string_id(17)
    val RATE_LIMIT = string_id(4)
    val PAUSE_DURATION = u32_id(7)
    val PAUSE_TILL = u32_id(8)
    // Days run Sunday first, so TIME_MON is 10 + 1 = 11 and TIME_SAT is 16; the TRU_ arrays follow
    // the same order from 20.
    val TIME_SUN = u32_array_id(10)
    val TIME_MON = u32_array_id(11)
    val TIME_TUE = u32_array_id(12)
    val TIME_WED = u32_array_id(13)
    val TIME_THU = u32_array_id(14)
    val TIME_FRI = u32_array_id(15)
    val TIME_SAT = u32_array_id(16)
    val TRU_SUN = u32_array_id(20)
    val TRU_MON = u32_array_id(21)
    val TRU_TUE = u32_array_id(22)
    val TRU_WED = u32_array_id(23)
    val TRU_THU = u32_array_id(24)
    val TRU_FRI = u32_array_id(25)
    val TRU_SAT = u32_array_id(26)

    val IS_BLOCKED = bool_id(101)
    val IS_LIMITED = bool_id(102)
    val IS_PAUSED = bool_id(103)
    val RATE_DOWN = u32_id(201)
    val RATE_UP = u32_id(202)
    val BYTES_DOWN = u64_id(203)
    val BYTES_UP = u64_id(204)
    val LAST_ACTIVITY = u32_id(205)

    // ADDR4 and ADDR6 reuse field numbers 1 and 2, already taken by IP_LIST and MAC with other
    // helpers.
    val ADDR4 = be32_id(1)
    val ADDR6 = addr6_id(2)
}
