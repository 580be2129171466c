/*
 * Formats an Int with MtUtils.be32toIp; when nonZero is set, 0 gives an empty string instead.
 */
package com.garlevan.android.mikrotikhome.extensions

import com.garlevan.android.mikrotikhome.utils.MtUtils

fun Int.toIP4(nonZero: Boolean = false): String = if (nonZero && this == 0) "" else MtUtils.be32toIp(this)
