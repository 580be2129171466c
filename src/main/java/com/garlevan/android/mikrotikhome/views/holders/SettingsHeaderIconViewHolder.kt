/*
 * Settings header row that holds a header text and a clickable area. The area carries a title, a
 * subtitle and an icon, all looked up once from the item view when the holder is built.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R

class SettingsHeaderIconViewHolder(itemView: View): SettingsViewHolder(itemView) {
    val header: TextView = itemView.findViewById(R.id.header)
    val clickable: LinearLayout = itemView.findViewById(R.id.clickable)
    val title: TextView = itemView.findViewById(R.id.title)
    val subtitle: TextView = itemView.findViewById(R.id.subtitle)
    val icon: ImageView = itemView.findViewById(R.id.icon)
}
