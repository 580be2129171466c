/*
 * Holds one router found by network discovery: the packet constructor pulls the identity, version,
 * board name and MAC out of a discovery reply, scanning its payload for zero, tag, zero, length
 * entries, and records when it was seen. A second constructor builds the same record from plain
 * strings. A list owner can merge a fresh sighting into an existing entry with update and drop
 * stale ones with isOld. The shared companion table maps board names, by full regex match, to a
 * display name and drawable resources. Entries are tried in order, and the first match wins.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.utils.MtUtils
import java.net.DatagramPacket

class Routerboard {
    var ip        = ""
    var mac       = ""
    /**
     * Raw MAC bytes from the MACADDR entry; macIsEmpty treats any length other than 6 as no MAC.
     */
    var rawMac    = ByteArray(0)
    var identity  = ""
    var version   = ""
    var boardname = ""
        private set
    private var uptime    = 0
    /**
     * Wall-clock millis of the last sighting; it only moves forward, through updateTime, and isOld
     * compares against it.
     */
    private var updated: Long = 0

    /**
     * Each value is the tag byte that readRawRouterData expects at offset i+1 of an entry.
     */
    enum class DiscoveryTag (val value: Int) {
        DISCOVERY_TAG_MACADDR(1),
        DISCOVERY_TAG_CANUNPACK(2),
        DISCOVERY_TAG_HEADERUNPACK(3),
        DISCOVERY_TAG_DATAUNPACK(4),
        DISCOVERY_TAG_IDENTITY(5),
        DISCOVERY_TAG_PEEK(6),
        DISCOVERY_TAG_VERSION(7),
        DISCOVERY_TAG_PLATFORM(8),
        DISCOVERY_TAG_MAXAGRSIZE(9),
        DISCOVERY_TAG_UPTIME(10),
        DISCOVERY_TAG_SOFTWAREID(11),
        DISCOVERY_TAG_BOARDNAME(12),
        DISCOVERY_TAG_SWITCHBOARD(13),
        DISCOVERY_TAG_MAX(14);
    }

    /**
     * Parses recvPacket.data; a tag that is not present leaves its field as an empty string.
     */
    constructor(recvPacket: DatagramPacket) {
        val data = recvPacket.data

        this.identity  = readRouterData(data, DiscoveryTag.DISCOVERY_TAG_IDENTITY)
        this.version   = readRouterData(data, DiscoveryTag.DISCOVERY_TAG_VERSION)
        this.boardname = readRouterData(data, DiscoveryTag.DISCOVERY_TAG_BOARDNAME)

        this.updated = System.currentTimeMillis()

        // substring(1) drops the first character, the "/" that InetAddress.toString puts before
        // the literal address when no host name is set.
        this.setAddress(recvPacket.address.toString().substring(1), readRawRouterData(data, DiscoveryTag.DISCOVERY_TAG_MACADDR))

        // Must run after setAddress, because the hex form is built from rawMac.
        this.mac = MtUtils.macBytesToHex(this.rawMac)
    }

    /**
     * True only with a non-empty IP, a 6-byte MAC and a board name, and the IP must parse as IPv4
     * or IPv6; for example "fe80::1%wlan0" is checked as "fe80::1".
     */
    fun isRouterboard(): Boolean {
        // Strip an IPv6 zone index ("%iface") before validating the address
        var rIp = this.ip
        val percentIndex = rIp.indexOf("%")
        if (percentIndex != -1) {
            rIp = rIp.substring(0, percentIndex)
        }

        if (rIp.isEmpty() || this.macIsEmpty() || this.boardname.isEmpty()) {
            return false
        }

        return MtUtils.isIPv4(rIp) || MtUtils.isIPv6(rIp)
    }

    /**
     * String(ByteArray) decodes with the platform default charset.
     */
    fun readRouterData(packet: ByteArray, identifier: DiscoveryTag): String {
        return String(this.readRawRouterData(packet, identifier))
    }

    // Finds the first entry laid out as 0, tag, 0, length and returns its value bytes
    fun readRawRouterData(packet: ByteArray, identifier: DiscoveryTag): ByteArray {
        // For example, bytes 0,5,0,3,'a','b','c' with IDENTITY (5) give "abc". The loop bound
        // size-4 keeps i+3 in range, a value cut off by the end of the packet comes back shorter,
        // and no match gives an empty array.
        val rawData: MutableList<Byte> = ArrayList<Byte>()

        var i = 0
        while (i < packet.size - 4) {

            if (packet[i].toInt() == 0 && packet[i + 1].toInt() == identifier.value && packet[i + 2].toInt() == 0) {
                var dataLen = packet[i + 3].toInt()

                i += 4
                while (dataLen > 0 && i < packet.size) {
                    rawData.add(packet[i++])
                    dataLen--
                }

                break
            }
            i++
        }

        // Copies the collected bytes into a plain array for the caller.
        val output = ByteArray(rawData.size)
        for (i2 in output.indices) {
            output[i2] = rawData[i2]
        }
        return output
    }

    /**
     * rawMac stays empty here, so isRouterboard is false; updated stays 0, so isOld holds for any
     * time past two minutes.
     */
    constructor(ip: String, mac: String, identity: String, boardname: String) {
        this.ip        = ip
        this.mac       = mac
        this.identity  = identity
        this.boardname = boardname
    }

    fun setAddress(ip: String, mac: ByteArray) {
        this.ip = ip
        this.rawMac = mac
    }

    fun macIsEmpty(): Boolean {
        return this.rawMac.size != 6
    }

    /**
     * Keeps the later of the two timestamps, so merging an older sighting never makes the entry
     * look fresher or staler.
     */
    fun updateTime(device: Routerboard) {
        if (device.updated > this.updated) {
            this.updated = device.updated
        }
    }

    /**
     * Copies the text fields but not rawMac, so macIsEmpty and isRouterboard keep reflecting this
     * object's own bytes.
     */
    fun update(rb: Routerboard) {
        this.ip = rb.ip
        this.mac = rb.mac
        this.identity = rb.identity
        this.version = rb.version
        this.boardname = rb.boardname
        this.updateTime(rb)
    }

    /**
     * With updated=1000 and time=121001, 1000+120000=121000 is below 121001, so the entry is old;
     * at time=121000 it is not.
     */
    fun isOld(time: Long): Boolean {
        return (this.updated + DISCOVER_TIMEOUT) < time
    }

    val displayName: String
        get() = findDescByName(this.boardname, RouterboardDesc(this.boardname, this.boardname, defres, defres)).displayname


    companion object {
        data class RouterboardDesc(val regex: String, val displayname: String, val imgsm: Int, val imgmd: Int)

        val defres = R.drawable.ic_mt_antena_gray_24dp
        val default = RouterboardDesc("MikroTik", "MikroTik", defres, defres)

        /**
         * Regex.matches needs the whole string to match, so "RB941-2nD-TC" skips the "RB941-2nD"
         * entry and reaches its own entry. "?" makes the preceding R optional, and "\\+" matches a
         * literal plus.
         */
        val boardImgDict: MutableList<RouterboardDesc> = ArrayList<RouterboardDesc>()
        init {
            boardImgDict.add(RouterboardDesc("RBD52G-5HacD2HnD.*", "hAP ac\u00B2", R.drawable.hap_ac2_md, R.drawable.hap_ac2_md))
            boardImgDict.add(RouterboardDesc("RB931-2nD", "hAP mini", R.drawable.hap_mini_md, R.drawable.hap_mini_md))
            boardImgDict.add(RouterboardDesc("RB941-2nD", "hAP lite", R.drawable.hap_lite_md, R.drawable.hap_lite_md))
            boardImgDict.add(RouterboardDesc("RB941-2nD-TC", "hAP lite TC", R.drawable.hap_lite_tc_md, R.drawable.hap_lite_tc_md))
            boardImgDict.add(RouterboardDesc("RBmAPL-2nD", "mAP lite", R.drawable.map_lite_md, R.drawable.map_lite_md))
            boardImgDict.add(RouterboardDesc("RBcAPL-2nD", "cAP Lite", R.drawable.cap_lite_md, R.drawable.cap_lite_md))
            boardImgDict.add(RouterboardDesc("RBmAP2nD", "mAP", R.drawable.map_md, R.drawable.map_md))
            boardImgDict.add(RouterboardDesc("RB951Ui-2nD", "hAP", R.drawable.hap_md, R.drawable.hap_md))
            boardImgDict.add(RouterboardDesc("RBwAPG-5HacT2HnD", "wAP", R.drawable.wap_md, R.drawable.wap_md))
            boardImgDict.add(RouterboardDesc("RBwAP2nD", "wAP", R.drawable.wap_md, R.drawable.wap_md))
            boardImgDict.add(RouterboardDesc("RBwAPG-5HacT2HnD-BE", "wAP BE", R.drawable.wap_be_md, R.drawable.wap_be_md))
            boardImgDict.add(RouterboardDesc("RBwAP2nD-BE", "wAP BE", R.drawable.wap_be_md, R.drawable.wap_be_md))
            boardImgDict.add(RouterboardDesc("RBwsAP-5Hac2nD", "wsAP ac lite", R.drawable.wsap_ac_lite_md, R.drawable.wsap_ac_lite_md))
            boardImgDict.add(RouterboardDesc("RBcAP2nD", "cAP", R.drawable.cap_md, R.drawable.cap_md))
            boardImgDict.add(RouterboardDesc("RB952Ui-5ac2nD", "hAP ac lite", R.drawable.hap_ac_lite_md, R.drawable.hap_ac_lite_md))
            boardImgDict.add(RouterboardDesc("RB952Ui-5ac2nD-TC", "hAP ac lite TC", R.drawable.hap_ac_lite_tc_md, R.drawable.hap_ac_lite_tc_md))
            boardImgDict.add(RouterboardDesc("RB951Ui-2HnD", "RB951Ui-2HnD", R.drawable.rb951_md, R.drawable.rb951_md))
            boardImgDict.add(RouterboardDesc("RBcAPGi-5acD2nD", "cAP ac", R.drawable.cap_ac_md, R.drawable.cap_ac_md))
            boardImgDict.add(RouterboardDesc("RBwAPR-2nD", "wAP R", R.drawable.wap_r_md, R.drawable.wap_r_md))
            boardImgDict.add(RouterboardDesc("RB951G-2HnD", "RB951G-2HnD", R.drawable.rb951g_md, R.drawable.rb951g_md))
            boardImgDict.add(RouterboardDesc("RB2011UiAS-2HnD", "RB2011", R.drawable.rb2011_md, R.drawable.rb2011_l))
            boardImgDict.add(RouterboardDesc("RB962UiGS-5HacT2HnT", "hAP ac", R.drawable.hap_ac_md, R.drawable.hap_ac_md))
            boardImgDict.add(RouterboardDesc("RBD25GR?-5HPacQD2HPnD", "Audience", R.drawable.audience_md, R.drawable.audience_md))
            boardImgDict.add(RouterboardDesc("RBD53GR-5HacD2HnD&R11e-LTE6", "hAP ac³ LTE6 kit", R.drawable.hap_ac3_md, R.drawable.hap_ac3_md))
            boardImgDict.add(RouterboardDesc("RBD53G-5HacD2HnD.*", "Chateau", R.drawable.chateau_md, R.drawable.chateau__l))
            boardImgDict.add(RouterboardDesc("RB4011iGS\\+5HacQ2HnD-IN", "RB4011", R.drawable.rb4011_md, R.drawable.rb4011_md))
            boardImgDict.add(RouterboardDesc("RBLtAP.*", "LtAP", R.drawable.ltap_md, R.drawable.ltap_md))
            boardImgDict.add(RouterboardDesc("RB912R.*", "LtAP mini", R.drawable.ltap_mini_md, R.drawable.ltap_mini_l))
        }

        /**
         * If the board resolves to the default image and a fallback name is given, that name is
         * looked up instead; the fallback's result may itself be the default.
         */
        fun getMdImageRes (boardname: String, fallback: String = ""): Int {
            val rbdesc = findDescByName(boardname)
            if (rbdesc.imgmd == defres && fallback.isNotEmpty()) {
                return findDescByName(fallback).imgmd
            }
            return rbdesc.imgmd
        }

        /**
         * Builds a Regex for each entry on every call and returns the first entry whose pattern
         * matches the full name.
         */
        fun findDescByName (boardname: String, fallback: RouterboardDesc = default): RouterboardDesc {
            for (rb in boardImgDict) {
                if (Regex(rb.regex).matches(boardname)) {
                    return rb
                }
            }
            return fallback
        }

        /**
         * Two minutes in milliseconds, which is 120000.
         */
        private val DISCOVER_TIMEOUT: Long = 2 * 60 * 1000
    }

    val imageRes: Int
        get() = getMdImageRes (this.boardname)

    /**
     * IPs are compared ignoring case. An empty mac on this side skips the MAC check, so a record
     * built without a MAC equals any device with the same IP.
     */
    override fun equals(other: Any?): Boolean {
        val d = other as? Routerboard
        return if (null == d)
            false
        else
            ((this.mac.isEmpty() || mac.equals(d.mac, true)) && this.ip.equals(d.ip, true))
    }
}
