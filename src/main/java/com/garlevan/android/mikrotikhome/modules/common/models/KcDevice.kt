/*
 * Represents one device entry backed by a Message. Its mutable properties write back into that
 * same message through addField, so the message carries every change. The address properties walk
 * the nested IP_LIST messages on each access. addrList then formats them as text, listing all IPv4
 * entries before any IPv6 ones.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.utils.MtUtils

class KcDevice(val msg: Message) {

    var id: Int get() = msg.getStdId()
        set(value) { msg.addField(Nova.STD_ID, value) }
    var name: String? get() = msg.gets(Nova.STD_NAME,null)
        set(value) { msg.addField(Nova.STD_NAME,value) }
    var mac: ByteArray? get() = msg.getr(NovaKc.MAC, null)
        set(value) { msg.addField(NovaKc.MAC, value) }
    var user: Int get() = msg.getu(NovaKc.USER_ID, -1)
        set(value) { msg.addField(NovaKc.USER_ID,value) }

    /**
     * Keeps only the nested entries that actually have ADDR4, so entries holding just an IPv6
     * address are skipped. The list is rebuilt on every read.
     */
    val ip4: List<Int> get() = ArrayList<Int>().apply {
        msg.getM(NovaKc.IP_LIST, emptyArray()).forEach {
            if(it.has(NovaKc.ADDR4)) add(it.get(NovaKc.ADDR4,0))
        }
    }

    val ip6: List<ByteArray> get() = ArrayList<ByteArray>().apply { msg.getM(NovaKc.IP_LIST, emptyArray()).forEach { if (it.has(NovaKc.ADDR6)) add(it.get(NovaKc.ADDR6, byteArrayOf())) } }

    val rateUp: Int? get() = msg.getu(NovaKc.RATE_UP, 0)
    val rateDown: Int? get()= msg.getu(NovaKc.RATE_DOWN, 0)
    val bytesUp: Long? get() = msg.getq(NovaKc.BYTES_UP, 0L)
    val bytesDown: Long? get()= msg.getq(NovaKc.BYTES_DOWN, 0L)
    val activity: String get() = msg.gets(NovaKc.DNS_ACTIVITY,"")

    /**
     * Because ip4 and ip6 are built separately, an IP_LIST entry holding both kinds of address
     * shows up in two places: its IPv4 text in the first block and its IPv6 text in the second.
     */
    val addrList: Array<String> get() = ArrayList<String>().apply {
        ip4.forEach {
            add(MtUtils.be32toIp(it))
        }
        ip6.forEach {
            add(MtUtils.ipv6BytesToHex(it))
        }
    }.toTypedArray()
}
