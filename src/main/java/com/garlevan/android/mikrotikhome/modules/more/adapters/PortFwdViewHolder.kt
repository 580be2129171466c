/*
 * Base holder shared by both row types; each row layout must contain views with ids background and
 * nameText, or construction fails.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.R

open class PortFwdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val background: LinearLayout = itemView.findViewById(R.id.background)
    val nameText: TextView = itemView.findViewById(R.id.nameText)
}
