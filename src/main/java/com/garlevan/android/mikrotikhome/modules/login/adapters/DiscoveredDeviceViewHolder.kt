/*
 * Holds the views of one discovered-device row, looked up once by id when the row is inflated so
 * that binding does not search the layout again.
 */
package com.garlevan.android.mikrotikhome.modules.login.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.mikrotikhome.R

class DiscoveredDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val background: LinearLayout
    val image: ImageView
    val model: TextView
    val identity: TextView
    val address: TextView

    init {
        background = itemView.findViewById(R.id.background)
        image = itemView.findViewById(R.id.image)
        model = itemView.findViewById(R.id.model)
        identity = itemView.findViewById(R.id.identity)
        address = itemView.findViewById(R.id.address)
    }
}
