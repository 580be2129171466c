/*
 * Reads a wireless peer's id, interface number and MAC from a Message, with -1 and an empty array
 * when absent.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless

class WirelessRegistration(val msg: Message) {
    val id: Int
        get() = msg.stdId

    val iface: Int
        get() = msg.get(NovaWireless.PEER_DEVICE, -1)

    val mac: ByteArray
        get() = msg.get(NovaWireless.PEER_ADDRESS, ByteArray(0))
}
