/*
 * Settings header row holding a clickable layout that contains a title and a subtitle.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R

class SettingsHeaderViewHolder(itemView: View): SettingsViewHolder(itemView) {
    val clickable : LinearLayout = itemView.findViewById(R.id.clickable)
    val title: TextView = itemView.findViewById(R.id.title)
    val subtitle: TextView = itemView.findViewById(R.id.subtitle)
}
