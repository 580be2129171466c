/*
 * Pairs Ethernet rate labels with units and names the rate field identifier.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaEth {
	// Index 0 holds ("unknown", "") and index 3 gives ("1", "Gbps"); with 11 entries, indices run
	// 0 to 10.
	val rates = arrayOf(
		Pair("unknown", ""),
		Pair("10", "Mbps"),
		Pair("100", "Mbps"),
		Pair("1", "Gbps"),
		Pair("2.5", "Gbps"),
		Pair("5", "Gbps"),
		Pair("10", "Gbps"),
		Pair("25", "Gbps"),
		Pair("40", "Gbps"),
		Pair("50", "Gbps"),
		Pair("100", "Gbps")
		)

	val RATE = u32_id(0x0044E)
}
