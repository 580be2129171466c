/*
 * A tappable row showing only a title. Tapping the background runs the replaceable onClick, which
 * does nothing by default. The row never reports a change and keeps no original value.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

class QsButtonViewHolder(inflater: LayoutInflater,  frag: MtQsFragment, title: Int): QsValueViewHolder(inflater, R.layout.adapter_simple, frag) {

    val titleText = view.findViewById<TextView>(R.id.titleText)
    val valueText = view.findViewById<TextView>(R.id.valueText)
    var onClick: () -> Unit = { }

    init {
        background.setOnClickListener {
            onClick()
        }
        valueText.visibility = View.GONE
        setTitle(title)
    }

    override fun setTitle(res: Int) {
        titleText.setText(res)
    }

    override fun updateOriginal() {}

    override fun isChanged(value: Any?): Boolean = false
}
