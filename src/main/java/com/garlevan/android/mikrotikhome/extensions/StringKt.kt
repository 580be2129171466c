/*
 * Adds toBe32 and toMacBytes, which pass the string to MtUtils.ipToBe32 and
 * MtUtils.addressToBytes.
 */
package com.garlevan.android.mikrotikhome.extensions

import com.garlevan.android.mikrotikhome.utils.MtUtils

fun String.toBe32(): Int = MtUtils.ipToBe32(this)
fun String.toMacBytes():ByteArray = MtUtils.addressToBytes(this)
