/*
 * Settings header row whose switch controls the row's appearance. Checking the switch labels it on
 * and paints the background in the primary color, and unchecking labels it off with the disabled
 * color.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R

class SettingsHeaderSwitchViewHolder(itemView: View): SettingsViewHolder(itemView) {
    val switch: Switch = itemView.findViewById(R.id.switch1)
    val background : LinearLayout = itemView.findViewById(R.id.background)
    init {
        // The listener fires only when the checked state changes, so it does not run if a bind
        // leaves the state as it was.
        switch.setOnCheckedChangeListener { buttonView, isChecked ->
            toggleBackground(buttonView.context, isChecked)
        }
    }
    /**
     * This is public so a binder can set the label and color for a state directly, without relying
     * on a change event.
     */
    fun toggleBackground(context: Context, isChecked: Boolean) {
        if (isChecked) {
            switch.setText(R.string.on)
            background.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            switch.setText(R.string.off)
            background.setBackgroundColor(ContextCompat.getColor(context, R.color.colorDisabled))
        }
    }
}
