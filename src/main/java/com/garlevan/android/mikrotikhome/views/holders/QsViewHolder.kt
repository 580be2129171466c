/*
 * Base for the rows that MtQsFragment builds by inflating layouts itself. Each row keeps its
 * starting value in originalValue and shows itself only while predicate returns true. Subclasses
 * report edits through isChanged and reset the start value through updateOriginal.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

abstract class QsViewHolder (inflater: LayoutInflater, res: Int, val frag: MtQsFragment) {
    val view: View = inflater.inflate(res, null)
    var originalValue: Any? = null

    var predicate : () -> Boolean = { true }
    protected var ro = false
    val background: LinearLayout = view.findViewById(R.id.background)
    init {
        // An empty click listener makes the background clickable, so taps on the row stop here.
        background.setOnClickListener {  }
    }
    fun ro() {
        ro = true
    }
    open fun updateValue(updateOriginal: Boolean = false) : Boolean {
        if (predicate.invoke())
            view.visibility = View.VISIBLE
        else
            view.visibility = View.GONE
        if (updateOriginal)
            updateOriginal()
        // The base always returns false, and subclasses may return their own result.
        return false
    }
    abstract fun isChanged(value: Any? = null) : Boolean
    abstract fun updateOriginal()
    abstract fun setTitle(res: Int)

}
