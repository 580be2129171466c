/*
 * Shows a list of IPv4 addresses as a single comma-separated row and lets the user edit the whole
 * list as text. The list is stored as an array of messages, and each message carries one be32
 * field. updateValue and updateOriginal both turn the array from tempMsg into a string joined with
 * ", ", and a change is found by comparing those strings, so order and repeats count. Saving the
 * dialog replaces the array at msgid in tempMsg with one message per entered address and then asks
 * the fragment to redraw the rows.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment
import com.garlevan.android.mikrotikhome.utils.MtUtils

class QsMultiIpAddressViewHolder(inflater: LayoutInflater,
    frag: MtQsFragment,
    val msgid: Nova.message_array_id,
    val id: Nova.be32_id
) : QsValueViewHolder(inflater, R.layout.adapter_simple, frag) {

    val titleText = view.findViewById<TextView>(R.id.titleText)
    val valueText = view.findViewById<TextView>(R.id.valueText)

    var emptyValue = frag.getString(R.string.not_set)

    private var dialogTitleRes: Int = R.string.unknown
    private var dialogHintRes: Int = R.string.unknown

    init {
        background.setOnClickListener {
            if (ro) return@setOnClickListener

            // Blank input is accepted as an empty list. Otherwise each comma-separated entry is
            // trimmed and checked, and once one entry fails, the error text stays set and is
            // returned.
            val validate = { str: String ->
                var res: String? = null
                if (str.isNotBlank()) str.split(",").forEach { addr ->
                    if (!MtUtils.isIPv4(addr.trim())) {
                        res = it.context.getString(R.string.qs_invalid_address)
                        return@forEach
                    }
                }

                res
            }

            frag.openEditTextDialog(dialogTitleRes,
                dialogHintRes,
                valueText.text.toString(),
                false,
                false,
                validate) { text ->
                val newValue = ArrayList<Message>()

                if (text.isNotBlank()) text.split(",").forEach {addr ->
                    val be = MtUtils.ipToBe32(addr.trim())
                    val msg = Message().addField(id, be)

                    newValue.add(msg)
                }

                frag.tempMsg.addField(msgid, newValue.toTypedArray())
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

        val tmpVal = frag.tempMsg.get(msgid, emptyArray<Message>(), frag.act?.qsmsg)
        val addresses = arrayListOf<String>()

        tmpVal.forEach {
            val address = it.get(id, 0)
            // Entries whose field reads as 0, whether stored as 0 or missing, are left out of the
            // text.
            if (address != 0) {
                addresses.add(MtUtils.be32toIp(address))
            }
        }

        val res = addresses.joinToString(", ")
        val changed = isChanged(res)

        titleText.setTextColor(if (changed) ContextCompat.getColor(titleText.context, R.color.text_title_changed)
        else ContextCompat.getColor(titleText.context, R.color.text_title))

        valueText.text = res

        return changed
    }

    override fun isChanged(newValue: Any?): Boolean {
        // Anything that is not a String is compared as the empty string, so a missing original
        // matches an empty list.
        val curr = (newValue as? String) ?: ""
        val orig = (originalValue as? String) ?: ""
        return orig != curr
    }

    override fun updateOriginal() {
        // This builds the same joined string as updateValue, so the comparison in isChanged is
        // like for like.
        val tmpVal = frag.tempMsg.get(msgid, emptyArray<Message>(), frag.act?.qsmsg)
        val addresses = arrayListOf<String>()

        tmpVal.forEach {
            val address = it.get(id, 0)
            if (address != 0) {
                addresses.add(MtUtils.be32toIp(address))
            }
        }

        originalValue = addresses.joinToString(", ")
    }

    fun setDialogText(titleRes: Int, hintRes: Int) {
        dialogTitleRes = titleRes
        dialogHintRes = hintRes
    }
}
