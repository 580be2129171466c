/*
 * Gathers wireless constants in one object: plain Int codes for frequency modes, bands, channel
 * widths and info commands, and typed Nova ids (u32, raw and u32 array) that carry numeric keys.
 * Bands come in two forms: a sequential BAND_ code, and a BAND_BIT_ mask where each combined mask
 * is the OR of single bits.
 */
package com.garlevan.android.mikrotikhome.api.nova

object NovaWireless {
    val FREQMODE_SUPER: Int = 0
    val FREQMODE_MANUALPOWER: Int = 1
    val FREQMODE_REGDOMAIN: Int = 2
    val REGTABLE: Int = 1
    val INFO: Int = 3
    val PEER_ADDRESS: Nova.raw_id = Nova.raw_id(1)
    val PEER_DEVICE: Nova.u32_id = Nova.u32_id(2)
    val NEWBAND: Nova.u32_id = Nova.u32_id(2074)
    /**
     * Sequential band codes 0 to 11; these are not the BAND_BIT_ mask values below.
     */
    val BAND_2B: Int = 0
    val BAND_2G: Int = 1
    val BAND_2BG: Int = 2
    val BAND_5A: Int = 3
    val BAND_5N: Int = 4
    val BAND_5AN: Int = 5
    val BAND_2N: Int = 6
    val BAND_2BGN: Int = 7
    val BAND_5ANAC: Int = 8
    val BAND_5AC: Int = 9
    val BAND_2GN: Int = 10
    val BAND_5NAC: Int = 11
    /**
     * Uses BAND_2G, which is 1, so this is 1 shl 0 = 1; renumbering BAND_2G moves this bit. The
     * other single bits are 2G = 8, 2N = 1024, 5A = 2, 5N = 512 and 5AC = 1 shl 28.
     */
    val BAND_BIT_2B: Int = 1 shl (BAND_2G - 1)
    val BAND_BIT_2G: Int = 1 shl (4 - 1)
    val BAND_BIT_2N: Int = 1 shl (11 - 1)
    val BAND_BIT_5A: Int = 1 shl (2 - 1)
    val BAND_BIT_5N: Int = 1 shl (10 - 1)
    val BAND_BIT_5AC: Int = 1 shl (29 - 1)
    /**
     * Each combined mask ORs the single bits, for example 2BG = 1 or 8 = 9 and 2BGN = 9 or 1024 =
     * 1033.
     */
    val BAND_BIT_2BG: Int = (BAND_BIT_2B or BAND_BIT_2G)
    val BAND_BIT_2BGN: Int = (BAND_BIT_2BG or BAND_BIT_2N)
    val BAND_BIT_2GN: Int = (BAND_BIT_2G or BAND_BIT_2N)
    val BAND_BIT_5AN: Int = (BAND_BIT_5A or BAND_BIT_5N)
    val BAND_BIT_5ANAC: Int = (BAND_BIT_5AN or BAND_BIT_5AC)
    val BAND_BIT_5NAC: Int = (BAND_BIT_5N or BAND_BIT_5AC)
    val CHANNELS: Int = 22
    val COUNTRIES: Int = 27
    val CHANNELID: Nova.u32_id = Nova.u32_id(2306)
    val CHANNELWIDTH_20: Int = 0
    val CHANNELWIDTH_40: Int = 1
    val CHANNELWIDTH_10: Int = 2
    val CHANNELWIDTH_5: Int = 3
    val COUNTRY: Nova.u32_id = Nova.u32_id(2221)
    val FREQMODE: Nova.u32_id = Nova.u32_id(2220)
    val CURR_REGPEERS: Nova.u32_id = Nova.u32_id(3110)
    val CHANNEL_WIDTH: Nova.u32_id = Nova.u32_id(2075)
    val CURR_THROUGHPUT: Nova.u32_id = Nova.u32_id(3156)
    val CURR_NOISEFLOOR: Nova.u32_id = Nova.u32_id(3157)
    val CURR_SIGTONOISE: Nova.u32_id = Nova.u32_id(3158)
    val INFOCMD_IFACEID: Nova.u32_id = Nova.u32_id(1)
    val INFOCMD_COUNTRYINFO: Int = 1
    val INFOCMD_DEFAULTSCANLIST: Int = 2
    val INFOCMD_SCANLIST: Int = 3
    val INFOCMD_ALLOWEDCHANS: Int = 4
    val INFOCMD_HWINFO: Int = 5
    val INFOCMD_GETFREQS: Int = 6
    val INFOCMD_GETCOUNTRIES: Int = 7
    val INFOCMD_FREQS: Nova.u32_array_id = Nova.u32_array_id(4)
    val INFOCMD_DEFFREQS: Nova.u32_array_id = Nova.u32_array_id(5)
}
