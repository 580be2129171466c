/*
 * Collects Nova constants by nested object: device, system and about each hold field keys built by
 * Nova helpers from numbers starting at 1, while the outer object holds plain integer IDs. Keys in
 * different groups reuse the same numbers, such as string_id(1) for NAME, IDENTITY and
 * DEVICE_NAME, so only the enclosing object tells them apart.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.addr6_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.be32_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.raw_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.string_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.u32_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.u64_id

object NovaTikapp {
    object device {
        val NAME = string_id(1)
        val MAC = raw_id(2)
        val ICON = u32_id(3)
        val STATUS = u32_id(4)
        val IP4 = be32_id(5)
        val IP6 = addr6_id(6)
        val IFACE = u32_id(7)
        val IFACE_TYPE = u32_id(8)
        val IFACE_NAME = string_id(9)
        val RATE = u32_id(10)
        val BAND = u32_id(11)
        val TX_RATE_64 = u64_id(12)
        val RX_RATE_64 = u64_id(13)

        /**
         * Device type codes form two ranges, -1 to -4 and 0 to 8, and are compile-time constants,
         * unlike the keys above.
         */
        const val TYPE_UNKNOWN = -1
        const val TYPE_WIRELESS = -2
        const val TYPE_ETHERNET = -3
        const val TYPE_MIKROTIK = -4

        const val TYPE_GENERIC = 0
        const val TYPE_COMPUTER = 1
        const val TYPE_PHONE_TABLET = 2
        const val TYPE_TV = 3
        const val TYPE_SERVER = 4
        const val TYPE_ROUTER = 5
        const val TYPE_IOT = 6
        const val TYPE_CONSOLE = 7
        const val TYPE_IPCAM = 8

    }

    object system {
        val IDENTITY = string_id(1)
    }

    object about {
        val DEVICE_NAME = string_id(1)
        val DEVICE_MODEL = string_id(2)
        val BOARD_REVISION = string_id(3)
        val SERIAL = string_id(4)
        val ROS_VERSION = string_id(5)
        val FW_VERSION = string_id(6)

        val UPTIME = u32_id(7)
        val CPU_LOAD = u32_id(8)
        val MEM_FREE = u32_id(9)
        val MEM_TOTAL = u32_id(10)
    }

    /**
     * IDs skip from 2 to 10, so 3 through 9 name nothing here.
     */
    val ID_INTERNET = 1
    val ID_DEVICES = 2
    val ID_WIRELESS = 10
    val ID_LTE = 11
    val ID_DNS = 12
    val ID_DHCP = 13
    val ID_PORTFWD = 14
    val ID_SYSTEM = 15
    val ID_ABOUT = 16
}
