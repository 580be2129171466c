/*
 * A divider row with no value: it never reports a change, and it ignores title and original-value
 * updates, so it can sit among value rows.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

class QsSeparatorViewHolder(inflater: LayoutInflater, frag: MtQsFragment) :
    QsViewHolder(inflater, R.layout.adapter_separator, frag) {
    override fun isChanged(value: Any?) = false

    override fun updateOriginal() = Unit

    override fun setTitle(res: Int) = Unit
}
