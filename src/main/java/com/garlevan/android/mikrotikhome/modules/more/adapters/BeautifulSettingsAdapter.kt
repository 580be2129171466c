/*
 * Turns a list of cell descriptors into RecyclerView rows. Each descriptor's ViewType ordinal
 * serves as the RecyclerView view type, so onCreateViewHolder inflates a layout and
 * onBindViewHolder casts holder and descriptor by that same ordinal. Texts and icons are lambdas
 * read on every bind, so rebinding a row shows current data. Grouped rows then get a rounded
 * background and separator chosen from their CellOrder. setCells does not notify the adapter, so
 * callers must refresh it themselves.
 */
package com.garlevan.android.mikrotikhome.modules.more.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment

/**
 * frag only supplies the Context for background drawables. When frag or its context is null,
 * grouped rows keep their layout background.
 */
open class BeautifulSettingsAdapter(val frag: MtFragment?) : RecyclerView.Adapter<BeautifulViewHolder>() {

    /**
     * Only type.ordinal decides the layout; this adapter does not read customType.
     */
    open class CellDescriptor(val type: ViewType, val customType : Int = 0);

    /**
     * Gives a row's place in its rounded group. SINGLE is a group of one row, and FIRST, MIDDLE
     * and LAST select the top, middle and bottom shapes.
     */
    enum class CellOrder {
        SINGLE, FIRST, MIDDLE, LAST
    }
    /**
     * The ordinals double as view type ids, so reordering these entries changes the ids. CUSTOM
     * and MAX fall to the simple layout, and no branch of the bind code fills them.
     */
    enum class ViewType {
        HEADER_ICON, GROUP_TITLE, TWO_LINE, BUTTON, CUSTOM, MAX
    }
    open class GroupedCellDescriptor(type:ViewType, val order: CellOrder) : CellDescriptor(type)

    /**
     * When iconTint is null, the bind code leaves the icon's tint list as it is.
     */
    class HeaderIconCellDescriptor(val header: String, val icon: () -> Int, val title: () -> String, val subtitle: () -> String, val onClick: (() -> Unit)? = null, val iconTint: (() -> Int)? = null) : CellDescriptor(ViewType.HEADER_ICON)
    open class TitleValueCellDescriptor(type : ViewType, order: CellOrder, val title: String, val value: () -> String, val onClick: (() -> Unit)? = null, val leftImage: Int = 0, val rightImage: Int = 0, val onRightClick: (() -> Unit)? = null) : GroupedCellDescriptor(type, order)
    class TwoLineCellDescriptor(order: CellOrder, title: String, value: () -> String, onClick: (() -> Unit)? = null, leftImage: Int = 0, rightImage: Int = 0, onRightClick: (() -> Unit)? = null) : TitleValueCellDescriptor(ViewType.TWO_LINE, order, title, value, onClick, leftImage, rightImage, onRightClick)
    open class ButtonCellDescriptor(order: CellOrder, val title: String, val onClick: (() -> Unit)?) : GroupedCellDescriptor(ViewType.BUTTON, order)
    class GroupTitleCellDescriptor(val title:() -> String, val subtitle:() -> String, val onClick: (() -> Unit)? = null) : CellDescriptor(ViewType.GROUP_TITLE)

    /**
     * The list is read by position in getItemCount, getItemViewType and onBindViewHolder.
     */
    val cells: MutableList<CellDescriptor> = mutableListOf()

    /**
     * For example, TWO_LINE has ordinal 2 and gets the two-line layout in a
     * BeautifulTwoLineViewHolder. The view is inflated with attachToRoot false because
     * RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeautifulViewHolder {
        return when (viewType) {
            ViewType.HEADER_ICON.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_beautiful_header_icon, parent, false)
                BeautifulHeaderViewHolder(view)
            }
            ViewType.GROUP_TITLE.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_beautiful_group_title, parent, false)
                BeautifulGroupTitleViewHolder(view)
            }
            ViewType.TWO_LINE.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_beautiful_two_line, parent, false)
                BeautifulTwoLineViewHolder(view)
            }
            ViewType.BUTTON.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_beautiful_button, parent, false)
                BeautifulButtonViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_simple, parent, false)
                BeautifulViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = cells.size

    override fun getItemViewType(position: Int): Int {
        return cells[position].type.ordinal
    }

    /**
     * The casts assume the holder was built from the same ordinal and that the descriptor's class
     * matches its type. A plain TitleValueCellDescriptor typed TWO_LINE would throw
     * ClassCastException.
     */
    override fun onBindViewHolder(holder: BeautifulViewHolder, position: Int) {
        val descriptor = cells[position]
        val currentType = getItemViewType(position)
        if (currentType == ViewType.HEADER_ICON.ordinal) {
            val holder2 = holder as BeautifulHeaderViewHolder
            val descriptor2 = descriptor as HeaderIconCellDescriptor

            holder2.title.text = descriptor2.title()
            holder2.subtitle.text = descriptor2.subtitle()
            holder2.icon.setImageResource(descriptor2.icon())
            descriptor2.iconTint?.run {
                val color = this.invoke()
                // One enabled state maps to one colour, so the tint holds while the icon is
                // enabled.
                holder2.icon.imageTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(color))
            }
            // The listener is set even when onClick is null, and a tap then does nothing.
            holder2.clickable.setOnClickListener {
                descriptor2.onClick?.invoke()
            }
        } else if (currentType == ViewType.TWO_LINE.ordinal) {
            val holder2 = holder as BeautifulTwoLineViewHolder
            val descriptor2 = descriptor as TwoLineCellDescriptor
            holder2.title.text = descriptor2.title
            holder2.value.visibility = View.GONE
            val value = descriptor2.value()
            holder2.value.visibility = View.VISIBLE
            holder2.value.text = value
            holder2.background.setOnClickListener {
                descriptor2.onClick?.invoke()
            }
        } else if (currentType == ViewType.GROUP_TITLE.ordinal){
            val holder2 = holder as BeautifulGroupTitleViewHolder
            val descriptor2 = descriptor as GroupTitleCellDescriptor
            holder2.title.text = descriptor2.title()
            holder2.subtitle.text = descriptor2.subtitle()
            holder2.subtitle.setOnClickListener {
                descriptor2.onClick?.invoke()
            }
        } else if (currentType == ViewType.BUTTON.ordinal){
            val holder2 = holder as BeautifulButtonViewHolder
            val descriptor2 = descriptor as ButtonCellDescriptor
            holder2.button.text = descriptor2.title
            holder2.button.setOnClickListener {
                descriptor2.onClick?.invoke()
            }
        }
        // This runs after the type branch, only for grouped descriptors with grouped holders,
        // which means TWO_LINE and BUTTON rows.
        if (descriptor is GroupedCellDescriptor && holder is BeautifulGroupedViewHolder) {
            // For example, a group ordered FIRST, MIDDLE, LAST gets the top, middle and bottom
            // rounded shapes.
            val drawableId = when (descriptor.order) {
                CellOrder.SINGLE -> R.drawable.round_adapter_background
                CellOrder.FIRST -> R.drawable.round_top_adapter_background
                CellOrder.MIDDLE -> R.drawable.round_middle_adapter_background
                CellOrder.LAST -> R.drawable.round_bottom_adapter_background
            }
            // The separator shows only between rows of one group, never under a lone or last row.
            if (descriptor.order == CellOrder.SINGLE || descriptor.order == CellOrder.LAST) {
                holder.separator.visibility = View.GONE
            } else {
                holder.separator.visibility = View.VISIBLE
            }
            frag?.context?.run {
                holder.background.background = ContextCompat.getDrawable(this, drawableId)
            }
        }
    }

    /**
     * Copies newcells into the existing list, so later changes to the caller's list are not seen.
     * An empty list clears every row.
     */
    fun setCells(newcells: List<CellDescriptor>) {
        cells.clear()
        cells.addAll(newcells)
    }
}
