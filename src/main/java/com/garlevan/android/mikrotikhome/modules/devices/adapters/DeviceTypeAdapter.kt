/*
 * Adapts a list of pairs into spinner rows, where each pair's first value picks an icon through
 * Device.getIconRes and its second value is a string resource for the label. Every method reads
 * the list directly by position, and getView builds a new row on each call.
 */
package com.garlevan.android.mikrotikhome.modules.devices.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.models.Device

class DeviceTypeAdapter(val context : Context, val types : List<Pair<Int, Int>>) : BaseAdapter() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return types.size
    }

    override fun getItem(position: Int): Pair<Int, Int> {
        return types[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the pair's first value widened to Long, so (3, someString) gives id 3, and two
        // pairs sharing a first value share an id.
        return types[position].first.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is not reused, and attachToRoot false leaves attaching the row to the
        // caller.
        val view = mInflater.inflate(R.layout.simple_spinner_dropdown_image_item, parent, false)

        val typeData = getItem(position)

        val icon : ImageView = view.findViewById(R.id.icon)
        val text1 : TextView = view.findViewById(R.id.text1)

        icon.setImageResource(Device.getIconRes(typeData.first))
        // The second value must be a string resource id, because getString resolves it against the
        // context.
        text1.text = context.getString(typeData.second)

        return view
    }

}
