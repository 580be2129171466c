/*
 * Splits detected-network objects into those in the INTERNET state and those in the WAN state,
 * records on the activity whether detection is limited, and picks one interface id. A candidate
 * can only be preferred by type once activity.ifaces already holds that interface.
 */
package com.garlevan.android.mikrotikhome

import android.util.Log

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaDetnet
import com.garlevan.android.mikrotikhome.api.nova.NovaDevice

@Suppress("PrivatePropertyName")
internal class DetectInternetCallback(val activity: RouterActivity) : (Message) -> Unit {

    override fun invoke(m: Message) {
        val wan: ArrayList<Int> = ArrayList()
        val full: ArrayList<Int> = ArrayList()
        m.stdObjects.forEach { o ->
            run {
                // The !! throws if an object has no integer state.
                val state: Int = o.findField(NovaDetnet.STATE).int!!
                if (state == NovaDetnet.State.INTERNET.ordinal) {
                    full.add(o.stdId);
                } else if (state == NovaDetnet.State.WAN.ordinal) {
                    wan.add(o.stdId);
                }
            }
        }
        // With no INTERNET entries, the WAN ids stand in and the result counts as limited. For
        // example, two WAN-only objects make both of them candidates.
        activity.detnetLimited = full.isEmpty()
        if (activity.detnetLimited) {
            activity.detnetLimited = true
            full.addAll(wan)
        }
        if (full.isNotEmpty()) {
            activity.detnetDetected = true
            // The first candidate is the default. The loop replaces it with the first candidate
            // whose interface is Ethernet or LTE, so ids [5, 7] with 7 as LTE select 7.
            activity.detnetIface = full.first()
            for (d in full) {
                val iface = activity.ifaces[d]
                if (iface != null) {
                    if (iface.type == NovaDevice.T_ETH || iface.type == NovaDevice.T_LTE) {
                        activity.detnetIface = iface.id
                        Log.d("detnet", "detected internet on " + iface.name)
                        break;
                    }
                }
            }
        }
    }
}
