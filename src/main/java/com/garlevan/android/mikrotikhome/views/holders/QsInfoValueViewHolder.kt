/*
 * A display-only settings row that shows a title and a fixed text value. It never reports a change
 * and keeps no snapshot.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

class QsInfoValueViewHolder(inflater: LayoutInflater, frag: MtQsFragment) :
    QsViewHolder(inflater, R.layout.adapter_qs_info_value, frag)
{
    val titleText: TextView = view.findViewById(R.id.titleText)
    val valueText: TextView = view.findViewById(R.id.valueText)

    override fun setTitle(res: Int) {
        titleText.setText(res)
    }
    fun setValue(str: String) {
        valueText.text = str
    }
    /**
     * This always returns false and updateOriginal is empty, so this row never counts as edited or
     * tints its title.
     */
    override fun isChanged(value: Any?): Boolean {
        return false
    }

    override fun updateOriginal() {
    }
}
