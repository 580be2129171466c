/*
 * Base holder for the device list rows. It turns a device's icon number into a one-state tint
 * list, which the adapter applies to the icon background of connected devices.
 */
package com.garlevan.android.mikrotikhome.modules.devices.adapters

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.models.Device

open class DeviceBaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    /**
     * Wraps the chosen color in a ColorStateList holding only the enabled state; every icon number
     * other than 4 or 6 gets the default color.
     */
    fun getIconBackground(device: Device): ColorStateList {
        // Icon 4 is a server, icon 6 an IoT device
        val color = when(device.icon) {
            4    -> ContextCompat.getColor(itemView.context, R.color.device_type_server)
            6    -> ContextCompat.getColor(itemView.context, R.color.device_type_iot)
            else -> ContextCompat.getColor(itemView.context, R.color.device_type_default)
        }
        return ColorStateList(arrayOf(
            intArrayOf(android.R.attr.state_enabled)), intArrayOf(color))
    }
}
