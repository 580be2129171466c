/*
 * Holds two fixed lookup tables that are filled once, when the object is first used. bandMap turns
 * NovaWireless band codes into text labels, and chanMap turns a frequency in MHz into a channel
 * label. Both are SparseArray, so calling get with an unlisted key returns null unless the caller
 * passes a default.
 */
package com.garlevan.android.mikrotikhome.modules.more.data

import android.util.SparseArray
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless

object WirelessEnum {
    val bandMap = SparseArray<String>()
    val chanMap = SparseArray<String>()
    /**
     * put replaces any earlier value stored under the same key, so if two NovaWireless band
     * constants were equal, only the later label would remain.
     */
    init {
        // Fill bandMap
        bandMap.put(NovaWireless.BAND_2B, "2GHz-B")
        bandMap.put(NovaWireless.BAND_2G, "2GHz-only-G")
        bandMap.put(NovaWireless.BAND_2BG, "2GHz-B/G")
        bandMap.put(NovaWireless.BAND_2N, "2GHz-only-N")
        bandMap.put(NovaWireless.BAND_2BGN, "2GHz-B/G/N")
        bandMap.put(NovaWireless.BAND_2GN, "2GHz-G/N")
        bandMap.put(NovaWireless.BAND_5A, "5GHz-A")
        bandMap.put(NovaWireless.BAND_5N, "5GHz-only-N")
        bandMap.put(NovaWireless.BAND_5AN, "5GHz-A/N")
        bandMap.put(NovaWireless.BAND_5ANAC, "5GHz-A/N/AC")
        bandMap.put(NovaWireless.BAND_5AC, "5GHz-only-AC")
        bandMap.put(NovaWireless.BAND_5NAC, "5GHz-N/AC")

        // Fill chanMap
        chanMap.put(-1, "auto")
        // Both -1 and 0 read as auto, so either value sent for an automatic channel shows the same
        // label.
        chanMap.put(0, "auto")
        // 2.4 GHz channels 1 to 13 step by 5 MHz from 2412; for example, channel 6 is 2412 + 5 × 5
        // = 2437. Channel 14 breaks the step and sits at 2484.
        chanMap.put(2412, "Channel 1 (2412 MHz)")
        chanMap.put(2417, "Channel 2 (2417 MHz)")
        chanMap.put(2422, "Channel 3 (2422 MHz)")
        chanMap.put(2427, "Channel 4 (2427 MHz)")
        chanMap.put(2432, "Channel 5 (2432 MHz)")
        chanMap.put(2437, "Channel 6 (2437 MHz)")
        chanMap.put(2442, "Channel 7 (2442 MHz)")
        chanMap.put(2447, "Channel 8 (2447 MHz)")
        chanMap.put(2452, "Channel 9 (2452 MHz)")
        chanMap.put(2457, "Channel 10 (2457 MHz)")
        chanMap.put(2462, "Channel 11 (2462 MHz)")
        chanMap.put(2467, "Channel 12 (2467 MHz)")
        chanMap.put(2472, "Channel 13 (2472 MHz)")
        chanMap.put(2484, "Channel 14 (2484 MHz)")
        // 5 GHz keys follow 5000 + 5 × channel; for example, channel 36 gives 5180. The list jumps
        // from 64 to 100 and from 140 to 149, so frequencies in those gaps have no label and get
        // returns null for them.
        chanMap.put(5180, "Channel 36 (5180 MHz)")
        chanMap.put(5200, "Channel 40 (5200 MHz)")
        chanMap.put(5220, "Channel 44 (5220 MHz)")
        chanMap.put(5240, "Channel 48 (5240 MHz)")
        chanMap.put(5260, "Channel 52 (5260 MHz)")
        chanMap.put(5280, "Channel 56 (5280 MHz)")
        chanMap.put(5300, "Channel 60 (5300 MHz)")
        chanMap.put(5320, "Channel 64 (5320 MHz)")
        chanMap.put(5500, "Channel 100 (5500 MHz)")
        chanMap.put(5520, "Channel 104 (5520 MHz)")
        chanMap.put(5540, "Channel 108 (5540 MHz)")
        chanMap.put(5560, "Channel 112 (5560 MHz)")
        chanMap.put(5580, "Channel 116 (5580 MHz)")
        chanMap.put(5600, "Channel 120 (5600 MHz)")
        chanMap.put(5620, "Channel 124 (5620 MHz)")
        chanMap.put(5640, "Channel 128 (5640 MHz)")
        chanMap.put(5660, "Channel 132 (5660 MHz)")
        chanMap.put(5680, "Channel 136 (5680 MHz)")
        chanMap.put(5700, "Channel 140 (5700 MHz)")
        chanMap.put(5745, "Channel 149 (5745 MHz)")
        chanMap.put(5765, "Channel 153 (5765 MHz)")
        chanMap.put(5785, "Channel 157 (5785 MHz)")
        chanMap.put(5805, "Channel 161 (5805 MHz)")
        chanMap.put(5825, "Channel 165 (5825 MHz)")
    }
}
