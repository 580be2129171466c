/*
 * Exposes a country's name (empty if absent) and stdId straight from its Message.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova

class WlanCountry(val msg: Message) {
    val name: String
        get() = msg.get(Nova.STD_NAME, "")

    val stdId: Int
        get() = msg.stdId
}
