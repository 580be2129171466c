/*
 * A switch row bound to an optional Nova.bool_id. A check change stores the new state in the temp
 * message when an id exists, asks the fragment to refresh all values on the UI thread, and then
 * calls onCheckChanged. Without an id the switch is free-standing: it stores nothing, never
 * reports a change and keeps no original. updateValue shows the stored state, disables the switch
 * when ro is set and colours the text when the state differs from the original.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.widget.Switch
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

class QsSwitchViewHolder(
    inflater: LayoutInflater,
    frag: MtQsFragment,
    val id: Nova.bool_id?,
    var onCheckChanged: ((Boolean) -> Unit)? = null
) : QsValueViewHolder(inflater, R.layout.adapter_switch, frag) {

    val switch: Switch = view.findViewById(R.id.switchView)

    init {
        // The order matters: the state is stored before the refresh and the callback run, so both
        // see the new value.
        switch.setOnCheckedChangeListener { _, checked ->
            if (id != null)
                frag.getTempMsg().addField(id, checked)
            frag.getAct()?.runOnUiThread { frag.updateValues() }
            onCheckChanged?.invoke(checked)
        }
        background.setOnClickListener {
            // Tapping the row toggles the switch unless the row is read-only.
            if (!ro) switch.performClick()
        }
        updateOriginal()
    }

    override fun updateValue(updateOriginal: Boolean): Boolean {
        super.updateValue(updateOriginal)
        val checked = frag.getTempMsg().get(id, false, frag.getAct()?.qsmsg)
        val changed = isChanged(checked)
        switch.isEnabled = !ro
        val color = if (changed) {
            ContextCompat.getColor(switch.context, R.color.text_title_changed)
        } else {
            ContextCompat.getColor(switch.context, R.color.text_title)
        }
        switch.setTextColor(color)
        // Setting isChecked fires the listener only when the state actually differs, so writing
        // back the stored value does not start another refresh. Without an id, the state set by
        // the caller is left untouched.
        if (id != null) switch.isChecked = checked
        return changed
    }

    override fun setTitle(res: Int) {
        switch.setText(res)
    }


    override fun isChanged(value: Any?): Boolean {
        if (id == null)
            return false
        return if (value == null) {
            frag.getTempMsg().get(id, false, frag.getAct()?.qsmsg) != originalValue
        } else value != originalValue
    }

    fun isChecked() = switch.isChecked

    /**
     * Only onCheckChanged is suppressed; the listener still stores the state and triggers a
     * refresh. The previous callback is restored straight after the change.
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
