/*
 * Open base for title/value rows, holding a title, a value, images on both sides and a right
 * separator. The one-line info, two-line info and two-line holders subclass it without adding
 * anything.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R

open class SettingsTitleValueViewHolder (itemView: View): SettingsViewHolder(itemView) {
    val background: LinearLayout = itemView.findViewById(R.id.background)
    val title: TextView = itemView.findViewById(R.id.title)
    val value: TextView = itemView.findViewById(R.id.value)
    val leftImage: ImageView = itemView.findViewById(R.id.leftImage)
    val rightImage: ImageView = itemView.findViewById(R.id.rightImage)
    /**
     * This is typed as a plain View, so any widget with this ID fits.
     */
    val rightSeparator: View = itemView.findViewById(R.id.rightSeparator)
}
