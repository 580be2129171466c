/*
 * A row whose value is chosen from a list. Tapping it opens EnumFragment, and the chosen index is
 * written into the fragment's tempMsg under id before the label is updated. updateOriginal records
 * the value from act.qsmsg at construction. updateValue compares tempMsg against that value to
 * colour the title.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.more.fragments.EnumFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

class QsEnumViewHolder(
    inflater: LayoutInflater,
    frag: MtQsFragment,
    val id: Nova.u32_id,
    val values: SparseArray<String>
) : QsValueViewHolder(inflater, R.layout.adapter_qs_enum, frag) {
    val titleText = view.findViewById<TextView>(R.id.titleText)
    val valueText = view.findViewById<TextView>(R.id.valueText)
    val noteText = view.findViewById<TextView>(R.id.noteText)
    val valueBackground = view.findViewById<LinearLayout>(R.id.valueBackground)
    private var dialogTitleRes = R.string.unknown

    init {
        valueBackground?.setOnClickListener {
            val enmFragment = EnumFragment()
            // If act is null the label is not updated, although the index is still written.
            enmFragment.onSelect = { i, value ->
                frag.tempMsg.addField(id, i)
                frag.tempMsg.get(id, -1, frag.act?.qsmsg)
                frag.act?.runOnUiThread {
                    setSelected(value)
                }
            }
            // Replaces whatever fills fragment_container and adds a back-stack entry, so Back
            // returns to the previous fragment.
            frag.activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.fragment_container, enmFragment)
                ?.addToBackStack("wlan-countries")
                ?.commit()
        }
        updateOriginal()
    }

    override fun updateValue(updateOriginal: Boolean): Boolean {
        super.updateValue(updateOriginal)
        val changed = isChanged(frag.tempMsg.get(id, -1, frag.act?.qsmsg))
        if (changed) {
            // These hex literals exceed Int range and are Long values; toInt keeps the ARGB bits,
            // giving blue when changed and dark grey otherwise.
            titleText.setTextColor(0xff34a3ff.toInt())
        } else {
            titleText.setTextColor(0xff444444.toInt())
        }
        return changed
    }

    fun setSelected(value: String) {
        valueText.text = value
    }

    /**
     * Merges into values in place: existing keys are overwritten and others kept, and values is
     * the caller's own SparseArray.
     */
    fun updateEnmValues(newvalues: SparseArray<String>) {
        for (i in 0 until newvalues.size()) {
            val k = newvalues.keyAt(i)
            val v = newvalues.get(k)
            values.put(k, v)
        }
    }

    fun setNote(text: String) {
        // Empty or whitespace-only text hides the note.
        if (text.isBlank()) noteText.visibility = View.GONE else noteText.visibility = View.VISIBLE
        noteText.text = text
    }

    override fun setTitle(res: Int) {
        titleText.setText(res)
    }

    override fun isChanged(value: Any?): Boolean {
        // Null means re-read tempMsg; the value counts as unchanged only when the original is an
        // Int equal to it, so a null original counts as changed.
        if (value == null) {
            val current = frag.tempMsg.get(id, -1, frag.act?.qsmsg)
            val originalValue = originalValue
            if (originalValue is Int && current == originalValue) {
                return false
            }
            return true
        }
        return (value != originalValue)
    }

    override fun updateOriginal() {
        // Null when act or its qsmsg is null.
        originalValue = frag.act?.qsmsg?.get(id, -1)

        Log.d("QSENUM", "Original: " + originalValue)
    }

    fun setDialogText(res: Int) {
        dialogTitleRes = res
    }
}
