/*
 * Base holder for rows inside a rounded group. The adapter picks their background shape and
 * separator visibility from the cell order.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View
import android.widget.LinearLayout

import com.garlevan.android.mikrotikhome.R

open class BeautifulGroupedViewHolder(itemView: View) : BeautifulViewHolder(itemView) {
    val background: LinearLayout = itemView.findViewById(R.id.background)
    val separator: View = itemView.findViewById(R.id.separator)
}
