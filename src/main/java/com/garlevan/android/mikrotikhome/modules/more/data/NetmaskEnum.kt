/*
 * Labels netmasks for prefixes /8 to /30: masks looks a label up by its integer mask, and
 * stringArray lists the same labels in prefix order.
 */
package com.garlevan.android.mikrotikhome.modules.more.data

import android.util.SparseArray
import com.garlevan.android.mikrotikhome.utils.MtUtils

object NetmaskEnum {
    val masks = SparseArray<String>()

    init {
        for (i in 8..30) {
            val mask = MtUtils.len2netmask(i)
            masks.put(mask, "${MtUtils.be32toIp(mask)} (/$i)")
        }
    }

    val stringArray: Array<String>
        get() = Array(masks.size()) {
            "unknown"
        }.also {
            for (i in 8..30) {
                // Index i - 8 puts /8 at slot 0 and /30 at slot 22.
                it[i - 8] = "${MtUtils.be32toIp(MtUtils.len2netmask(i))} (/$i)"
            }
        }
}
