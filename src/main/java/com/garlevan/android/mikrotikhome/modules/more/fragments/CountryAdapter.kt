/*
 * Lists WLAN country names from a SparseArray, narrowed by a case-insensitive prefix, and passes
 * the tapped name to onSelect. filter rebuilds filteredList, and init calls it with an empty query
 * so every non-null name is shown. filter does not notify the adapter, so a caller that changes
 * the query after attaching must refresh it.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.models.WlanCountry

class CountryAdapter(
        val countryList: SparseArray<WlanCountry>,
        val onSelect: (code: String) -> Unit
) : RecyclerView.Adapter<CountryViewHolder>() {

    /**
     * Holds names, not keys, in SparseArray order.
     */
    val filteredList = ArrayList<String>()

    init {
        filter("")
    }

    fun filter(query: String) {
        filteredList.clear()

        for (i in 0 until countryList.size()) {
            val name = countryList.valueAt(i)?.name
            if (name != null && name.startsWith(query, true))
                filteredList.add(name)
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_simple_1, parent, false)
        return CountryViewHolder(v)
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val s = filteredList[position]

        // Only the display is capitalized, so "latvia" shows as "Latvia" while onSelect receives
        // "latvia" unchanged.
        holder.text.text = s.capitalize()
        holder.background.setOnClickListener {
            onSelect(s)
        }

    }


}
