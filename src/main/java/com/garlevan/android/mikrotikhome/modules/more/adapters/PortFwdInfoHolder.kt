/*
 * Binds a rule row's destination port, protocol label, destination address and settings icon by
 * id, on top of the shared name and background views.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R

class PortFwdInfoHolder(itemView: View) : PortFwdViewHolder(itemView) {
    val dstPortText: TextView = itemView.findViewById(R.id.dstPortText)
    val protoText: TextView = itemView.findViewById(R.id.protoText)
    val dstAddressText: TextView = itemView.findViewById(R.id.dstAddressText)
    val settingsIcon: ImageView = itemView.findViewById(R.id.settingsIcon)
}
