/*
 * Holds plain Int section numbers; unlike its neighbours it imports nothing from Nova.
 */
package com.garlevan.android.mikrotikhome.api.nova

object NovaNet {
	const val DEVICES		= 0
	const val DEV_LISTS = 90
	const val ARPS			= 8
	const val IPT_NAT_RULES = 5
}
