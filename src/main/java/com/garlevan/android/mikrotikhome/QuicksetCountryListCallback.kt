/*
 * A singleton function object that takes a Message and walks through that message's stdObjects.
 */
package com.garlevan.android.mikrotikhome

import com.garlevan.android.mikrotikhome.api.message.Message

object QuicksetCountryListCallback : (Message) -> Unit {
    override fun invoke(msg: Message) {
        val ctrs = msg.stdObjects
        for (m in ctrs) {

        }
    }

}
