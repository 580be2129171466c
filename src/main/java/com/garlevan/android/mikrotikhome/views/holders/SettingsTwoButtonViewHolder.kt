/*
 * Settings row with two buttons, both looked up once from the item view when the holder is built.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import android.widget.Button
import com.garlevan.android.mikrotikhome.R

class SettingsTwoButtonViewHolder (itemView: View): SettingsViewHolder(itemView) {
    val button1: Button = itemView.findViewById(R.id.button1)
    val button2: Button = itemView.findViewById(R.id.button2)
}
