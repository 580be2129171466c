/*
 * Wraps a router message describing a client device and derives display data from it: name,
 * traffic rates and counters, IPv4 address, MAC and a device type stored inside the name.
 * collectDetails links the device to a bridge host and an interface taken from a RouterActivity.
 * Band, rate and interface names come from that interface, so they return defaults until a host
 * and interface have been found. A ttl counter, refilled by resetTtl and lowered by ttl(), lets a
 * caller count down a device's remaining lifetime. The companion maps type ids to a drawable and a
 * label string.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import android.util.SparseArray
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.RouterActivity
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaBridge
import com.garlevan.android.mikrotikhome.api.nova.NovaDevice
import com.garlevan.android.mikrotikhome.api.nova.NovaEth
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless
import com.garlevan.android.mikrotikhome.utils.MtUtils

class Device(val msg : Message) {
    companion object {
        const val DUMMY_NAME = "system-dummy"
        /**
         * The value resetTtl restores; ten ttl() calls then bring the counter to 0.
         */
        const val DEFAULT_TTL = 10

        /**
         * Each key is a type id from -4 to 8 and maps to a drawable and a label string resource;
         * -1 is the fallback for any id not listed.
         */
        val deviceTypes:SparseArray<Pair<Int,Int>> = SparseArray<Pair<Int,Int>>().apply {
            put(-4,Pair(R.drawable.ic_mt_antena_48px,R.string.device_type_mikrotik))
            put(-3,Pair(R.drawable.ic_ethernet,R.string.device_type_ethernet))
            put(-2,Pair(R.drawable.ic_wifi_black_24dp,R.string.device_type_wireless))
            put(-1,Pair(R.drawable.ic_help_outline_black_24dp,R.string.device_type_unknown))
            put(0,Pair(R.drawable.ic_devices_black_24dp,R.string.device_type_genric))
            put(1,Pair(R.drawable.ic_computer_black_24dp,R.string.device_type_pc_laptop))
            put(2,Pair(R.drawable.ic_smartphone_black_24dp,R.string.device_type_phone_tablet))
            put(3,Pair(R.drawable.ic_baseline_tv_24,R.string.device_type_tv))
            put(4,Pair(R.drawable.ic_storage_black_24dp,R.string.device_type_server))
            put(5,Pair(R.drawable.ic_router_black_24dp,R.string.device_type_router))
            put(6,Pair(R.drawable.ic_lightbulb_outline_black_24dp,R.string.device_type_iot))
            put(7,Pair(R.drawable.ic_videogame_asset_black_24dp,R.string.device_type_console))
            put(8,Pair(R.drawable.ic_video_outline,R.string.device_type_camera))

        }

        fun getTypeForId(id: Int) : Pair<Int, Int>{
            // An id missing from the table, such as 42, gets the -1 entry with the unknown icon
            // and label.
            return deviceTypes.get(id, deviceTypes.get(-1))
        }
        fun  getIconRes(id: Int) : Int{
            return getTypeForId(id).first
        }
        fun getTypeOptions():List<Pair<Int,Int>>{
            val res = ArrayList<Pair<Int,Int>>()
            // SparseArray keeps its keys sorted, so the list runs from -4 up to 8 and pairs each
            // type id with its label resource, not its drawable.
            for (i in 0 until deviceTypes.size()) {
                val k = deviceTypes.keyAt(i)
                res.add(Pair(k, deviceTypes.get(k).second))
            }
            return res;
        }
    }
    /**
     * Set by collectDetails; null makes isDisconnected true.
     */
    var host: BridgeHost? = null
    /**
     * Only replaced by collectDetails while a host is known, so it keeps its old value when the
     * host is lost.
     */
    var iface: Iface? = null
    /**
     * Starts at 0, so ttl() returns 0 until resetTtl has been called.
     */
    private var ttl: Int = 0

    /**
     * The setter writes the field into msg, so the change travels with the wrapped message.
     */
    var userid : Int
        get() = msg.get(NovaKc.USER_ID,-1)
        set(value) { msg.addField(NovaKc.USER_ID, value) }

    /**
     * Rates are read as Int and widened, while the byte counters below are read directly as Long.
     */
    val txRate: Long
        get() = msg.get(NovaKc.RATE_UP,0).toLong()

    val rxRate: Long
        get() =msg.get(NovaKc.RATE_DOWN,0).toLong()

    val txBytes: Long
        get() =msg.get(NovaKc.BYTES_UP,0L)

    val rxBytes: Long
        get() =msg.get(NovaKc.BYTES_DOWN,0L)

    val addressStr: String
        get() {
            var res = ""
            // An address of 0 gives an empty string rather than a dotted zero address.
            if (ip4 != 0){
                res = MtUtils.be32toIp(ip4)
            }
            return res
        }

    var name: String
        get() = msg.get(Nova.STD_NAME,"")
        set(value) { msg.addField(Nova.STD_NAME,value) }

    val macStr: String
        get() = MtUtils.macBytesToHex(mac)

    val lastActivity: Int
        get() = msg.getu(NovaKc.LAST_ACTIVITY,  -1)

    // The device type id is kept as a ";<id>" suffix of the name
    var icon:Int
        get() {
            // For "Laptop;1" the last part 1 is a known key, so 1 is returned; "Laptop;99" and
            // "Laptop" both give -1.
            val res = this.name.split(";");
            val l = res.size
            if (l > 1 && MtUtils.isNumeric(res.last())) {
                val id = res.last().toInt()
                if (deviceTypes.indexOfKey(id) >= 0) {
                    return id;
                }
            }
            return -1
        }
        set(value) {
            val str = this.name.split(";");
            // A name with no ';' gets the suffix appended; otherwise everything after the first
            // ';' is replaced, so "a;b;3" set to 5 becomes "a;5".
            if (str.size < 2){
                name = name + ";" + value
            }else{
                name = str[0] + ";" + value
            }
        }

    val isDisconnected: Boolean
        get() = (host == null)

    val isInactive: Boolean
        get() = (rxRate <= 0) && (txRate <= 0)


    val isDynamic: Boolean
        get() {
            return msg.get(Nova.STD_DYNAMIC, false)
        }

    // First non-zero IPv4 address from the address list
    val ip4: Int
        get() {
            // Without an IP_LIST field the default is a list holding one empty Message, whose
            // ADDR4 reads as 0.
            val arr = msg.get(NovaKc.IP_LIST, arrayOf(Message()))
            if (arr.isEmpty()) {
                return 0
            }
            for (item in arr) {
                val addr = item.get(NovaKc.ADDR4, 0)
                if (addr != 0) {
                    return addr
                }
            }
            // Reached only when every entry is 0, so it returns 0 as well.
            return arr[0].get(NovaKc.ADDR4, 0)
        }

    val lname: String
        get(){
            return iface?.lname ?: ""
        }

    val mac : ByteArray
        get(){
            return  msg.get(NovaKc.MAC, byteArrayOf());
        }

    val band: Int
        get()  {
            // Returns 0 when no interface is linked yet; getIfaceName and the frequency methods
            // classify this value.
            return iface?.bandid ?: 0;
        }

    val ifaceType: Int
        get()  = iface?.type ?: 0

    val rate: Int
        get(){
            return  iface?.rate ?: 0;
        }

    val ratePair: Pair<String, String>
    get(){
        val r = NovaEth.rates;
        // rate is used as an index into NovaEth.rates; a negative or too large index falls back to
        // the first entry.
        return r.getOrNull(rate) ?: r[0];
    }

    val iconRes: Int
        get() = getIconRes(icon)


    fun resetTtl() {
        ttl = DEFAULT_TTL
    }

    /**
     * Each default call lowers the counter by one and stops at 0: after resetTtl, ten calls reach
     * 0 and an eleventh still returns 0; ttl(false) only reads it.
     */
    fun ttl(reduce: Boolean = true): Int {
        if (!reduce) {
            return ttl;
        }
        if (ttl > 0) {
            ttl--;
        }
        return ttl;
    }

    fun updateId( stdId: Int){
        msg.setStdId(stdId)
    }

    val displayName: String
        get() {
            val name = name
            // Only a fully empty name falls back to the MAC; ";3" yields an empty label.
            if (name.isEmpty()) {
                return macStr
            }
            return name.split(";")[0]
        }

    /**
     * Host is the bridge entry with this MAC, or null when there is none any more; it is kept when
     * act is null.
     */
    fun collectDetails(act: RouterActivity?){
        val ownMac = mac;
        // With a null act or a null brHosts list the current host is kept.
        if (act != null) {
            val brHosts = act.brHosts;
            if (brHosts != null) {
                // MACs are compared by byte content, and the first matching entry wins.
                val found = brHosts.firstOrNull {
                    it.get(NovaBridge.ENTRY_MACADDR, byteArrayOf()).contentEquals(ownMac)
                }
                this.host = if (found != null) BridgeHost(found) else null
            }
        }
        // With a host present, the interface is looked up by the host's interface id; a null act
        // or ifaces list sets iface to null.
        val h = this.host;
        if (h != null) {
            var iface: Iface? = null;
            val ifaceId = h.getIface();
            if (act != null) {
                val ifaces = act.ifaces;
                if (ifaces != null) {
                    iface = ifaces.get(ifaceId);
                }
            }
            this.iface = iface;
        }
    }

    fun getIfaceName(simplified:Boolean) : String{
        // Wireless devices are named by band ("WiFi 2", "WiFi 5" or "Unknown") when simplified,
        // otherwise just "Wireless".
        if(this.ifaceType==NovaDevice.T_WIRELESS){
            if(!simplified){
                return "Wireless";
            }
            var band5 = false
            var band2 = false
            val b = this.band;
            if(b==NovaWireless.BAND_2B||
                    b==NovaWireless.BAND_2G||
                    b==NovaWireless.BAND_2BG||
                    b==NovaWireless.BAND_2BGN||
                    b==NovaWireless.BAND_2GN||
                    b==NovaWireless.BAND_2N){
                band2 = true;
            }
            if(b==NovaWireless.BAND_5A||
                    b==NovaWireless.BAND_5N||
                    b==NovaWireless.BAND_5AN||
                    b==NovaWireless.BAND_5ANAC||
                    b==NovaWireless.BAND_5AC||
                    b==NovaWireless.BAND_5NAC){
                band5 = true;
            }
            if(band2){
                return "WiFi 2"
            }
            if(band5){
                return "WiFi 5"
            }
            return "Unknown"
        }else{
            var ethName = this.lname;
            // Every "eth" is removed and a remaining number is shown 1-based: "eth0" gives
            // "Ethernet 1" or "Eth 1", while "ether1" becomes "er1", is not numeric, and is
            // returned unchanged.
            ethName = ethName.replace("eth","");
            val number : Int? = ethName.toIntOrNull();
            return if (number!=null) (if (simplified) "Eth " else "Ethernet ") + (number + 1) else this.lname
        }
    }
    fun getFrequencyStr():String{
        var band5 = false
        var band2 = false
        val b = band;
        // The 2 GHz band list is checked before the 5 GHz list; a band in neither gives "Unknown".
        if(b==NovaWireless.BAND_2B||
                b==NovaWireless.BAND_2G||
                b==NovaWireless.BAND_2BG||
                b==NovaWireless.BAND_2BGN||
                b==NovaWireless.BAND_2GN||
                b==NovaWireless.BAND_2N){
            band2 = true;
        }
        if(b==NovaWireless.BAND_5A||
                b==NovaWireless.BAND_5N||
                b==NovaWireless.BAND_5AN||
                b==NovaWireless.BAND_5ANAC||
                b==NovaWireless.BAND_5AC||
                b==NovaWireless.BAND_5NAC){
            band5 = true;
        }
        if(band2){
            return "2 GHz"
        }
        if(band5){
            return "5 GHz"
        }
        return "Unknown"
    }
    /**
     * Gives the same labels as the simplified wireless case of getIfaceName, but without checking
     * the interface type.
     */
    fun getFrequencyName():String{
        var band5 = false
        var band2 = false
        val b = band;
        if(b==NovaWireless.BAND_2B||
                b==NovaWireless.BAND_2G||
                b==NovaWireless.BAND_2BG||
                b==NovaWireless.BAND_2BGN||
                b==NovaWireless.BAND_2GN||
                b==NovaWireless.BAND_2N){
            band2 = true;
        }
        if(b==NovaWireless.BAND_5A||
                b==NovaWireless.BAND_5N||
                b==NovaWireless.BAND_5AN||
                b==NovaWireless.BAND_5ANAC||
                b==NovaWireless.BAND_5AC||
                b==NovaWireless.BAND_5NAC){
            band5 = true;
        }
        if(band2){
            return "WiFi 2"
        }
        if(band5){
            return "WiFi 5"
        }
        return "Unknown"
    }

    fun getRateStr(): String{
        val r = ratePair;
        // Joins the two parts of ratePair with a space.
        return r.first + " " + r.second;
    }
}
