/*
 * Holds a row with three device slots, each with a container, icon, title and subtitle, plus a
 * heading text. bindDevice fills one slot chosen by index 0 to 2. With a device, it shows the
 * slot, sets the icon, name and tint, shows a byte count from stats, and sets a click that opens
 * DeviceFragment for that device. With null, it hides the slot. Callers fill the row by calling it
 * once per slot, and an index outside 0 to 2 changes nothing.
 */
package com.garlevan.android.mikrotikhome.modules.devices.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import com.garlevan.android.mikrotikhome.modules.devices.fragmetns.DeviceFragment
import com.garlevan.android.mikrotikhome.utils.MtUtils

class TopDevicesViewHolder(itemView: View) : DeviceBaseViewHolder(itemView) {
    /**
     * Slot views are numbered 1 to 3, while bindDevice addresses them as indexes 0 to 2.
     */
    val icon1 : ImageView = itemView.findViewById(R.id.icon1)
    val icon2 : ImageView = itemView.findViewById(R.id.icon2)
    val icon3 : ImageView = itemView.findViewById(R.id.icon3)
    val title1 : TextView = itemView.findViewById(R.id.title1)
    val title2 : TextView = itemView.findViewById(R.id.title2)
    val title3 : TextView = itemView.findViewById(R.id.title3)
    val subtitle1 : TextView = itemView.findViewById(R.id.subtitle1)
    val subtitle2 : TextView = itemView.findViewById(R.id.subtitle2)
    val subtitle3 : TextView = itemView.findViewById(R.id.subtitle3)
    val device1 : LinearLayout = itemView.findViewById(R.id.device1)
    val device2 : LinearLayout = itemView.findViewById(R.id.device2)
    val device3 : LinearLayout = itemView.findViewById(R.id.device3)

    val titleText: TextView = itemView.findViewById(R.id.titleText)

    /**
     * Only the second and third values of stats are read, and the first is ignored here.
     */
    fun bindDevice(index : Int, device : Device?, stats: Triple<Int, Long, Long>?, frag : MtFragment) {

        // Pick the slot views for the given position; unknown positions get no views
        val root: LinearLayout?
        val icon: ImageView?
        val title: TextView?
        val subtitle: TextView?
        when(index) {
            0 -> { root = device1; icon = icon1; title = title1; subtitle = subtitle1 }
            1 -> { root = device2; icon = icon2; title = title2; subtitle = subtitle2 }
            2 -> { root = device3; icon = icon3; title = title3; subtitle = subtitle3 }
            else -> { root = null; icon = null; title = null; subtitle = null }
        }

        // A non-null device sets the slot VISIBLE, which undoes an earlier GONE from a null bind
        // on the same holder.
        device?.let {
            root?.visibility = View.VISIBLE
            icon?.setImageResource(device.iconRes)
            title?.text = device.displayName
            icon?.backgroundTintList = getIconBackground(device)
            // A missing stats counts as 0 for both values, so (n, 1000, 4000) shows the
            // human-readable form of 3000 bytes.
            subtitle?.text = MtUtils.humanReadableByteCount((stats?.third ?: 0L) - (stats?.second ?: 0L), true)
            // The listener is replaced on each bind, so a click always refers to the device bound
            // last to this slot.
            root?.setOnClickListener {
                val fragment = DeviceFragment()
                fragment.setDeviceId(device.msg.stdId)
                // The fragment is added over R.id.container rather than replacing it and is pushed
                // on the back stack as device-frag, so Back returns here. If frag has no
                // fragmentManager, the click does nothing.
                frag.fragmentManager?.beginTransaction()?.add(R.id.container, fragment)?.addToBackStack("device-frag")?.commit()
            }
        } ?: run {
            // GONE rather than INVISIBLE, so an empty slot takes no space in the row.
            root?.visibility = View.GONE
        }
    }



}
