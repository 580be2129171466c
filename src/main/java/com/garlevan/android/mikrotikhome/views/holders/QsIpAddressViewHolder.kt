/*
 * Shows one IPv4 address field of a settings message as a tappable row and lets the user edit it
 * in a text dialog. The click handler and updateValue read the value through frag.tempMsg, with 0
 * as the default and the act's qsmsg as a further argument. An edit is written back into tempMsg,
 * and frag.updateValues() then redraws the rows. updateOriginal takes the baseline from qsmsg
 * alone, so the title shows the changed colour while the pending value differs from it.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment
import com.garlevan.android.mikrotikhome.utils.MtUtils

class QsIpAddressViewHolder(
    inflater: LayoutInflater,
    frag: MtQsFragment,
    val id: Nova.be32_id
) : QsValueViewHolder(inflater, R.layout.adapter_simple, frag) {
    val titleText = view.findViewById<TextView>(R.id.titleText)
    val valueText = view.findViewById<TextView>(R.id.valueText)

    var emptyValue = frag.getString(R.string.not_set)

    private var dialogTitleRes: Int = R.string.unknown
    private var dialogHintRes: Int = R.string.unknown

    init {
        background.setOnClickListener {
            // Read-only rows ignore taps, so no dialog opens.
            if (ro) return@setOnClickListener

            // Returns null to accept the text, or the error string to show in the dialog when
            // isIPv4 rejects it.
            val validate = { str: String ->
                if (!MtUtils.isIPv4(str)) {
                    it.context.getString(R.string.qs_invalid_address)
                } else {
                    null
                }
            }

            frag.openEditTextDialog(dialogTitleRes,
                dialogHintRes,
                MtUtils.be32toIp(frag.tempMsg.get(id, 0, frag.act?.qsmsg)),
                false,
                false,
                validate) { text ->
                val newValue = MtUtils.ipToBe32(text)
                // The edit goes only into tempMsg, while qsmsg and originalValue stay as they were
                // until updateOriginal runs again.
                frag.tempMsg.addField(id, newValue)
                frag.act?.runOnUiThread { frag.updateValues() }
            }
        }

        updateOriginal()
    }

    override fun setTitle(res: Int) {
        titleText.setText(res)
    }

    override fun updateValue(updateOriginal: Boolean): Boolean {
        super.updateValue(updateOriginal)

        val rawValue = frag.tempMsg.get(id, 0, frag.act?.qsmsg)
        val changed = isChanged(rawValue)
        val value = MtUtils.be32toIp(rawValue)

        titleText.setTextColor(if (changed) ContextCompat.getColor(titleText.context, R.color.text_title_changed)
                else ContextCompat.getColor(titleText.context, R.color.text_title))

        valueText.text = value

        return changed
    }

    override fun isChanged(newValue: Any?): Boolean {
        return if (newValue == null) {
            val currentValue = frag.tempMsg.get(id, 0, frag.act?.qsmsg)
            // With no value given, the row counts as unchanged only when originalValue is an Int
            // equal to the current value. A missing original, as when act was null, counts as
            // changed.
            if (originalValue is Int && currentValue == originalValue) {
                false
            } else {
                true
            }
        } else {
            newValue != originalValue
        }
    }

    override fun updateOriginal() {
        originalValue = frag.act?.qsmsg?.get(id, 0)
    }

    fun setDialogText(titleRes: Int, hintRes: Int) {
        dialogTitleRes = titleRes
        dialogHintRes = hintRes
    }
}
