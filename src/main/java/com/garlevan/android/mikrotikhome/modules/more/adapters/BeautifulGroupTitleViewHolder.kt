/*
 * Caches the title and subtitle views of a group heading row, which gets no rounded background or
 * separator.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View
import android.widget.TextView

import com.garlevan.android.mikrotikhome.R

class BeautifulGroupTitleViewHolder(itemView: View) : BeautifulViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.title)
    val subtitle: TextView = itemView.findViewById(R.id.subtitle)
}
