/*
 * A collapsible group row that hosts other holders' views in a container and opens or closes when
 * its background is tapped. updateValue first refreshes the summary text from getValueText, then
 * refreshes every child and marks the title as changed if any child changed. isChanged also
 * depends only on the children, so the group keeps no value of its own. addTextField builds a
 * string holder, configures and refreshes it, then appends it to the group.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment
import com.garlevan.android.mikrotikhome.views.collapse
import com.garlevan.android.mikrotikhome.views.expand

class QsSGroupViewHolder(inflater: LayoutInflater, frag: MtQsFragment) : QsViewHolder(inflater, R.layout.adapter_group, frag) {
    private val titleText: TextView = view.findViewById(R.id.titleText)
    private val valueText: TextView = view.findViewById(R.id.valueText)
    private val imageView: ImageView = view.findViewById(R.id.imageView)

    private val fieldsContainer: LinearLayout = view.findViewById(R.id.fieldsContainer)

    /**
     * Tracks whether the container is open. It starts false because init collapses the container,
     * and only collapse and expand change it.
     */
    var fieldsVisible = false
    val child: MutableList<QsViewHolder> = mutableListOf()
    /**
     * Supplies the summary shown in valueText on each updateValue. By default it shows nothing
     * until a caller assigns a lambda.
     */
    var getValueText: () -> String = { "" }

    init {
        fieldsContainer.collapse()

        // Tapping the row flips between states using fieldsVisible, so the flag must stay in step
        // with what the container shows.
        background.setOnClickListener {
            if (fieldsVisible)
                collapse()
            else
                expand()
        }
    }

    /**
     * The child list drives updates and change checks, while the container only displays the view.
     * Android rejects a view that already has a parent, so each holder can be added to only one
     * group.
     */
    fun addField(v: QsViewHolder) {
        child.add(v)
        fieldsContainer.addView(v.view)
    }

    override fun updateValue(updateOriginal: Boolean): Boolean {
        super.updateValue(updateOriginal)
        valueText.text = getValueText()
        // every child is updated; the result is true if any of them changed
        val changed = child.fold(false) { anyChanged, holder ->
            holder.updateValue(updateOriginal) || anyChanged
        }
        // The group's own title colour reflects its children only. For example, if one of three
        // children changed, the title uses the changed colour; otherwise it uses the light title
        // colour.
        val color = if (changed) {
            ContextCompat.getColor(titleText.context, R.color.text_title_changed)
        } else {
            ContextCompat.getColor(titleText.context, R.color.text_title_light)
        }
        titleText.setTextColor(color)
        return changed
    }

    override fun setTitle(res: Int) {
        titleText.setText(res)
    }

    fun collapse() {
        fieldsVisible = false
        fieldsContainer.collapse()
        imageView.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp)
    }

    fun expand() {
        fieldsVisible = true
        fieldsContainer.expand()
        imageView.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp)
    }

    /**
     * The argument is ignored. Each child's no-argument isChanged is asked in order, and the check
     * stops at the first true.
     */
    override fun isChanged(value: Any?) = child.any { it.isChanged() }


    /**
     * title labels the row, and titleRes and hintRes are passed to setDialogText. The holder is
     * refreshed before it is attached, so its title colour is already correct when it appears.
     */
    fun addTextField(
        inflater: LayoutInflater,
        title: Int,
        id: Nova.string_id,
        titleRes: Int,
        hintRes: Int,
        optid: Nova.bool_id? = null,
        secret: Boolean = false
    ): QsStringViewHolder {
        val holder =
            QsStringViewHolder(inflater, frag, id, optid, secret)
        holder.setTitle(title)
        holder.setDialogText(titleRes, hintRes)
        holder.updateValue()
        addField(holder)
        return holder
    }

    /**
     * There is nothing to snapshot here, and the call is not passed on to the children.
     */
    override fun updateOriginal() {}
}
