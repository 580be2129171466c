/*
 * Holds the views of one device row, looked up once when the holder is built so binding code can
 * set them without searching the layout again. Each id must exist in the inflated layout, because
 * every field is declared non-null.
 */
package com.garlevan.android.mikrotikhome.modules.devices.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garlevan.android.mikrotikhome.R

/**
 * Extending DeviceBaseViewHolder lets this holder sit beside the title and top-devices holders
 * under one base type.
 */
class DeviceViewHolder(
    itemView: View
) : DeviceBaseViewHolder(itemView) {
    val background: LinearLayout = itemView.findViewById(R.id.background)
    val clickarea: LinearLayout = itemView.findViewById(R.id.clickarea)
    val separator: View = itemView.findViewById(R.id.separator)
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val name: TextView = itemView.findViewById(R.id.name)
    val tag: TextView = itemView.findViewById(R.id.tag)
    val address: TextView = itemView.findViewById(R.id.address)
    /**
     * Upload and download rates each have a text view and its own icon, so binding code can set
     * them separately.
     */
    val rateUp: TextView = itemView.findViewById(R.id.rateUp)
    val rateDown: TextView = itemView.findViewById(R.id.rateDown)
    val rateUpIcon: ImageView = itemView.findViewById(R.id.rateUpIcon)
    val rateDownIcon: ImageView = itemView.findViewById(R.id.rateDownIcon)
    /**
     * rates is a container, so binding code can show or hide it as a whole.
     */
    val rates: LinearLayout = itemView.findViewById(R.id.rates)
}
