/*
 * Holds the title and subtitle text views of a kid-control group header row, looked up once when
 * created.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters

import android.view.View
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R

class KidGroupTitleViewHolder(itemView: View) : KidBaseViewHolder(itemView) {
    val title = itemView.findViewById<View>(R.id.title) as TextView
    val subtitle = itemView.findViewById<View>(R.id.subtitle) as TextView
}
