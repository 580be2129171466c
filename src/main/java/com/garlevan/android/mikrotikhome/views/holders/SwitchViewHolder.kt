/*
 * Settings row with a toggle, typed as CompoundButton so any checkable widget with this ID works.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import android.widget.CompoundButton
import com.garlevan.android.mikrotikhome.R

class SwitchViewHolder(itemView: View): SettingsViewHolder(itemView) {
    val switch: CompoundButton = itemView.findViewById(R.id.switch1)
}
