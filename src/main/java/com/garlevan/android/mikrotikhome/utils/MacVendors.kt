/*
 * Maps the first three bytes of a MAC address to a vendor name. It scans a bundled raw resource
 * for a record with a matching prefix, then looks up that record's one-byte index in an in-memory
 * name table. getVendor checks a per-prefix cache first and only falls back to a full pass over
 * the resource on a miss. It stores whatever it finds, including an empty result, so later lookups
 * of the same prefix skip the resource. Both tables are SparseArray fields on a singleton object,
 * filled on first access and shared by all callers.
 */
package com.garlevan.android.mikrotikhome.utils

import android.content.Context
import android.util.SparseArray
import com.garlevan.android.mikrotikhome.R
import java.io.IOException

object MacVendors {
    /**
     * Index-to-name table filled once in init with 149 consecutive keys, 0x00 through 0x94.
     * getVendor looks up the index byte read from the resource here, and any index outside that
     * range yields the empty default.
     */
    val vendorNames = SparseArray<String>()
    /**
     * Cache of results keyed by the 24-bit prefix that getVendor packs. It starts empty, gains one
     * entry per distinct prefix looked up with a non-null context and MAC, and is never cleared.
     */
    val vendors = SparseArray<String>()
    /**
     * Runs when the object is first touched, so vendorNames is complete before any getVendor call
     * reads it. A name added here is only ever returned if some resource record carries its key as
     * the index byte.
     */
    init{
        vendorNames.put(0x00,"AVM GmbH")
        vendorNames.put(0x01,"Askey Computer Corp")
        vendorNames.put(0x02,"Cambridge Industries(Group) Ltd")
        vendorNames.put(0x03,"China Mobile IOT Company Limited")
        vendorNames.put(0x04,"Elitegroup Computer Systems Ltd")
        vendorNames.put(0x05,"Quanta Computer Inc.")
        vendorNames.put(0x06,"Cisco SPVTG")
        vendorNames.put(0x07,"Oracle Corporation")
        vendorNames.put(0x08,"Cisco Systems Inc.")
        vendorNames.put(0x09,"Technicolor CH USA Inc.")
        vendorNames.put(0x0a,"TCT mobile Ltd")
        vendorNames.put(0x0b,"BlackBerry RTS")
        vendorNames.put(0x0c,"D-Link International")
        vendorNames.put(0x0d,"Alps Electric Ltd")
        vendorNames.put(0x0e,"Cisco-Linksys LLC")
        vendorNames.put(0x0f,"Universal Electronics Inc.")
        vendorNames.put(0x10,"Azurewave Technologies Inc.")
        vendorNames.put(0x11,"Extreme Networks Inc.")
        vendorNames.put(0x12,"Toshiba")
        vendorNames.put(0x13,"IBM Corp")
        vendorNames.put(0x14,"Wistron Neweb Corporation")
        vendorNames.put(0x15,"Ruckus Wireless")
        vendorNames.put(0x16,"Roku Inc.")
        vendorNames.put(0x17,"Hangzhou Hikvision Digital Technology Ltd")
        vendorNames.put(0x18,"Giga-Byte Technology Ltd")
        vendorNames.put(0x19,"HTC Corporation")
        vendorNames.put(0x1a,"Gemtek Technology Ltd")
        vendorNames.put(0x1b,"Palo Alto Networks")
        vendorNames.put(0x1c,"Apple")
        vendorNames.put(0x1d,"Murata Manufacturing Ltd")
        vendorNames.put(0x1e,"Shenzhen RF-Link Technology Ltd")
        vendorNames.put(0x1f,"ARRIS Group Inc.")
        vendorNames.put(0x20,"Samsung Electronics Ltd")
        vendorNames.put(0x21,"3Com Corporation")
        vendorNames.put(0x22,"Ciena Corporation")
        vendorNames.put(0x23,"NEC Platforms Ltd")
        vendorNames.put(0x24,"Sony Corporation")
        vendorNames.put(0x25,"Siemens AG")
        vendorNames.put(0x26,"Actiontec Electronics Inc.")
        vendorNames.put(0x27,"Fujitsu Limited")
        vendorNames.put(0x28,"ASUSTek Computer Inc.")
        vendorNames.put(0x29,"Sony Mobile Communications Inc")
        vendorNames.put(0x2a,"Ericsson AB")
        vendorNames.put(0x2b,"Tecno Mobile Limited")
        vendorNames.put(0x2c,"Juniper Networks")
        vendorNames.put(0x2d,"Sharp Corporation")
        vendorNames.put(0x2e,"Hitron Technologies Inc.")
        vendorNames.put(0x2f,"Vivo Mobile Communication Ltd")
        vendorNames.put(0x30,"Buffalo Inc.")
        vendorNames.put(0x31,"Huawei Technologies Ltd")
        vendorNames.put(0x32,"Guangdong Oppo Mobile Telecommunications Corp Ltd")
        vendorNames.put(0x33,"Raspberry Pi Trading Ltd")
        vendorNames.put(0x34,"Xiaomi Communications Ltd")
        vendorNames.put(0x35,"ZTE Corporation")
        vendorNames.put(0x36,"Samsung Electro-Mechanics(Thailand)")
        vendorNames.put(0x37,"Alcatel-Lucent IPD")
        vendorNames.put(0x38,"Canon Inc.")
        vendorNames.put(0x39,"Sichuan Tianyi Comheart Telecomco Ltd")
        vendorNames.put(0x3a,"TP-Link Technologies Ltd")
        vendorNames.put(0x3b,"SFR")
        vendorNames.put(0x3c,"Fiberhome Telecommunication Technologies Ltd")
        vendorNames.put(0x3d,"Nokia Corporation")
        vendorNames.put(0x3e,"Samsung Electro Mechanics Ltd")
        vendorNames.put(0x3f,"Espressif Inc.")
        vendorNames.put(0x40,"Hewlett Packard Enterprise")
        vendorNames.put(0x41,"Ungermann-Bass Inc.")
        vendorNames.put(0x42,"Xerox Corporation")
        vendorNames.put(0x43,"Itel Mobile Limited")
        vendorNames.put(0x44,"Alcatel-Lucent Shanghai Bell Ltd")
        vendorNames.put(0x45,"Sercomm Corporation.")
        vendorNames.put(0x46,"Google Inc.")
        vendorNames.put(0x47,"Microsoft Mobile Oy")
        vendorNames.put(0x48,"Alcatel Lucent")
        vendorNames.put(0x49,"Microsoft Corporation")
        vendorNames.put(0x4a,"Zhejiang Dahua Technology Ltd")
        vendorNames.put(0x4b,"Weifang Goertek Electronics Ltd")
        vendorNames.put(0x4c,"Hui Zhou Gaoshengda Technology Ltd")
        vendorNames.put(0x4d,"AMPAK Technology Inc.")
        vendorNames.put(0x4e,"Qingdao Hisense Communications Ltd")
        vendorNames.put(0x4f,"Nokia")
        vendorNames.put(0x50,"Sichuan AI-Link Technology Ltd")
        vendorNames.put(0x51,"Tenda Technology LtdDongguan branch")
        vendorNames.put(0x52,"LG Electronics (Mobile Communications)")
        vendorNames.put(0x53,"Nintendo Ltd")
        vendorNames.put(0x54,"Nokia Danmark A/S")
        vendorNames.put(0x55,"ZyXEL Communications Corp")
        vendorNames.put(0x56,"Aruba Networks HP")
        vendorNames.put(0x57,"RIM")
        vendorNames.put(0x58,"Seiko Epson Corporation")
        vendorNames.put(0x59,"Skyworth Digital Technology(Shenzhen) Ltd")
        vendorNames.put(0x5a,"Mellanox Technologies Inc.")
        vendorNames.put(0x5b,"Motorola Mobility LLC, a Lenovo Company")
        vendorNames.put(0x5c,"2Wire Inc.")
        vendorNames.put(0x5d,"Aerohive Networks Inc.")
        vendorNames.put(0x5e,"Netgear")
        vendorNames.put(0x5f,"Taicang T&W Electronics")
        vendorNames.put(0x60,"Shenzhen Gongjin Electronics Ltd")
        vendorNames.put(0x61,"Pegatron Corporation")
        vendorNames.put(0x62,"Texas Instruments")
        vendorNames.put(0x63,"Amazon Technologies Inc.")
        vendorNames.put(0x64,"Cisco Meraki")
        vendorNames.put(0x65,"Shenzhen YOUHUA Technology Ltd")
        vendorNames.put(0x66,"Belkin International Inc.")
        vendorNames.put(0x67,"Technicolor")
        vendorNames.put(0x68,"Shenzhen Fast Technologies Ltd")
        vendorNames.put(0x69,"Lenovo Mobile Communication Technology Ltd")
        vendorNames.put(0x6a,"Raspberry Pi Foundation")
        vendorNames.put(0x6b,"Tattile SRL")
        vendorNames.put(0x6c,"Sichuan Changhong Electric Ltd")
        vendorNames.put(0x6d,"Hon Hai Precision Ind Ltd")
        vendorNames.put(0x6e,"Shenzhen TINNO Mobile Technology Corp.")
        vendorNames.put(0x6f,"China Mobile Group Device Ltd")
        vendorNames.put(0x70,"Avaya Inc")
        vendorNames.put(0x71,"Private")
        vendorNames.put(0x72,"Compal Information (Kunshan) Ltd")
        vendorNames.put(0x73,"Chongqing Fugui Electronics Ltd")
        vendorNames.put(0x74,"Integrated Device Technology (Malaysia) Sdn. Bhd.")
        vendorNames.put(0x75,"FN-Link Technology Limited")
        vendorNames.put(0x76,"MikroTik")
        vendorNames.put(0x77,"AVM Audiovisuelles Marketing und Computersysteme GmbH")
        vendorNames.put(0x78,"BSkyB Ltd")
        vendorNames.put(0x79,"HMD Global Oy")
        vendorNames.put(0x7a,"eero Inc.")
        vendorNames.put(0x7b,"Intel Corporation")
        vendorNames.put(0x7c,"LG Electronics")
        vendorNames.put(0x7d,"D-Link Corporation")
        vendorNames.put(0x7e,"Shenzhen Bilian Electronic Ltd")
        vendorNames.put(0x7f,"LG Innotek")
        vendorNames.put(0x80,"Universal Global Scientific Industrial Ltd")
        vendorNames.put(0x81,"New H3C Technologies Ltd")
        vendorNames.put(0x82,"IEEE Registration Authority")
        vendorNames.put(0x83,"Ubiquiti Networks Inc.")
        vendorNames.put(0x84,"Liteon Technology Corporation")
        vendorNames.put(0x85,"Micro-Star International")
        vendorNames.put(0x86,"Motorola (Wuhan) Mobility Technologies Communication Ltd")
        vendorNames.put(0x87,"Hangzhou H3C Technologies Ltd")
        vendorNames.put(0x88,"Dell Inc.")
        vendorNames.put(0x89,"ADB Broadband Italia")
        vendorNames.put(0x8a,"Huawei Device Ltd")
        vendorNames.put(0x8b,"Sony Interactive Entertainment Inc.")
        vendorNames.put(0x8c,"Arcadyan Corporation")
        vendorNames.put(0x8d,"MitraStar Technology Corp.")
        vendorNames.put(0x8e,"Nortel Networks")
        vendorNames.put(0x8f,"3Com Europe Ltd")
        vendorNames.put(0x90,"Sagemcom Broadband SAS")
        vendorNames.put(0x91,"Brocade Communications Systems Inc.")
        vendorNames.put(0x92,"Arcadyan Technology Corporation")
        vendorNames.put(0x93,"Hewlett-Packard Company")
        vendorNames.put(0x94,"HUMAX Ltd")
    }

    /**
     * MAC vendor decoder for first 3 bytes of MAC addr
     * @param ctx application context
     * @param mac MAC addr
     * @return vendor string or ""
     */
    @Throws(IOException::class)
    fun getVendor(ctx: Context?, mac: ByteArray?): String {

        // A null context or MAC returns the empty string without reading or filling the cache.
        // Otherwise mac must hold at least three bytes, or indexing it throws.
        if(mac!=null && ctx!=null){
            // Packs the three bytes into one Int, with the masks undoing sign extension of
            // Kotlin's signed Byte. Example: bytes 0x12, 0x9A, 0xFE give 0x120000; then 0x9A as
            // Int is -102, so shl 8 gives 0xFFFF9A00, masked to 0x9A00; and 0xFE as Int is -2,
            // masked to 0xFE. The key is 0x129AFE.
            val key = mac[0].toInt().shl(16).and(0xff0000) or mac[1].toInt().shl(8).and(0xff00) or mac[2].toInt().and(0xff)
            val cached = vendors[key];
            // A cached empty string is non-null, so prefixes that matched no vendor also return
            // here on later calls.
            if(cached!=null) return cached

            // 7-byte records: OUI prefix in bytes 0..2, vendor index in byte 6
            val vouis = ctx.resources.openRawResource(R.raw.voui)
            // One reusable buffer for a single record; each read overwrites all seven bytes in
            // place.
            val entry = ByteArray(7);
            // Stays -1 when no record matches. -1 masked with 0xff becomes 255, which has no entry
            // in vendorNames, so the lookup falls to the empty default.
            var id:Byte = -1
            // Reads the whole resource without stopping at a match. If several records share a
            // prefix, the last one read wins, and every uncached lookup costs a full pass.
            while(vouis.available()>0){
                vouis.read(entry,0,7)
                // Only the first three bytes of mac and of the record are compared; any further
                // bytes of mac play no part.
                if(mac[0]==entry[0]&&mac[1]==entry[1]&&mac[2]==entry[2]){
                    id = entry[6];
                }
            }
            vouis.close()

            // Masking with 0xff turns the signed index byte into 0..255, so indexes from 0x80 up
            // still reach their names; for example, byte -108 becomes 0x94.
            val vendor=vendorNames.get(id.toInt() and 0xff,"")
            // Stores the result even when it is empty, under the packed prefix, so the next call
            // for this prefix returns at the cache check.
            vendors.put(key,vendor)
            return vendor
        }
        return ""
    }

}
