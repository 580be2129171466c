/*
 * Lists the fragment's port-forward NAT rules in a RecyclerView, with one extra "add" row fixed at
 * position 0, so rule i is drawn at position i + 1 and every lookup subtracts one. Tapping the add
 * row prefills a NatRule that matches traffic arriving on the detected WAN interface list, or else
 * the WAN interface, then opens a dialog and sends the finished message over the activity's
 * connection. Tapping a rule row opens a detail fragment for that rule.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaIpt
import com.garlevan.android.mikrotikhome.api.nova.NovaXt
import com.garlevan.android.mikrotikhome.modules.common.models.NatRule
import com.garlevan.android.mikrotikhome.modules.more.fragments.PortFwdFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.PortFwdRuleFragment

/**
 * Reads frag.rules on every call instead of copying it, so whoever changes that list must notify
 * the adapter afterwards.
 */
class PortFwdAdapter(val frag: PortFwdFragment) : RecyclerView.Adapter<PortFwdViewHolder>() {
    init {
        // Stable ids keep rows tied to rules across notifyDataSetChanged; this relies on stdId
        // values being distinct and never 0, which the add row uses.
        this.setHasStableIds(true)
    }

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_ADD = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PortFwdViewHolder {
        if (viewType == TYPE_ADD) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_portfwd_add, parent, false)
            return PortFwdAddViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_portfwd, parent, false)
            return PortFwdInfoHolder(view)
        }
    }

    /**
     * Shifts by one for the add row: position 3 returns the stdId of rules[2].
     */
    override fun getItemId(position: Int): Long {
        // Add item always id 0
        return if (position == 0) 0 else frag.rules[position-1].stdId.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return TYPE_ADD
        }

        return TYPE_ITEM
    }

    /**
     * One more than the rule count, so an empty list still shows the add row.
     */
    override fun getItemCount() = frag.rules.size + 1

    override fun onBindViewHolder(holder: PortFwdViewHolder, position: Int) {
        if (position == 0) {
            holder.background.setOnClickListener {
                // Get current WAN config
                val newRule = NatRule(Message())
                // -1 stands for no WAN interface, including when the fragment has no activity.
                var wanIfId = frag.act?.getWanIfaceId() ?: -1
                var wanList = frag.act?.wanIfaceList ?: -1


                if (wanIfId == -1) {
                    Toast.makeText(frag.act, "Unable to create rule. Couldn't detect internet interface.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }


                // Check if we need to use list instead of interface
                if (wanList != -1) {
                    // Each match is written as three fields: negation off, the condition enabled,
                    // then the value.
                    newRule.msg.addField(NovaXt.LIST_LOG_IN_NOT, false)
                    newRule.msg.addField(NovaXt.LIST_LOG_IN_SET, true)
                    newRule.msg.addField(NovaXt.LIST_LOG_IN, wanList)
                } else {
                    newRule.msg.addField(NovaIpt.INDEV_NOT, false)
                    newRule.msg.addField(NovaIpt.INDEV_SET, true)
                    newRule.msg.addField(NovaIpt.IN_DEV, wanIfId)
                }

                newRule.msg.addField(Nova.STD_DISABLED, false)

                // The first callback sends the finished message and the second toasts a string
                // from the dialog; the activity's device list is also handed to the dialog.
                val dialog = PortFwdRuleFragment.buildDialog(frag.layoutInflater, "Add port forward rule", newRule, {
                    // The reply callback hops to the UI thread before touching toasts or the
                    // adapter; on success the list is only redrawn from frag.rules as it stands.
                    frag.act?.connection?.sendMessage(it) {
                        if (it.hasErrors()) {
                            frag.act?.runOnUiThread {
                                Toast.makeText(frag.act, it.error, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            frag.act?.runOnUiThread {
                                this@PortFwdAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }, {
                    Toast.makeText(frag.act, it, Toast.LENGTH_SHORT).show()
                }, frag.act?.devices)
                dialog.show()
            }
        } else {
            holder as PortFwdInfoHolder

            // Wraps the raw message at position - 1 for the typed accessors below.
            val rule = NatRule(frag.rules[position - 1])

            val portStr = rule.toPortStr()
            val protoStyle = when (rule.proto) {
                NatRule.TCP -> Pair("TCP", R.color.colorProtoTcp)
                NatRule.UDP -> Pair("UDP", R.color.colorProtoUdp)
                else -> Pair("?", R.color.colorDisabled)
            }

            val dstPortStr = rule.dstPortStr()
            val dstStr = rule.toAddressStr()

            var col: Int = protoStyle.second

            // If disabled always show as grey
            if (rule.disabled) {
                col = R.color.colorDisabled
            }

            // Colours are resolved only while the fragment has an activity; otherwise a recycled
            // view keeps the tint from its earlier bind.
            frag.act?.let {
                val resolved = ContextCompat.getColor(it, col)
                holder.protoText.backgroundTintList = ColorStateList(arrayOf(intArrayOf(resolved)), intArrayOf(resolved))
            }

            var portName = rule.comment
            if (portName.isBlank()) portName = "Port forward rule"

            holder.protoText.text = protoStyle.first
            holder.nameText.text = portName
            holder.dstPortText.text = dstPortStr

            if (portStr.isEmpty()) {
                holder.dstAddressText.text = dstStr
            } else {
                holder.dstAddressText.text = "$dstStr:$portStr"
            }

            // Opens the rule captured at bind time; the detail fragment replaces the list in
            // fragment_container and goes on the back stack, so Back returns here.
            holder.background.setOnClickListener {
                val detail = PortFwdRuleFragment()
                detail.rule = rule
                frag.act?.supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.fragment_container, detail)
                        ?.addToBackStack("portfwdrule")
                        ?.commit()
            }
        }
    }
}
