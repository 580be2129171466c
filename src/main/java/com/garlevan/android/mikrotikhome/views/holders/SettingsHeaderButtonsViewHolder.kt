/*
 * Settings header row with three slots, each made of a clickable layout, a title and an icon. All
 * nine views are looked up once from the item view when the holder is built.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R

class SettingsHeaderButtonsViewHolder(itemView: View): SettingsViewHolder(itemView) {
    /**
     * The slots are numbered 1 to 3, and the button, title and icon of a slot share that number.
     */
    val button1: LinearLayout = itemView.findViewById(R.id.button1)
    val button2: LinearLayout = itemView.findViewById(R.id.button2)
    val button3: LinearLayout = itemView.findViewById(R.id.button3)

    val title1: TextView = itemView.findViewById(R.id.title1)
    val title2: TextView = itemView.findViewById(R.id.title2)
    val title3: TextView = itemView.findViewById(R.id.title3)

    val icon1: ImageView = itemView.findViewById(R.id.icon1)
    val icon2: ImageView = itemView.findViewById(R.id.icon2)
    val icon3: ImageView = itemView.findViewById(R.id.icon3)
}
