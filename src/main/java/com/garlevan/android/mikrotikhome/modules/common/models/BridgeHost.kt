/*
 * Wraps a bridge host-table message, giving its id, MAC address and interface id, with an empty
 * array and -1 as the defaults passed.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaBridge

class BridgeHost (val msg: Message) {

    fun getId(): Int {
        return msg.stdId
    }

    fun getMac(): ByteArray {
        return msg.get(NovaBridge.ENTRY_MACADDR, byteArrayOf())
    }

    fun getIface(): Int {
        return msg.get(NovaBridge.ENTRY_IFACE, -1)
    }
}
