/*
 * Open, empty RecyclerView view holder that only wraps the given item view.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class KidBaseViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

}
