/*
 * The common base of the string and switch holders; it adds nothing to QsViewHolder.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

abstract class QsValueViewHolder(inflater: LayoutInflater, res: Int, frag: MtQsFragment) : QsViewHolder(inflater, res, frag)
