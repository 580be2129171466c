/*
 * Settings list row with one button, looked up once when the holder is built.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import android.widget.Button
import com.garlevan.android.mikrotikhome.R

class SettingsButtonViewHolder(itemView: View): SettingsViewHolder(itemView) {
    val button: Button = itemView.findViewById(R.id.button)
}
