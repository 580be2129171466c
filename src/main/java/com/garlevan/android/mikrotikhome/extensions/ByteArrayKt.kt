/*
 * Adds a toMac extension that passes the byte array to MtUtils.macBytesToHex.
 */
package com.garlevan.android.mikrotikhome.extensions

import com.garlevan.android.mikrotikhome.utils.MtUtils

fun ByteArray.toMac():String = MtUtils.macBytesToHex(this)
