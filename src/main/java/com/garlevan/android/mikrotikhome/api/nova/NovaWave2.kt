/*
 * Holds two Nova constants: a plain ID and a key built from u32_id.
 */
package com.garlevan.android.mikrotikhome.api.nova

import com.garlevan.android.mikrotikhome.api.nova.Nova.u32_id

object NovaWave2 {
    val ID_COUNTRYNAMES = 6
    val IFACEMON_REGPEERS = u32_id( 0x7801)
}
