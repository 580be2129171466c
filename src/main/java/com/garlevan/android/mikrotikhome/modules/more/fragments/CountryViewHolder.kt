/*
 * Holds the row's clickable background and its text view, found once here, so CountryAdapter can
 * bind each row without repeated lookups.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.mikrotikhome.R

class CountryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val background: LinearLayout = v.findViewById(R.id.background)
    val text: TextView = v.findViewById(R.id.text1)
}
