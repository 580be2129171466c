/*
 * Holds constants for a Nova system service in the nested syst object: plain integers for item IDs
 * and commands, and field keys built by Nova helpers from field numbers.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.bool_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.string_id
import com.garlevan.android.mikrotikhome.api.nova.Nova.u32_id

object NovaSystem {
    object syst {
        val ID_TIME = 0
        val ID_IDENT = 1
        val ID_SYSINFO = 2
        val ID_DEFCONF = 8
        val ID_BOOTER_CFG = 17
        val ID_PACKAGES = 23
        val ID_UPGRADE = 24

        val CMD_REBOOT = 0x5
        val CMD_RESET = 0x7

        /**
         * Field numbers repeat across helpers: DEFCONF_CNFRM and UPTIME both use 1, but through
         * bool_id and u32_id respectively.
         */
        val DEFCONF_CNFRM = bool_id(1)

        val TIME = u32_id(7)
        val TIME_TIME = u32_id(30)
        val TIME_DATE = u32_id(31)
        val IDENT = string_id(12)
        val UPTIME = u32_id(1)
        val MEM_TOTAL = u32_id(2)
        val MEM_FREE = u32_id(3)
        val CPU_LOAD = u32_id(9)
        val OS_VERSION = string_id(22)
        val DISPLAY_NAME = string_id(44)

    }
}
