/*
 * Wraps a router Message as a NAT rule, with each property reading a field of that message
 * (falling back to a default when the field is absent) and writing it back through addField, so
 * the Message is the only state. Most matches use a trio of properties: a Set flag that turns the
 * match on, a Not flag that negates it, and the value itself. isPortFwd uses these properties to
 * decide whether the rule is a plain port forward, and the *Str helpers format them for display.
 * buildFields turns the current values back into a field list, sending a match's Not flag and
 * value only when its Set flag is true.
 */
package com.garlevan.android.mikrotikhome.modules.common.models

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.message.MessageField
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaIpt
import com.garlevan.android.mikrotikhome.api.nova.NovaNat
import com.garlevan.android.mikrotikhome.api.nova.NovaXt
import com.garlevan.android.mikrotikhome.utils.MtUtils

/**
 * Equality, hashing and copy come from the data class and depend only on msg, since every property
 * is computed from it.
 */
data class NatRule(val msg: Message) {

    var stdid: Int
        get() = msg.stdId
        set(value) {
            msg.stdId = value
        }

    var comment: String
        get() = msg.get(Nova.STD_DESCR, "")
        set(value) {
            msg.addField(Nova.STD_DESCR, value)
        }

    var disabled: Boolean
        get() = msg.get(Nova.STD_DISABLED, false)
        set(value) {
            msg.addField(Nova.STD_DISABLED, value)
        }

    var chain: String
        get() = msg.get(NovaIpt.CHAIN, "dstnat")
        set(value) {
            msg.addField(NovaIpt.CHAIN, value)
        }

    /**
     * dstRangeSet, dstRangeNot, dstFrom and dstTo form one destination-address match; buildFields
     * sends the last three only while dstRangeSet is true.
     */
    var dstRangeSet: Boolean
        get() = msg.get(NovaIpt.DSTRANGE_SET, false)
        set(value) {
            msg.addField(NovaIpt.DSTRANGE_SET, value)
        }

    var dstRangeNot: Boolean
        get() = msg.get(NovaIpt.DSTRANGE_NOT, false)
        set(value) {
            msg.addField(NovaIpt.DSTRANGE_NOT, value)
        }

    var dstFrom: Int
        get() = msg.get(NovaIpt.DSTFROM, 0)
        set(value) {
            msg.addField(NovaIpt.DSTFROM, value)
        }

    /**
     * Defaults to dstFrom, so a message without an end value reads as a one-address range and
     * dstAddressStr prints a single address.
     */
    var dstTo: Int
        get() = msg.get(NovaIpt.DSTTO, dstFrom)
        set(value) {
            msg.addField(NovaIpt.DSTTO, value)
        }

    var protoSet: Boolean
        get() = msg.get(NovaIpt.PROTO_SET, false)
        set(value) {
            msg.addField(NovaIpt.PROTO_SET, value)
        }

    var protoNot: Boolean
        get() = msg.get(NovaIpt.PROTO_NOT, false)
        set(value) {
            msg.addField(NovaIpt.PROTO_NOT, value)
        }

    /**
     * A missing protocol reads as -1, which matches neither TCP nor UDP, so isPortFwd is false for
     * such a rule.
     */
    var proto: Int
        get() = msg.get(NovaIpt.PROTO, -1)
        set(value) {
            msg.addField(NovaIpt.PROTO, value)
        }

    var dstPortSet: Boolean
        get() = msg.get(NovaIpt.DST_PORT_SET, false)
        set(value) {
            msg.addField(NovaIpt.DST_PORT_SET, value)
        }

    var dstPortNot: Boolean
        get() = msg.get(NovaIpt.DST_PORT_NOT, false)
        set(value) {
            msg.addField(NovaIpt.DST_PORT_NOT, value)
        }

    /**
     * Holds ports as consecutive start/end pairs, e.g. [80, 80, 8000, 8100]; an empty array is the
     * default when the field is absent.
     */
    var dstPort: IntArray
        get() = msg.get(NovaIpt.DST_PORT, intArrayOf())
        set(value) {
            msg.addField(NovaIpt.DST_PORT, value)
        }

    var inDevSet: Boolean
        get() = msg.get(NovaIpt.INDEV_SET, false)
        set(value) {
            msg.addField(NovaIpt.INDEV_SET, value)
        }

    var inDevNot: Boolean
        get() = msg.get(NovaIpt.INDEV_NOT, false)
        set(value) {
            msg.addField(NovaIpt.INDEV_NOT, value)
        }

    var inDev: Int
        get() = msg.get(NovaIpt.IN_DEV, -1)
        set(value) {
            msg.addField(NovaIpt.IN_DEV, value)
        }

    var inDevListSet: Boolean
        get() = msg.get(NovaXt.LIST_LOG_IN_SET, false)
        set(value) {
            msg.addField(NovaXt.LIST_LOG_IN_SET, value)
        }

    var inDevListNot: Boolean
        get() = msg.get(NovaXt.LIST_LOG_IN_NOT, false)
        set(value) {
            msg.addField(NovaXt.LIST_LOG_IN_NOT, value)
        }

    var inDevList: Int
        get() = msg.get(NovaXt.LIST_LOG_IN, -1)
        set(value) {
            msg.addField(NovaXt.LIST_LOG_IN, value)
        }

    var srcAddressListSet: Boolean
        get() = msg.get(NovaIpt.MATCH_SRC_LIST_SET, false)
        set(value) {
            msg.addField(NovaIpt.MATCH_SRC_LIST_SET, value)
        }

    var srcAddressListNot: Boolean
        get() = msg.get(NovaIpt.MATCH_SRC_LIST_NOT, false)
        set(value) {
            msg.addField(NovaIpt.MATCH_SRC_LIST_NOT, value)
        }

    var srcAddressList: String
        get() = msg.get(NovaIpt.MATCH_SRC_LIST, "")
        set(value) {
            msg.addField(NovaIpt.MATCH_SRC_LIST, value)
        }

    var toAddressSet: Boolean
        get() = msg.get(NovaNat.ADDR_SET, false)
        set(value) {
            msg.addField(NovaNat.ADDR_SET, value)
        }

    var toPortSet: Boolean
        get() = msg.get(NovaNat.PORT_SET, false)
        set(value) {
            msg.addField(NovaNat.PORT_SET, value)
        }

    /**
     * With no target field, the rule reads as a DNAT rule.
     */
    var action: Int
        get() = msg.get(NovaIpt.TARGET, NovaIpt.TARGET_DNAT)
        set(value) {
            msg.addField(NovaIpt.TARGET, value)
        }

    var toAddressStart: Int
        get() = msg.get(NovaNat.ADDR_START, -1)
        set(value) {
            msg.addField(NovaNat.ADDR_START, value)
        }

    /**
     * Defaults to toAddressStart, so an unset end collapses the target to one address (or to -1
     * when neither is set).
     */
    var toAddressEnd: Int
        get() = msg.get(NovaNat.ADDR_END, toAddressStart)
        set(value) {
            msg.addField(NovaNat.ADDR_END, value)
        }

    var toPortStart: Int
        get() = msg.get(NovaNat.PORT_START, -1)
        set(value) {
            msg.addField(NovaNat.PORT_START, value)
        }

    /**
     * Defaults to toPortStart for the same single-value reading as toAddressEnd.
     */
    var toPortEnd: Int
        get() = msg.get(NovaNat.PORT_END, toPortStart)
        set(value) {
            msg.addField(NovaNat.PORT_END, value)
        }

    /**
     * True only for a non-negated dstnat rule that matches on at least one of destination range,
     * in-interface or in-interface list, requires a non-negated TCP or UDP protocol and a
     * non-empty, non-negated destination-port list, jumps to DNAT and has a target address set;
     * e.g. a rule negating its only match (dstRangeNot true, no interface match) is not a port
     * forward.
     */
    fun isPortFwd(): Boolean {
        val dstRangeMatch = dstRangeSet && !dstRangeNot
        val inDevMatch = inDevSet && !inDevNot
        val inDevListMatch = inDevListSet && !inDevListNot
        return chain == "dstnat" &&
                (dstRangeMatch || inDevMatch || inDevListMatch) &&
                protoSet && !protoNot &&
                (proto == TCP || proto == UDP) &&
                dstPortSet && !dstPortNot && dstPort.isNotEmpty() &&
                action == NovaIpt.TARGET_DNAT &&
                toAddressSet
    }

    // Ports are stored as start/end pairs; a missing end means a single port
    fun dstPortStr(): String {
        val sb = StringBuilder()
        var i = 0
        // Steps two elements at a time; with [80, 80, 8000, 8100] the result is "80, 8000-8100".
        while (i < dstPort.size) {
            val start = dstPort[i]
            var end = start
            // When start is the last element of an odd-length array, end keeps the value of start,
            // so [22] gives "22".
            if (i+1 >= 0 && i+1 <= dstPort.lastIndex)
                end = dstPort[i + 1]
            if (sb.isNotEmpty()) {
                sb.append(", ")
            }
            sb.append(start)
            if (start != end) {
                sb.append("-").append(end)
            }
            i+=2
        }
        return sb.toString()
    }

    fun toAddressStr(): String {
        // Both ends are formatted first and compared as strings; a range is shown only when they
        // differ.
        val start = MtUtils.be32toIp(toAddressStart)
        val end = MtUtils.be32toIp(toAddressEnd)
        return if (start != end) {
            "$start-$end"
        } else if (toAddressStart == -1) {
            ""
        } else {
            start
        }
    }

    /**
     * Unlike toAddressStr there is no unset case; absent values read as 0 for both ends and
     * produce one formatted address.
     */
    fun dstAddressStr(): String {
        val start = MtUtils.be32toIp(dstFrom)
        val end = MtUtils.be32toIp(dstTo)
        return if (start != end) {
            "$start-$end"
        } else {
            start
        }
    }

    fun toPortStr(): String {
        if (!toPortSet) {
            return ""
        }
        // A single port is shown only when it lies in 0..65535, so an unset start of -1 gives "";
        // a range such as 8000/8010 is printed as "8000-8010" without a bounds check.
        return if (toPortStart == toPortEnd) {
            if (toPortStart >= 0 && toPortStart < 65536)
                toPortStart.toString()
            else ""
        } else {
            "$toPortStart-$toPortEnd"
        }
    }

    /**
     * Each match's Set flag is written even when false, and its Not flag and value follow only
     * when it is true, so stale values of a disabled match are not sent.
     */
    fun buildFields(): ArrayList<MessageField> {
        val fields = arrayListOf<MessageField>()

        fields.add(MessageField(Nova.STD_ID, stdid))
        fields.add(MessageField(Nova.STD_DESCR, comment))
        fields.add(MessageField(Nova.STD_DISABLED, disabled))
        fields.add(MessageField(NovaIpt.CHAIN, chain))
        fields.add(MessageField(NovaIpt.DSTRANGE_SET, dstRangeSet))
        if (dstRangeSet) {
            fields.add(MessageField(NovaIpt.DSTRANGE_NOT, dstRangeNot))
            fields.add(MessageField(NovaIpt.DSTFROM, dstFrom))
            fields.add(MessageField(NovaIpt.DSTTO, dstTo))
        }
        fields.add(MessageField(NovaIpt.PROTO_SET, protoSet))
        if (protoSet) {
            fields.add(MessageField(NovaIpt.PROTO_NOT, protoNot))
            fields.add(MessageField(NovaIpt.PROTO, proto))
        }
        fields.add(MessageField(NovaIpt.DST_PORT_SET, dstPortSet))
        if (dstPortSet) {
            fields.add(MessageField(NovaIpt.DST_PORT_NOT, dstPortNot))
            fields.add(MessageField(NovaIpt.DST_PORT, dstPort))
        }
        fields.add(MessageField(NovaIpt.INDEV_SET, inDevSet))
        if (inDevSet) {
            fields.add(MessageField(NovaIpt.INDEV_NOT, inDevNot))
            fields.add(MessageField(NovaIpt.IN_DEV, inDev))
        }
        fields.add(MessageField(NovaXt.LIST_LOG_IN_SET, inDevListSet))
        if (inDevListSet) {
            fields.add(MessageField(NovaXt.LIST_LOG_IN_NOT, inDevListNot))
            fields.add(MessageField(NovaXt.LIST_LOG_IN, inDevList))
        }
        fields.add(MessageField(NovaIpt.TARGET, action))
        fields.add(MessageField(NovaNat.ADDR_SET, toAddressSet))
        if (toAddressSet) {
            fields.add(MessageField(NovaNat.ADDR_START, toAddressStart))
            fields.add(MessageField(NovaNat.ADDR_END, toAddressEnd))
        }
        // Unlike the other flags, PORT_SET is added only when true, so a rule without a port
        // mapping carries no PORT_SET field at all.
        if (toPortSet) {
            fields.add(MessageField(NovaNat.PORT_SET, toPortSet))
            fields.add(MessageField(NovaNat.PORT_START, toPortStart))
            fields.add(MessageField(NovaNat.PORT_END, toPortEnd))
        }
        return fields
    }

    /**
     * Byte and packet counters default to 0 when the message has none.
     */
    fun statsBytesStr(): String {
        return MtUtils.humanReadableByteCount(msg.get(NovaIpt.BYTES, 0L), true)
    }

    fun statsPacketsStr(): String {
        return msg.get(NovaIpt.PACKETS, 0L).toString()
    }

    /**
     * IP protocol numbers for TCP (6) and UDP (17), compared with proto in isPortFwd.
     */
    companion object {
        val TCP = 6
        val UDP = 17
    }
}
