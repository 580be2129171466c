/*
 * Collects builders that each turn a few mutable properties into a Message carrying a std id and
 * typed Nova fields. A caller creates a builder with an id, adjusts its properties, then calls
 * build. Unset MACs default to a fresh value from MtUtils.randomMac, and unset interface ids
 * default to -1. KcDeviceBuilder and InterfaceBuilder also hand out ARP, bridge host and wireless
 * registration builders prefilled from their own state, so related records can be derived from one
 * device or interface.
 */
package com.garlevan.android.mikrotikhome.utils

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaArp
import com.garlevan.android.mikrotikhome.api.nova.NovaBridge
import com.garlevan.android.mikrotikhome.api.nova.NovaDevice
import com.garlevan.android.mikrotikhome.api.nova.NovaEth
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless

object MessageFactory {

    class BridgeHostBuilder(val stdId:Int){
        /**
         * Each builder instance gets its own random MAC at construction unless the caller replaces
         * it. A null assigned here is passed to addField as it is.
         */
        var mac:ByteArray? = MtUtils.randomMac()
        var ifaceid:Int = -1;

        fun build():Message{
            val msg=Message();
            msg.setStdId(stdId);
            msg.addField(NovaBridge.ENTRY_MACADDR,mac)
            msg.addField(NovaBridge.ENTRY_IFACE,ifaceid)
            return msg
        }
    }

    class WirelessRegistrationBuilder(val stdId:Int){
        var mac:ByteArray? = MtUtils.randomMac()
        var ifaceid:Int = -1;

        fun build():Message{
            val msg=Message();
            msg.setStdId(stdId);
            msg.addField(NovaWireless.PEER_ADDRESS,mac)
            msg.addField(NovaWireless.PEER_DEVICE,ifaceid)
            return msg
        }
    }

    class ArpBuilder(val stdId:Int){
        /**
         * IPv4 address held as a single Int; stays 0 unless set.
         */
        var ip:Int=0
        var mac:ByteArray? = MtUtils.randomMac()
        var ifaceid:Int = -1;

        fun build():Message{
            val msg=Message();
            msg.setStdId(stdId);
            msg.addField(NovaArp.IP,ip)
            msg.addField(NovaArp.HWADDR,mac)
            msg.addField(NovaArp.DEVICE,ifaceid)
            return msg
        }
    }

    class KcDeviceBuilder(val stdId:Int){
        var mac:ByteArray? = MtUtils.randomMac()
        var user:Int = -1;
        var name = ""
        /**
         * IPv4 addresses as Ints and IPv6 addresses as byte arrays; either list may stay empty.
         */
        var ip4:MutableList<Int> = mutableListOf()
        var ip6:MutableList<ByteArray> = mutableListOf()
        var rateUp:Int=0
        var rateDown:Int=0
        var bytesUp:Int=0
        var bytesDown:Int=0
        var activity=""

        fun build():Message{
            val msg=Message();
            msg.setStdId(stdId);
            msg.addField(Nova.STD_NAME,name)
            msg.addField(NovaKc.MAC,mac)
            msg.addField(NovaKc.USER_ID,user)
            val ips= mutableListOf<Message>()
            // Each address gets its own nested Message, IPv4 first then IPv6, each in list order.
            // For ip4 = [a, b] and ip6 = [c], the IP_LIST array holds three messages in the order
            // a, b, c; two empty lists give an empty array.
            ip4.forEach {ips.add(Message().addField(NovaKc.ADDR4,it))}
            ip6.forEach {ips.add(Message().addField(NovaKc.ADDR6,it))}
            msg.addField(NovaKc.IP_LIST,ips.toTypedArray())
            msg.addField(NovaKc.RATE_UP,rateUp)
            msg.addField(NovaKc.RATE_DOWN,rateDown)
            msg.addField(NovaKc.BYTES_UP,bytesUp)
            msg.addField(NovaKc.BYTES_DOWN,bytesDown)
            msg.addField(NovaKc.DNS_ACTIVITY,activity)
            return msg
        }

        fun buildArp(stdId:Int,iface:Int):ArpBuilder{
            val builder=ArpBuilder(stdId)
            // Assigns the same MAC array object, not a copy, so builders derived from one device
            // carry its address. Changing the array's bytes in place before build affects every
            // builder holding it.
            builder.mac=this.mac
            builder.ifaceid=iface
            return builder
        }

        fun buildWirelessRegistration(stdId:Int,iface:Int):WirelessRegistrationBuilder{
            val builder=WirelessRegistrationBuilder(stdId)
            builder.mac=this.mac
            builder.ifaceid=iface
            return builder
        }

        fun buildBridgeHost(stdId:Int,iface:Int):BridgeHostBuilder{
            val builder=BridgeHostBuilder(stdId)
            builder.mac=this.mac
            builder.ifaceid=iface
            return builder
        }
    }

    class InterfaceBuilder(val stdId:Int){
        var rate=0
        var uname=""
        var lname=""
        var type=NovaDevice.T_ETH
        var band=NovaWireless.BAND_2BGN
        var mac:ByteArray? = MtUtils.randomMac()

        /**
         * Sets uname and lname separately; the one-argument overload below writes the same name to
         * both.
         */
        fun setName(uname:String,lname:String){
            this.uname=uname
            this.lname=lname
        }
        fun setName(name:String){
            this.uname=name
            this.lname=name
        }

        /**
         * The returned ARP builder keeps its own random MAC rather than this interface's mac. Both
         * its id and its interface id come from the stdId argument, and ip defaults to 0.
         */
        fun buildArp(stdId: Int, ip: Int = 0): ArpBuilder {
            val builder=ArpBuilder(stdId)
            builder.ip=ip
            builder.ifaceid=stdId
            return builder
        }

        fun buildBridgeHost(stdId:Int):BridgeHostBuilder{
            val builder=BridgeHostBuilder(stdId)
            builder.ifaceid=stdId
            return builder
        }

        fun buildWirelessRegistration(stdId:Int):WirelessRegistrationBuilder{
            val builder=WirelessRegistrationBuilder(stdId)
            builder.ifaceid=stdId
            return builder
        }

        /**
         * Writes band and rate regardless of the chosen type, so an untouched builder sends T_ETH,
         * BAND_2BGN, rate 0 and two empty names.
         */
        fun build():Message{
            val msg=Message();
            msg.setStdId(stdId);
            msg.addField(NovaDevice.TYPE,type)
            msg.addField(NovaDevice.UNAME,uname)
            msg.addField(NovaDevice.LNAME,lname)
            msg.addField(NovaWireless.NEWBAND,band)
            msg.addField(NovaEth.RATE,rate)
            return msg
        }
    }

}
