/*
 * A static heading row showing a string resource. It holds no value, so it never reports a change
 * and updateOriginal records nothing.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

class QsInfoTitleViewHolder(inflater: LayoutInflater, frag: MtQsFragment) :
    QsViewHolder(inflater, R.layout.adapter_qs_info_title, frag) {
    val titleText = view.findViewById<TextView>(R.id.titleText)

    override fun setTitle(res: Int) {
        titleText.setText(res)
    }

    override fun isChanged(value: Any?): Boolean = false

    override fun updateOriginal() {
    }
}
