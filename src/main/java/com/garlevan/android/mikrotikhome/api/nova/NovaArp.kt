/*
 * Names ARP entry fields as Nova identifiers, each built from a helper and a field number.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaArp {
	val IP = be32_id(1)
	val HWADDR = raw_id(2)
	val DEVICE = u32_id(3)

	val BY_DHCP = bool_id(4)
	val PUBLISHED = bool_id(5)
	val COMPLETE = bool_id(6)

	val HAS_HWADDR = bool_id(7)
}
