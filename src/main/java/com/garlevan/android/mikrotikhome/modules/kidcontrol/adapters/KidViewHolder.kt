/*
 * Holds the child views of one kid row, looked up once when the holder is built, so binding can
 * set the icon, name, tag, status, upload and download rates and pause switch without repeated
 * view lookups.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.garlevan.android.mikrotikhome.R

class KidViewHolder(itemView: View): KidBaseViewHolder(itemView) {
    /**
     * Each !! makes the constructor throw NullPointerException right away if the inflated layout
     * lacks that id, rather than failing later during binding.
     */
    val background = itemView.findViewById<LinearLayout>(R.id.background)!!
    val clickarea = itemView.findViewById<LinearLayout>(R.id.clickarea)!!
    val separator = itemView.findViewById<View>(R.id.separator)!!
    val icon = itemView.findViewById<ImageView>(R.id.icon)!!
    val name = itemView.findViewById<TextView>(R.id.name)!!
    val tag = itemView.findViewById<TextView>(R.id.tag)!!
    val status = itemView.findViewById<TextView>(R.id.status)!!
    val rateUp = itemView.findViewById<TextView>(R.id.rateUp)!!
    val rateDown = itemView.findViewById<TextView>(R.id.rateDown)!!
    val rateUpIcon = itemView.findViewById<ImageView>(R.id.rateUpIcon)!!
    val rateDownIcon = itemView.findViewById<ImageView>(R.id.rateDownIcon)!!
    val rates = itemView.findViewById<LinearLayout>(R.id.rates)!!
    val pauseSwitch = itemView.findViewById<Switch>(R.id.pauseSwitch)!!
}
