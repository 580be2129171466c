/*
 * Holds network-detection State values, Nova identifiers, and fixed IDs for builtin device lists.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.*

object NovaDetnet {
	enum class State {
		NO_LINK,
		UNKNOWN,
		LAN,
		WAN,
		INTERNET
	}

	val SETTINGS = 1
    val DEVICE_STATES = 2

	val DEVLIST_DETECT_ID = u32_id(1)
	val STATE = u32_id(1)


	// builtin device lists
	private val DEV_LIST_OFFSET = 33554432
	private val MAX_DEV_LISTS   = 256
	private val FIRST_ID = DEV_LIST_OFFSET
	// With offset 33554432 and 256 lists, LAST_ID is 33554687.
	private val LAST_ID  = DEV_LIST_OFFSET + MAX_DEV_LISTS - 1
	private val BUILTIN_COUNT	= 16

	// ALL_ID, NONE_ID and DYNAMIC_ID take the first three IDs: 33554432, 33554433 and 33554434.
	val ALL_ID = FIRST_ID
	val NONE_ID = FIRST_ID + 1
	val DYNAMIC_ID = FIRST_ID + 2
}
