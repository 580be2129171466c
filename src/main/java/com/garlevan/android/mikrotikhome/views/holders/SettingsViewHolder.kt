/*
 * Empty common base that ties every settings row holder to RecyclerView.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class SettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

}
