/*
 * Holds a grouped row's button. The background and separator lookups come from the grouped parent
 * holder.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View
import android.widget.Button

import com.garlevan.android.mikrotikhome.R

class BeautifulButtonViewHolder(itemView: View) : BeautifulGroupedViewHolder(itemView) {
    val button: Button = itemView.findViewById(R.id.button)
}
