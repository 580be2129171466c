/*
 * Wraps a DHCP lease message with getters and setters that read and write its fields, including
 * the description, MAC and IP. getName picks a display label from these fields.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaDhcp
import com.garlevan.android.mikrotikhome.utils.MtUtils

class DhcpLease(val msg: Message) {
        fun getId(): Int {
            return msg.stdId;
        }

        fun setId(id: Int) {
            msg.addField(Nova.STD_ID, id);
        }

    fun getDesc(): String? {
        return msg.gets(Nova.STD_DESCR, null)
    }

    fun setDesc(desc: String?) {
        msg.addField(Nova.STD_DESCR, desc)
    }

    fun getHostname(): String? {
        return msg.gets(NovaDhcp.lease.ACTIVE_HOSTNAME, null);
    }

    // First line of the description, else the hostname, else the MAC
    fun getName(): String? {
        // "Office PC\nsecond" gives "Office PC"; a blank first line falls through to the hostname.
        var desc: String? = getDesc()?.split("\n")?.first()
        if ((desc == null) || (desc.isBlank())) {
            desc = getHostname();
        }
        if ((desc == null) || (desc.isBlank())) {
            return MtUtils.macBytesToHex(getMac())
        }
        return desc
    }

    fun getMac(): ByteArray? {
        return msg.getr(NovaDhcp.lease.HWADDR, null)
    }

    fun setMac(mac: ByteArray?) {
        msg.addField(NovaDhcp.lease.HWADDR, mac)
    }

    fun getIp(): Int {
        // Returns -1 when the field is absent, and getAddrList formats that value too.
        return msg.getu(NovaDhcp.lease.IP, -1)
    }

    fun setIp(addr: Int) {
        msg.addField(NovaDhcp.lease.IP, addr)
    }

    fun getActiveIp(): Int {
        return msg.getu(NovaDhcp.lease.ACTIVE_IP, -1)
    }

    /**
     * Returns a single-element array holding the static IP in dotted form.
     */
    fun getAddrList(): Array<String> {
        val ip = getIp();
        return arrayOf(MtUtils.be32toIp(ip));
    }
}
