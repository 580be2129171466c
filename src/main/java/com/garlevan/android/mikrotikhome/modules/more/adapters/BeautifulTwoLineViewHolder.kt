/*
 * Caches a two-line grouped row's title and value views. The value text comes from a lambda at
 * bind time.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View
import android.widget.TextView

import com.garlevan.android.mikrotikhome.R

class BeautifulTwoLineViewHolder(itemView: View) : BeautifulGroupedViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.title)
    val value: TextView = itemView.findViewById(R.id.value)
}
