/*
 * Holds a group heading row, keeping its title text view found once at construction.
 */
package com.garlevan.android.mikrotikhome.modules.devices.adapters

import android.view.View
import android.widget.TextView

import com.garlevan.android.mikrotikhome.R

class DevicesGroupTitleViewHolder(itemView: View) : DeviceBaseViewHolder(itemView) {

    val titleText: TextView = itemView.findViewById(R.id.titleText)

}
