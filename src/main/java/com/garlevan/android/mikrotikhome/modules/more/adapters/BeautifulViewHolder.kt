/*
 * A common base type, so one adapter can return every kind of row holder.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class BeautifulViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
