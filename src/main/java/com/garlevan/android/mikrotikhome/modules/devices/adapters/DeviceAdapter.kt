/*
 * Feeds a RecyclerView with a device list built from the hosting fragment's activity. The list has
 * a top card showing up to three devices ranked by tx minus rx, then an active group and an
 * inactive group, each under a title row, then a blank bottom row. buildList splits the activity's
 * devices into the two sorted lists. Every position, view type and id is derived from those list
 * sizes, so rebuilding the lists shifts every row after the active group. Tapping a device row
 * opens a DeviceFragment for that device.
 */
package com.garlevan.android.mikrotikhome.modules.devices.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaDevice
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import com.garlevan.android.mikrotikhome.modules.devices.fragmetns.DeviceFragment
import com.garlevan.android.mikrotikhome.utils.MtUtils
import java.util.Locale

class DeviceAdapter(val frag: MtFragment): RecyclerView.Adapter<DeviceBaseViewHolder>() {

    /**
     * These are fixed row positions, and the two getters recompute from the list sizes on each
     * call. For example, with 2 active and 1 inactive device: top is 0, the active title 1, the
     * active rows 2-3, the inactive title 4, the inactive row 5 and the bottom 6, for a count of
     * 7.
     */
    private var topPos = 0
    private val activeTitlePos = 1
    private val inactiveTitlePos get() = activeDevices.size + 2
    private val bottomPos get() = activeDevices.size + inactiveDevices.size + 3

    private val activeDevices = mutableListOf<Device>()
    private val inactiveDevices = mutableListOf<Device>()

    init {
        // Stable ids come from getItemId: fixed negative ids for the four non-device rows and the
        // message stdId for device rows.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceBaseViewHolder {
        return when(viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_top_devices, parent, false)
                TopDevicesViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_device_group_title, parent, false)
                DevicesGroupTitleViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_device, parent, false)
                DeviceViewHolder(view)
            }
        }
    }

    /**
     * Titles and the bottom padding row share type 1 and its title layout. Every device row gets
     * -1, which onCreateViewHolder sends to the device layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == topPos)
            return 0
        if (position == activeTitlePos || position == inactiveTitlePos || position == bottomPos)
            return 1
        return -1
    }

    override fun getItemCount(): Int {
        return activeDevices.size + inactiveDevices.size + 4 // top, two group titles, bottom padding
    }

    override fun getItemId(position: Int): Long {
        if (position == topPos)
            return -4L
        if (position == activeTitlePos)
            return -3L
        if (position == inactiveTitlePos)
            return -2L
        if (position == bottomPos)
            return -1L

        // Positions past the inactive title map to inactive indexes; for example, position 5 with
        // the inactive title at 4 gives index 0. A missing device or stdId falls back to -1.
        if (position > inactiveTitlePos)
            return inactiveDevices.getOrNull(position - inactiveTitlePos - 1)?.msg?.stdId?.toLong() ?: -1
        return activeDevices.getOrNull(position - activeTitlePos - 1)?.msg?.stdId?.toLong() ?: -1
    }

    override fun onBindViewHolder(holder: DeviceBaseViewHolder, position: Int) {
        when {
            position == topPos -> {
                holder as TopDevicesViewHolder
                // Traffic triples (id, rx, tx) are ordered by tx minus rx, largest first. For
                // example, (a,10,50), (b,5,5) and (c,0,20) become a, c, b.
                val td = frag.act?.devicesTraffic?.sortedBy { (_, rx, tx) -> tx - rx }?.reversed()
                val id0 = td?.getOrNull(0)?.first
                val d0 = if (td != null && id0 != null) frag.act?.devices?.get(id0) else null
                val id1 = td?.getOrNull(1)?.first
                // The first slot only needs an id. The second and third slots are filled only when
                // that entry's tx differs from rx; in the example, b has tx equal to rx, so slot 2
                // gets a null device.
                val d1 = if (td != null && id1 != null && td[1].third != td[1].second) frag.act?.devices?.get(id1) else null
                val id2 = td?.getOrNull(2)?.first
                val d2 = if (td != null && id2 != null && td[2].third != td[2].second) frag.act?.devices?.get(id2) else null
                holder.bindDevice(0, d0, td?.getOrNull(0), frag)
                holder.bindDevice(1, d1, td?.getOrNull(1), frag)
                holder.bindDevice(2, d2, td?.getOrNull(2), frag)
            }

            position == activeTitlePos -> {
                holder as DevicesGroupTitleViewHolder
                holder.titleText.setText(R.string.devices_active_subtitle)
            }

            position == inactiveTitlePos -> {
                holder as DevicesGroupTitleViewHolder
                holder.titleText.setText(R.string.devices_inactive_subtitle)
            }

            position == bottomPos -> {
                holder as DevicesGroupTitleViewHolder
                // The bottom row reuses the title holder with empty text as padding.
                holder.titleText.text = ""
            }

            else -> {
                holder as DeviceViewHolder

                // Device rows before the inactive title belong to the active list. An index out of
                // range binds an empty Device(Message()) instead of failing.
                val isActive = position < inactiveTitlePos
                val device =
                        (if (isActive)
                            activeDevices.getOrNull(position-activeTitlePos-1)
                        else
                            inactiveDevices.getOrNull(position-inactiveTitlePos-1))
                ?: Device(Message())
                // The first and last rows of a group pick the rounded drawables. With one active
                // device, position 2 is both first (title 1 plus 1) and last (inactive title 3
                // minus 1), so it gets the fully rounded background and no separator.
                val isTopItem = if (isActive) (position == activeTitlePos + 1) else (position == inactiveTitlePos + 1)
                val isBottomItem = if (isActive) (position == inactiveTitlePos - 1) else (position == bottomPos - 1)
                // Set item background according to position
                frag.context?.let { c->
                    if (isTopItem && isBottomItem)
                        holder.background.background = ContextCompat.getDrawable(c, R.drawable.round_adapter_background)
                    else if (isTopItem)
                        holder.background.background = ContextCompat.getDrawable(c, R.drawable.round_top_adapter_background)
                    else if (isBottomItem)
                        holder.background.background = ContextCompat.getDrawable(c, R.drawable.round_bottom_adapter_background)
                    else
                        holder.background.background = ContextCompat.getDrawable(c, R.drawable.round_middle_adapter_background)

                    if (isBottomItem || (isTopItem && isBottomItem))
                        holder.separator.visibility = View.GONE
                    else
                        holder.separator.visibility = View.VISIBLE
                }

                // Set item data
                val ifaceName =
                    if (device.ifaceType == NovaDevice.T_WIRELESS) {
                        // Wireless devices show WiFi 2 or WiFi 5 by band group instead of the
                        // interface name; any other band shows Unknown.
                        when(device.band) {
                            NovaWireless.BAND_2B, NovaWireless.BAND_2G, NovaWireless.BAND_2BG, NovaWireless.BAND_2BGN, NovaWireless.BAND_2GN, NovaWireless.BAND_2N -> "WiFi 2"
                            NovaWireless.BAND_5A, NovaWireless.BAND_5AN, NovaWireless.BAND_5AC, NovaWireless.BAND_5ANAC, NovaWireless.BAND_5N, NovaWireless.BAND_5NAC -> "WiFi 5"
                            else -> "Unknown"
                        }
                    }
                    else
                        device.getIfaceName(true)
                // An ip4 of 0 shows the not-assigned text; any other value is formatted by
                // be32toIp.
                val deviceIp = if (device.ip4 == 0) frag.getString(R.string.device_not_assigned) else MtUtils.be32toIp(device.ip4)
                val deviceIpDisconnected = if (device.isDisconnected) deviceIp.trim() else deviceIp
                holder.name.text = device.displayName
                if (ifaceName.isBlank())
                    holder.tag.visibility = View.GONE
                else
                    holder.tag.visibility = View.VISIBLE
                holder.tag.text = ifaceName
                holder.address.text = deviceIpDisconnected
                holder.rates.visibility = View.GONE

                // Disconnected devices lose the tag and rate block and get the disabled tint.
                // Connected ones get the type color from getIconBackground, with grey arrows when
                // both rates are 0 and green arrows otherwise.
                if (device.isDisconnected) {
                    holder.tag.visibility = View.GONE
                    holder.icon.backgroundTintList = ContextCompat.getColorStateList(holder.icon.context, R.color.colorDisabled)
                    holder.rates.visibility = View.GONE
                } else {
                    holder.icon.backgroundTintList = holder.getIconBackground(device)
                    holder.rates.visibility = View.VISIBLE
                    if (device.txRate == 0L && device.rxRate == 0L) {
                        holder.rateUpIcon.drawable.setTint(0xFF858585.toInt())
                        holder.rateDownIcon.drawable.setTint(0xFF858585.toInt())
                    } else {
                        holder.rateUpIcon.drawable.setTint(0xFF4CAF50.toInt())
                        holder.rateDownIcon.drawable.setTint(0xFF4CAF50.toInt())
                    }
                    holder.rateUp.text   = MtUtils.humanReadableByteRate(device.txRate, true)
                    holder.rateDown.text = MtUtils.humanReadableByteRate(device.rxRate, true)
                }

                holder.icon.setImageResource(device.iconRes)

                // Handle item click
                holder.clickarea.setOnClickListener {
                    // Adds the device screen over the container and onto the back stack, so Back
                    // returns to this list. Nothing happens if the fragment has no fragment
                    // manager.
                    val df = DeviceFragment()
                    df.setDeviceId(device.msg.stdId)
                    frag.fragmentManager?.beginTransaction()
                            ?.add(R.id.container, df)
                            ?.addToBackStack("device-frag")
                            ?.commit()
                }
            }
        }
    }

    /**
     * Rebuilds both lists from the activity's devices and makes no notify call itself. If the
     * device collection exists but is empty, it returns before clearing, so the previous lists
     * stay. If the collection is null, the lists are cleared and the loop runs zero times, because
     * size becomes -1.
     */
    fun buildList() {
        if (frag.act?.devices?.size() == 0)
            return

        activeDevices.clear()
        inactiveDevices.clear()

        /* Group devices into disctinct lists */
        val size = (frag.act?.devices?.size() ?: 0)-1
        for (k in 0..size) {
            val d  = frag.act?.devices?.valueAt(k) ?: continue

            // A device is inactive only when its TTL has run out, it is disconnected and it has no
            // traffic. Any other device stays active; a connected or busy one has its TTL reset.
            if (d.ttl() <= 0 && d.isDisconnected && d.rxRate <= 0 && d.txRate <= 0) {
                inactiveDevices.add(d)
            }
            else {
                // A disconnected device still marked inactive stays in the active list but keeps
                // its TTL running down.
                if (!d.isDisconnected || !d.isInactive) d.resetTtl()
                activeDevices.add(d)
            }
        }

        // False sorts before true, so connected devices come before disconnected ones and
        // non-dynamic before dynamic, then by lowercase name in the default locale.
        activeDevices.sortWith(
            compareBy({ it.isDisconnected }, {it.isDynamic}, {it.displayName.lowercase(Locale.getDefault())} )
        )
        // The inactive group uses the same ordering.
        inactiveDevices.sortWith(
            compareBy({ it.isDisconnected }, {it.isDynamic}, {it.displayName.lowercase(Locale.getDefault())} )
        )
    }
}
