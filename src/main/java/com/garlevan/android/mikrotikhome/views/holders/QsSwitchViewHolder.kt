package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.widget.Switch
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

/**
 * With a null id, the switch only drives onCheckChanged. Nothing is stored and it never reports a
 * change.
 */
class QsSwitchViewHolder(
    inflater: LayoutInflater,
    frag: MtQsFragment,
    val id: Nova.bool_id?,
    var onCheckChanged: ((Boolean) -> Unit)? = null
) : QsValueViewHolder(inflater, R.layout.adapter_switch, frag) {

    val switch: Switch = view.findViewById(R.id.switchView)

    init {
        switch.setOnCheckedChangeListener { _, b ->
            if (id != null)
                frag.getTempMsg().addField(id, b)
            // Refreshes every holder so group titles recolor after this change.
            frag.getAct()?.runOnUiThread { frag.updateValues() }
            onCheckChanged?.invoke(b)
        }
        background.setOnClickListener {
            // Toggles the switch, which fires the checked listener.
            if (!ro) switch.performClick()
        }
        updateOriginal()
    }

    override fun updateValue(updateOriginal: Boolean): Boolean {
        super.updateValue(updateOriginal)
        val b = frag.getTempMsg().get(id, false, frag.getAct()?.qsmsg)
        val old = isChanged(b)
        switch.isEnabled = !ro
        val color = if (old) {
            ContextCompat.getColor(switch.context, R.color.text_title_changed)
        } else {
            ContextCompat.getColor(switch.context, R.color.text_title)
        }
        switch.setTextColor(color)
        // The value comes from the temp message, so if this fires the listener, it only writes
        // back the same value.
        if (id != null) switch.isChecked = b
        return old
    }

    override fun setTitle(res: Int) {
        switch.setText(res)
    }


    override fun isChanged(o: Any?): Boolean {
        if (id == null)
            return false
        return if (o == null) {
            frag.getTempMsg().get(id, false, frag.getAct()?.qsmsg) != originalValue
        } else o != originalValue
    }

    fun isCheched() = switch.isChecked

    /**
     * noCallback suppresses only onCheckChanged. The listener still records the value and
     * refreshes the views.
     */
    fun setChecked(value: Boolean, noCallback: Boolean = false) {
        val onCheckChangedOld = onCheckChanged
        if (noCallback)
            onCheckChanged = null
        switch.isChecked = value
        onCheckChanged = onCheckChangedOld
    }

    override fun updateOriginal() {
        if (id == null)
            return
        originalValue = frag.getAct()?.qsmsg?.get(id, false)
    }

}
