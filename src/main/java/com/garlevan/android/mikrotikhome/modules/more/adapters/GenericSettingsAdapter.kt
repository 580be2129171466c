/*
 * Renders a settings screen in a RecyclerView from a list of cell descriptors. Each descriptor
 * names one ViewType and carries the text, icons, state suppliers and callbacks for its row.
 * Callers fill cells through setCells, then call updateList, which posts notifyDataSetChanged on
 * the fragment's activity. RecyclerView gets each descriptor's ViewType ordinal from
 * getItemViewType, and onCreateViewHolder turns that ordinal into an inflated layout and holder.
 * onBindViewHolder then casts both the holder and the descriptor by the same ordinal and copies
 * the descriptor into the views. Text and state are given as lambdas, so each bind reads current
 * values without rebuilding the descriptors.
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
import com.garlevan.android.mikrotikhome.views.holders.SettingsButtonViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsHeaderButtonsViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsHeaderIconViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsHeaderSwitchViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsHeaderViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsHelpViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsOneLineInfoViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsSeparatorViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsSubtitleViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsTitleValueViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsTwoButtonViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsTwoLineInfoViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsTwoLineViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SettingsViewHolder
import com.garlevan.android.mikrotikhome.views.holders.SwitchViewHolder

/**
 * frag is used only to reach its act, so updateList can post notifications on the UI thread.
 */
class GenericSettingsAdapter(val frag: MtFragment) : RecyclerView.Adapter<SettingsViewHolder>() {

    /**
     * Backing list read by getItemCount, getItemViewType and onBindViewHolder, where an index in
     * this list is the adapter position. setCells changes it in place and sends no notification
     * itself.
     */
    val cells: MutableList<CellDescriptor> = arrayListOf()

    /**
     * Base of every descriptor. type decides which layout, holder and bind branch a row gets, so a
     * subclass must be paired with the ViewType whose bind branch casts to it.
     */
    open class CellDescriptor(val type: ViewType) {

    }

    /**
     * Shared by the two-line, two-line-info and one-line rows, with value called on each bind.
     * leftImage is a drawable resource, or -1 to remove the image, or 0 (the default) to hide it
     * while keeping its space. A rightImage of 0 hides the right image, and onRightClick is
     * attached only when rightImage is nonzero.
     */
    open class TitleValueCellDescriptor(type: ViewType, val title: String, val value: () -> String?, val onClick: (() -> Unit)? = null, val leftImage: Int = 0, val rightImage: Int = 0, val onRightClick: (() -> Unit)? = null) : CellDescriptor(type)
    /**
     * Fixes the type to TWO_LINE; the two classes below differ only in the type they pass up.
     */
    class TwoLineCellDescriptor(title: String, value: () -> String?, onClick: (() -> Unit)? = null, leftImage: Int = 0, rightImage: Int = 0, onRightClick: (() -> Unit)? = null) : TitleValueCellDescriptor(ViewType.TWO_LINE, title, value, onClick, leftImage, rightImage, onRightClick)
    class TwoLineInfoCellDescriptor(title: String, value: () -> String?, onClick: (() -> Unit)? = null, leftImage: Int = 0, rightImage: Int = 0, onRightClick: (() -> Unit)? = null) : TitleValueCellDescriptor(ViewType.TWO_LINE_INFO, title, value, onClick, leftImage, rightImage, onRightClick)
    class OneLineCellDescriptor(title: String, value: () -> String?, onClick: (() -> Unit)? = null, leftImage: Int = 0, rightImage: Int = 0, onRightClick: (() -> Unit)? = null) : TitleValueCellDescriptor(ViewType.ONE_LINE_INFO, title, value, onClick, leftImage, rightImage, onRightClick)

    /**
     * Both titles are fixed strings. A null onClick still leaves its button with a listener, but
     * that listener does nothing.
     */
    open class TwoButtonCellDescriptor(val title1: String, val onClick1: (() -> Unit)?, val title2: String, val onClick2: (() -> Unit)?) : CellDescriptor(ViewType.TWOBUTTON)
    open class ButtonCellDescriptor(val title: String, val onClick: (() -> Unit)?) : CellDescriptor(ViewType.BUTTON)
    /**
     * value is read on each bind, and null counts as unchecked. onChange runs only for toggles
     * after the bind, not for the state set while binding.
     */
    open class SwitchCellDescriptor(val title: String, val value: () -> Boolean?, val onChange: ((Boolean) -> Unit)?) : CellDescriptor(ViewType.SWITCH)
    /**
     * Same shape as SwitchCellDescriptor, but its row also recolors itself through the holder's
     * toggleBackground on every check change.
     */
    open class HeaderSwitchCellDescriptor(val title: String, val value: () -> Boolean?, val onChange: ((Boolean) -> Unit)?) : CellDescriptor(ViewType.HEADER_SWITCH)
    open class HelpCellDescriptor(val message: String) : CellDescriptor(ViewType.HELP)
    /**
     * SUBTITLE and SUBTITLE2 share SettingsSubtitleViewHolder and differ only in layout, so each
     * needs its own descriptor class to pass the cast in binding.
     */
    class SubtitleCellDescriptor(val title: String) : CellDescriptor(ViewType.SUBTITLE)
    class Subtitle2CellDescriptor(val title: String) : CellDescriptor(ViewType.SUBTITLE2)
    /**
     * Carries only its type, since the separator layout has nothing to bind.
     */
    class SeparatorCellDescriptor : CellDescriptor(ViewType.SEPARATOR)
    /**
     * title and subtitle are suppliers evaluated on every bind. onClick is attached to the
     * holder's clickable view only when it is given.
     */
    class HeaderCellDescriptor(val title: () -> String, val subtitle: () -> String, val onClick: (() -> Unit)? = null) : CellDescriptor(ViewType.HEADER)
    /**
     * icon is a drawable resource and background a color resource, both read on each bind. A
     * background of 0 leaves the icon's tint untouched.
     */
    class HeaderIconCellDescriptor(val header: String, val icon: () -> Int, val background: () -> Int, val title: () -> String, val subtitle: () -> String, val onClick: (() -> Unit)? = null) : CellDescriptor(ViewType.HEADER_ICON)
    /**
     * Each button is a pair: a supplier that gives (drawable resource, title) at bind time, and
     * the click action. button1 is required, while button2 and button3 are shown only when not
     * null, so a row shows one to three buttons.
     */
    class HeaderButtonsCellDescriptor(val button1: Pair<() -> Pair<Int, String?>, () -> Unit>, val button2: Pair<() -> Pair<Int, String?>, () -> Unit>? = null, val button3: Pair<() -> Pair<Int, String?>, () -> Unit>? = null) : CellDescriptor(ViewType.HEADER_BUTTONS)

    /**
     * getItemViewType hands RecyclerView the ordinals of these constants, and onCreateViewHolder
     * matches them back, so both sides agree because they read the same enum.
     */
    enum class ViewType() {
        HEADER, HEADER_ICON, HEADER_BUTTONS, SEPARATOR, TWO_LINE, TWO_LINE_INFO, SUBTITLE, SUBTITLE2, ONE_LINE_INFO, BUTTON, TWOBUTTON, HEADER_SWITCH, SWITCH, HELP
    }

    /**
     * Each branch inflates with attachToRoot false because RecyclerView attaches the item view
     * itself. The holder class picked here is what onBindViewHolder later casts to, so the two
     * branch lists must stay in step. TWO_LINE, TWO_LINE_INFO and ONE_LINE_INFO create different
     * holder classes, yet binding treats all three as SettingsTitleValueViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        val holder: SettingsViewHolder
        val view: View
        if(viewType == ViewType.HEADER.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_header, parent, false)
            holder = SettingsHeaderViewHolder(view)
        } else if(viewType == ViewType.HEADER_ICON.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_header_icon, parent, false)
            holder = SettingsHeaderIconViewHolder(view)
        } else if(viewType == ViewType.HEADER_BUTTONS.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_header_buttons, parent, false)
            holder = SettingsHeaderButtonsViewHolder(view)
        } else if(viewType == ViewType.SEPARATOR.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_separator, parent, false)
            holder = SettingsSeparatorViewHolder(view)
        } else if(viewType == ViewType.TWO_LINE.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_two_line, parent, false)
            holder = SettingsTwoLineViewHolder(view)
        } else if(viewType == ViewType.TWO_LINE_INFO.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_two_line_info, parent, false)
            holder = SettingsTwoLineInfoViewHolder(view)
        } else if(viewType == ViewType.SUBTITLE.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_subtitle, parent, false)
            holder = SettingsSubtitleViewHolder(view)
        } else if(viewType == ViewType.SUBTITLE2.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_subtitle2, parent, false)
            holder = SettingsSubtitleViewHolder(view)
        } else if(viewType == ViewType.ONE_LINE_INFO.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_one_line_info, parent, false)
            holder = SettingsOneLineInfoViewHolder(view)
        } else if(viewType == ViewType.BUTTON.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_button, parent, false)
            holder = SettingsButtonViewHolder(view)
        } else if(viewType == ViewType.TWOBUTTON.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_two_button, parent, false)
            holder = SettingsTwoButtonViewHolder(view)
        } else if(viewType == ViewType.SWITCH.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_switch, parent, false)
            holder = SwitchViewHolder(view)
        } else if(viewType == ViewType.HEADER_SWITCH.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_header_switch, parent, false)
            holder = SettingsHeaderSwitchViewHolder(view)
        } else if(viewType == ViewType.HELP.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_settings_help, parent, false)
            holder = SettingsHelpViewHolder(view)
        } else {
            // Reached only by an ordinal that none of the ViewType constants above matches. It
            // gets the plain layout and the base holder, and onBindViewHolder has no branch for
            // it, so nothing is bound.
            view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_simple, parent, false)
            holder = SettingsViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return cells.size
    }

    /**
     * Example: a SubtitleCellDescriptor at position 3 returns SUBTITLE.ordinal, which is 6, and
     * that selects adapter_settings_subtitle in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return cells[position].type.ordinal
    }

    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        // Binding casts the holder and the descriptor by the descriptor's type. A descriptor whose
        // class does not match its type throws ClassCastException. For example, a
        // TitleValueCellDescriptor built with HEADER fails the cast to HeaderCellDescriptor.
        val descriptor = cells[position]
        // Read back through getItemViewType, so the branch chosen here always matches the layout
        // picked in onCreateViewHolder for this position.
        val type = getItemViewType(position)
        if(type == ViewType.HEADER.ordinal) {
            holder as SettingsHeaderViewHolder
            descriptor as HeaderCellDescriptor
            holder.title.text = descriptor.title()
            holder.subtitle.text = descriptor.subtitle()
            descriptor.onClick?.let { action -> holder.clickable.setOnClickListener { action() } }
        } else if(type == ViewType.HEADER_BUTTONS.ordinal) {
            holder as SettingsHeaderButtonsViewHolder
            descriptor as HeaderButtonsCellDescriptor

            // All three buttons are hidden first so a recycled holder does not keep showing
            // buttons from the row it last bound. After that, only the buttons present in this
            // descriptor are made visible.
            holder.button1.visibility = View.GONE
            holder.button2.visibility = View.GONE
            holder.button3.visibility = View.GONE
            val b1 = descriptor.button1
            // The supplier runs on each bind, so the icon and title follow whatever it returns at
            // that moment. A null title leaves the label empty.
            val iconAndTitle = b1.first()
            holder.button1.visibility = View.VISIBLE
            holder.icon1.setImageResource(iconAndTitle.first)
            holder.title1.text = iconAndTitle.second
            holder.button1.setOnClickListener {
                b1.second()
            }
            val b2 = descriptor.button2
            if(b2 != null) {
                val pair = b2.first()
                holder.button2.visibility = View.VISIBLE
                holder.icon2.setImageResource(pair.first)
                holder.title2.text = pair.second
                holder.button2.setOnClickListener {
                    b2.second()
                }
            }
            val b3 = descriptor.button3
            if(b3 != null) {
                val pair = b3.first()
                holder.button3.visibility = View.VISIBLE
                holder.icon3.setImageResource(pair.first)
                holder.title3.text = pair.second
                holder.button3.setOnClickListener {
                    b3.second()
                }
            }
        } else if(type == ViewType.SEPARATOR.ordinal) {
            // Separators have nothing to bind
        } else if(type == ViewType.TWO_LINE.ordinal || type == ViewType.TWO_LINE_INFO.ordinal || type == ViewType.ONE_LINE_INFO.ordinal) {
            // One branch serves all three title-value types. Their holders must all be
            // SettingsTitleValueViewHolder, and their descriptors TitleValueCellDescriptor.
            holder as SettingsTitleValueViewHolder
            descriptor as TitleValueCellDescriptor

            holder.title.text = descriptor.title
            holder.value.visibility = View.GONE
            val value = descriptor.value()
            holder.value.visibility = View.VISIBLE
            holder.value.text = value
            // A recycled holder may still carry another row's actions, so both are cleared first.
            holder.background.setOnClickListener(null)
            holder.background.isClickable = false
            descriptor.onClick?.let { action -> holder.background.setOnClickListener { action() } }
            // Example: -1 removes the image from the layout, the default 0 hides it but keeps its
            // space, and any other value is loaded as a drawable resource.
            if(descriptor.leftImage == -1) {
                holder.leftImage.visibility = View.GONE
            } else if (descriptor.leftImage == 0) {
                holder.leftImage.visibility = View.INVISIBLE
            } else {
                holder.leftImage.visibility = View.VISIBLE
                holder.leftImage.setImageResource(descriptor.leftImage)
            }
            // With a right image, the listener is reset first and then set only when onRightClick
            // is given, and the separator is shown only in that case. Example: rightImage set with
            // onRightClick null gives an image with no separator and no click.
            if(descriptor.rightImage != 0) {
                holder.rightImage.setImageResource(descriptor.rightImage)
                holder.rightImage.visibility = View.VISIBLE
                holder.rightSeparator.visibility = View.GONE
                holder.rightImage.setOnClickListener(null)
                holder.rightImage.isClickable = false
                descriptor.onRightClick?.let { action ->
                    holder.rightSeparator.visibility = View.VISIBLE
                    holder.rightImage.setOnClickListener { action() }
                }
            } else {
                // A rightImage of 0 hides both the image and the separator, and onRightClick is
                // ignored.
                holder.rightSeparator.visibility = View.GONE
                holder.rightImage.visibility = View.GONE
            }
        } else if(type == ViewType.SUBTITLE.ordinal) {
            holder as SettingsSubtitleViewHolder
            descriptor as SubtitleCellDescriptor
            holder.title.text = descriptor.title
        } else if(type == ViewType.SUBTITLE2.ordinal) {
            holder as SettingsSubtitleViewHolder
            descriptor as Subtitle2CellDescriptor
            holder.title.text = descriptor.title
        } else if(type == ViewType.HEADER_SWITCH.ordinal) {
            holder as SettingsHeaderSwitchViewHolder
            descriptor as HeaderSwitchCellDescriptor
            // A null switch state is shown as unchecked. Until the state is set, the listener only
            // follows it with the label and color, so no row's onChange runs for a bind.
            holder.switch.setOnCheckedChangeListener { btn, isChecked -> holder.toggleBackground(btn.context, isChecked) }
            holder.switch.isChecked = descriptor.value() ?: false
            holder.switch.text = descriptor.title
            // With no onChange, the background-only listener set above stays, so a toggle still
            // recolors the row.
            if (descriptor.onChange != null) {
                holder.switch.setOnCheckedChangeListener { btn, isChecked ->
                    holder.toggleBackground(btn.context, isChecked)
                    descriptor.onChange.invoke(isChecked)
                }
            }
        } else if(type == ViewType.HELP.ordinal) {
            holder as SettingsHelpViewHolder
            descriptor as HelpCellDescriptor
            holder.title.text = descriptor.message
        } else if(type == ViewType.HEADER_ICON.ordinal) {
            holder as SettingsHeaderIconViewHolder
            descriptor as HeaderIconCellDescriptor
            holder.icon.setImageResource(descriptor.icon())
            holder.title.text = descriptor.title()
            holder.subtitle.text = descriptor.subtitle()
            // The color resource id is resolved with the item view's context, and 0 skips tinting.
            val background = descriptor.background()
            if (background != 0) {
                val backColor = ContextCompat.getColor(holder.itemView.context, background)
                // A single-entry list for the enabled state applies backColor as the icon's
                // background tint.
                holder.icon.backgroundTintList = ColorStateList(
                        arrayOf(
                                intArrayOf(android.R.attr.state_enabled)
                        ),
                        intArrayOf(
                                backColor
                        )
                )
            }
            descriptor.onClick?.let { action -> holder.clickable.setOnClickListener { action() } }
        } else if(type == ViewType.SWITCH.ordinal) {
            holder as SwitchViewHolder
            descriptor as SwitchCellDescriptor
            holder.switch.text = descriptor.title
            // The earlier row's listener is dropped before the state is set, so a bind runs no
            // onChange.
            holder.switch.setOnCheckedChangeListener(null)
            // Example: a value that returns null shows the switch unchecked, and nothing is
            // invoked because no listener is set at that moment.
            holder.switch.isChecked = descriptor.value() ?: false
            // The listener reads onChange from this descriptor, so after recycling it calls only
            // the row that is now bound.
            holder.switch.setOnCheckedChangeListener { _, isChecked ->
                descriptor.onChange?.invoke(isChecked)
            }
        } else if(type == ViewType.BUTTON.ordinal) {
            holder as SettingsButtonViewHolder
            descriptor as ButtonCellDescriptor
            holder.button.text = descriptor.title
            // The listener is set even when onClick is null, in which case a tap does nothing.
            holder.button.setOnClickListener {
                descriptor.onClick?.invoke()
            }
        } else if(type == ViewType.TWOBUTTON.ordinal) {
            holder as SettingsTwoButtonViewHolder
            descriptor as TwoButtonCellDescriptor
            // Both buttons get new listeners on every bind, which replace the ones left on a
            // recycled holder.
            holder.button1.text = descriptor.title1
            holder.button1.setOnClickListener {
                descriptor.onClick1?.invoke()
            }
            holder.button2.text = descriptor.title2
            holder.button2.setOnClickListener {
                descriptor.onClick2?.invoke()
            }
        }
    }

    fun updateList() {
        // Posts a full data-change notice to the UI thread of frag.act, so updateList can be
        // called from any thread. When act is null the call is dropped and the list is not
        // refreshed.
        frag.act?.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    /**
     * Replaces every descriptor in place without notifying RecyclerView, so updateList is needed
     * afterwards for the views to match the new list.
     */
    fun setCells(newcells: List<CellDescriptor>) {
        cells.clear()
        cells.addAll(newcells)
    }
}
