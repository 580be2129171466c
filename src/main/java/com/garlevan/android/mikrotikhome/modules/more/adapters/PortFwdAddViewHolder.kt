/*
 * Holds the add row's icon, found by id in the layout inflated for that row.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View
import android.widget.ImageView
import com.garlevan.android.mikrotikhome.R

class PortFwdAddViewHolder(itemView: View) : PortFwdViewHolder(itemView) {
    val addIcon: ImageView = itemView.findViewById(R.id.addIcon)
}
