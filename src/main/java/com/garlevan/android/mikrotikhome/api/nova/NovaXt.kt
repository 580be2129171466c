/*
 * Holds three typed Nova ids as shared constants: one u32 id and two bool ids.
 */
package com.garlevan.android.mikrotikhome.api.nova

object NovaXt {
    val LIST_LOG_IN: Nova.u32_id = Nova.u32_id(1102)
    val LIST_LOG_IN_NOT: Nova.bool_id = Nova.bool_id(2002)
    val LIST_LOG_IN_SET: Nova.bool_id = Nova.bool_id(3002)
}
