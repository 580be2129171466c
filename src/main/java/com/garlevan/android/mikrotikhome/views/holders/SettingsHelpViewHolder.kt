/*
 * Settings help row holding a background layout and a title text, both looked up when the holder
 * is built.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R

class SettingsHelpViewHolder(itemView: View): SettingsViewHolder(itemView) {
    val background: LinearLayout = itemView.findViewById(R.id.background)
    val title: TextView = itemView.findViewById(R.id.title)
}
