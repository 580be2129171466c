/*
 * Gives plain Int section numbers SERVERS to IFACES (0 to 3) and, in lease, Nova identifiers for
 * lease fields.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaDhcp {
    const val SERVERS 	= 0
    const val LEASES 	= 1
    const val SUBNETS	= 2
    const val IFACES 	= 3

    object lease {
    	val HWADDR 			= raw_id(100)
    	val IP 				= be32_id(101)
    	val SERVER			= u32_id(121)
    	val IP_POOL			= u32_id(122)

        /**
         * These use numbers 102 and 110 to 119, apart from the four fields above.
         */
        val ACTIVE_SERVER   = u32_id(102)
        val ACTIVE_IP6      = addr6_id(110)
        val ACTIVE_IP       = be32_id(111)
        val ACTIVE_HWADDR   = raw_id(112)
        val ACTIVE_HOSTNAME = string_id(115)
        val LAST_SEEN       = u32_id(119)
    }
}
