package com.garlevan.android.mikrotikhome.modules.more.data

import android.icu.util.Region

/**
 * ISO 3166 country codes: the router lists countries under their numeric codes.
 */
object IsoCodes {
    /** "de" or "DE" gives 276; an unknown code gives -1. */
    fun getIso2NumericCode(iso2: String): Int =
        try {
            Region.getInstance(iso2.uppercase()).numericCode
        } catch (e: IllegalArgumentException) {
            -1
        }
}
