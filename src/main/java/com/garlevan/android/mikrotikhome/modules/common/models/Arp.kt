/*
 * Wraps a router ARP-table message and reads its id, IPv4 address, hardware address and interface
 * id, with 0, an empty array and -1 as the defaults passed.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaArp

class Arp(val msg: Message) {
    fun getId(): Int {
        return msg.stdId
    }

    fun getIp4(): Int {
        return msg.get(NovaArp.IP, 0)
    }

    fun getMac(): ByteArray {
        return msg.get(NovaArp.HWADDR, byteArrayOf())
    }

    fun getIface(): Int {
        return msg.get(NovaArp.DEVICE, -1)
    }
}
