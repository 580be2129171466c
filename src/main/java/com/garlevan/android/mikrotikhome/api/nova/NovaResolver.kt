/*
 * Groups the constants for a Nova resolver service: plain integers name the service, its command
 * and its error codes, and each field key is built by a Nova helper from a field number 1 through
 * 12.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.addr6_array_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.addr6_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.be32_array_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.be32_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.bool_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.string_array_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.string_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.u32_array_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.u32_id

object NovaResolver {
    val RESOLVER = 0x2

    val CMD_RESOLVE = 0x3

    /**
     * ADDR4 and SERVER_ADDR both come from the same call, be32_id(1).
     */
    val ADDR4 = be32_id(1)

    val SERVER_ADDR = be32_id(1)
    val SERVER_PORT = u32_id(2)

    val NAME = string_id(3)
    val ADDRESS = be32_id(4)
    val NAMES = string_array_id(5)
    val ADDRESSES = be32_array_id(6)
    val TTLS = u32_array_id(7)

    val HOTSPOT_PORT = u32_id(8)

    val SERVER_ADDR6 = addr6_id(9)
    val ADDRESS6 = addr6_id(10)
    val ADDRESSES6 = addr6_array_id(11)

    val NO_SSL = bool_id(12)

    /**
     * Error codes are plain integers 1 to 3, kept apart from the field keys above.
     */
    val ERROR_SERVER = 1
    val ERROR_NAME = 2
    val ERROR_ADDRESS = 3
}
