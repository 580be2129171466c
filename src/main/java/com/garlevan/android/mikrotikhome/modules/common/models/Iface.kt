/*
 * Wraps one interface record held in a Message and exposes its fields as read-only properties.
 * Each getter reads the message again on every access and substitutes a default when the field is
 * absent, so nothing is cached. A few properties turn raw values into display text: ethname
 * rebuilds the port label from lname, ratePair looks up the speed table by index, and the two
 * frequency properties sort the band code into a 2 GHz group, a 5 GHz group or "Unknown".
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaDevice
import com.garlevan.android.mikrotikhome.api.nova.NovaEth
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless

class Iface(val msg: Message) {
    val id get() = msg.getStdId()

    val type get() = msg.get(NovaDevice.TYPE, 0)
    val name: String get() = msg.get(NovaDevice.UNAME, "")
    val lname: String get() = msg.get(NovaDevice.LNAME, "")

    /**
     * Strips every "eth" from lname and, if the remainder parses as an integer, shows it one
     * higher. For example, "eth0" becomes "Eth 1" and "eth3" becomes "Eth 4". "ether1" leaves
     * "er1", which does not parse, so the raw "ether1" is returned.
     */
    val ethname get(): String {
        val number = lname.replace("eth", "").toIntOrNull()
        return if (number != null)
            "Eth " + (1 + number)
        else lname
    }

    val rxRate get() = msg.get(NovaDevice.ANSW_RX_B_64, 0L)

    val txRate get() = msg.get(NovaDevice.ANSW_TX_B_64, 0L)

    val lastLinkUpTime get() = msg.get(NovaDevice.LAST_LINK_UP_TIME, 0)
    val lastLinkDownTime get() = msg.get(NovaDevice.LAST_LINK_DOWN_TIME, 0)

    val linkDowns get() = msg.get(NovaDevice.LINK_DOWNS, 0)

    val rate get() = msg.get(NovaEth.RATE, 0)
    /**
     * A rate code outside the table's indices, whether negative or past the end, falls back to the
     * first entry instead of throwing.
     */
    val ratePair get() = NovaEth.rates.getOrNull(rate) ?: NovaEth.rates[0]


    /**
     * Defaults to -1 when the message has no band field. In both frequency properties, any code
     * not listed there falls to "Unknown".
     */
    val bandid get() = msg.get(NovaWireless.NEWBAND, -1)

    val frequencyName get() = when (bandid) {
        NovaWireless.BAND_2B,
        NovaWireless.BAND_2G,
        NovaWireless.BAND_2BG,
        NovaWireless.BAND_2BGN,
        NovaWireless.BAND_2GN,
        NovaWireless.BAND_2N -> "WiFi 2"

        NovaWireless.BAND_5A,
        NovaWireless.BAND_5N,
        NovaWireless.BAND_5AN,
        NovaWireless.BAND_5ANAC,
        NovaWireless.BAND_5AC,
        NovaWireless.BAND_5NAC -> "WiFi 5"

        else -> "Unknown"
    }

    /**
     * Uses the same two groups of band constants as frequencyName, so a band added to one list
     * must also be added to the other.
     */
    val frequencyStr
        get() = when (bandid) {
            NovaWireless.BAND_2B,
            NovaWireless.BAND_2G,
            NovaWireless.BAND_2BG,
            NovaWireless.BAND_2BGN,
            NovaWireless.BAND_2GN,
            NovaWireless.BAND_2N -> "2 GHz"

            NovaWireless.BAND_5A,
            NovaWireless.BAND_5N,
            NovaWireless.BAND_5AN,
            NovaWireless.BAND_5ANAC,
            NovaWireless.BAND_5AC,
            NovaWireless.BAND_5NAC -> "5 GHz"

            else -> "Unknown"
        }
}
