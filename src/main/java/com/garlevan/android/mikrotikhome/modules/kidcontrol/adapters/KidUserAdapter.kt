/*
 * Adds one extra row type, a kid's timetable drawing with a title and an edit button, to a
 * settings-style list adapter. getItemViewType turns the base adapter's CUSTOM rows into each
 * cell's own customType, so onCreateViewHolder and onBindViewHolder can catch the timetable type
 * and hand every other type to the base class. The drawing is chosen when the holder is created,
 * and binding fills in only the title, rounded background, separator and click handlers.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garlevan.android.mikrotikhome.MainActivity
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlUserFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.views.InlineSimpleTimeTableCanvas
import com.garlevan.android.mikrotikhome.modules.kidcontrol.views.InlineTimeTableCanvas
import com.garlevan.android.mikrotikhome.modules.more.adapters.BeautifulSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.adapters.BeautifulViewHolder

class KidUserAdapter(val kidfrag: KidControlUserFragment): BeautifulSettingsAdapter(kidfrag) {

    companion object {
        // Custom view type placed after the base adapter's own types
        val customTypeTimetable = ViewType.MAX.ordinal+1
    }

    init {
        setHasStableIds(false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeautifulViewHolder {
        if (viewType == customTypeTimetable) {
            val layout = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.adapter_kidcontrol_timetable, parent, false)
            val vh = TimetableViewHolder(layout)

            // The canvas kind comes from kidfrag.kid at creation time, so a recycled holder keeps
            // the kind it was built with; binding never rebuilds it.
            if (kidfrag.kid.hasAdvancedRanges()) {
                vh.canvas = InlineTimeTableCanvas(kidfrag, kidfrag.kid)
            } else {
                // Fixed height in pixels: with a DENSITY of 2.0 this gives 160, and toInt cuts off
                // any fraction. The advanced canvas keeps the container's inflated size instead.
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (80 * MainActivity.DENSITY).toInt()
                )
                vh.timetableContainer.layoutParams = params
                vh.canvas = InlineSimpleTimeTableCanvas(kidfrag, kidfrag.kid)
            }
            vh.timetableContainer.addView(vh.canvas)
            return vh
        }

        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: BeautifulViewHolder, position: Int) {
        val type = getItemViewType(position)
        // Cells are read by adapter position, so cells must stay in step with the row count the
        // adapter reports.
        val cell = cells[position]
        if (type == customTypeTimetable) {
            // These casts hold only while a cell with customType equal to customTypeTimetable is a
            // TimetableCellDescriptor; any other such cell throws ClassCastException here.
            val newHolder = holder as TimetableViewHolder
            val newCell = cell as TimetableCellDescriptor
            newHolder.title.text = newCell.title
            // The when needs no else branch because it covers all four CellOrder values, so adding
            // an order forces a change here.
            val bgDrawId = when (newCell.order) {
                CellOrder.FIRST -> R.drawable.round_top_adapter_background
                CellOrder.MIDDLE -> R.drawable.round_middle_adapter_background
                CellOrder.LAST -> R.drawable.round_bottom_adapter_background
                CellOrder.SINGLE -> R.drawable.round_adapter_background
            }

            // Last and single rows have nothing below them, so their separator line is removed.
            if (newCell.order == CellOrder.SINGLE || newCell.order == CellOrder.LAST) {
                newHolder.separator.visibility = View.GONE
            } else {
                newHolder.separator.visibility = View.VISIBLE
            }

            // With no context, for example when the fragment is detached, the background drawable
            // stays as it was.
            frag?.context?.let {
                newHolder.background.background = ContextCompat.getDrawable(it, bgDrawId)
            }
            // Since binding does not recreate the canvas, invalidate makes it redraw from the
            // kid's current data.
            newHolder.canvas?.invalidate()
            // Both the edit button and the whole row run the same callback; a cell without onClick
            // attaches no listener here.
            newCell.onClick?.let { oc ->
                newHolder.editButton.setOnClickListener {
                    oc()
                }
                newHolder.background.setOnClickListener {
                    oc()
                }
            }
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val type = super.getItemViewType(position)
        if (type == ViewType.CUSTOM.ordinal) {
            val cell = cells[position]
            return cell.customType
        }
        return type
    }

    class TimetableViewHolder(itemView: View): BeautifulViewHolder(itemView) {
        var canvas: View? = null
        val background: LinearLayout = itemView.findViewById(R.id.background)
        val timetableContainer: LinearLayout = itemView.findViewById(R.id.timetableContainer)
        val title: TextView = itemView.findViewById(R.id.title)
        val separator: View = itemView.findViewById(R.id.separator)
        val editButton: Button = itemView.findViewById(R.id.editButton)
    }

    /**
     * Passing CUSTOM with customTypeTimetable lets getItemViewType route this descriptor to the
     * timetable holder.
     */
    class TimetableCellDescriptor(
        val order: CellOrder,
        val title: String,
        val onClick: (()->Unit)? = null
    ): CellDescriptor(ViewType.CUSTOM, customTypeTimetable)

}
