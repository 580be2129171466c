/*
 * Caches the header row's icon, title, subtitle and clickable container. The adapter may tint the
 * icon and attaches the click handler to that container, not to the row.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garlevan.android.mikrotikhome.R

class BeautifulHeaderViewHolder(itemView: View) : BeautifulViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val title: TextView = itemView.findViewById(R.id.title)
    val subtitle: TextView = itemView.findViewById(R.id.subtitle)
    val clickable: LinearLayout = itemView.findViewById(R.id.clickable)
}
