/*
 * Settings row holding only a separator view, found by its ID.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import com.garlevan.android.mikrotikhome.R

class SettingsSeparatorViewHolder(itemView: View): SettingsViewHolder(itemView) {
    val separator: View = itemView.findViewById(R.id.separator)
}
