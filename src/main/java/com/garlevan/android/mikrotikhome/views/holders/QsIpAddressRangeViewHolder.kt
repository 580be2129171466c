/*
 * Edits an IPv4 address range that is stored as two numeric fields, idlow and idhigh, in the
 * fragment's tempMsg. Tapping the row reads both fields and opens a text dialog prefilled with the
 * range. The dialog accepts either "first-last" or "address/prefix" input, and on submit the
 * parsed bounds are written back to tempMsg and the fragment refreshes its values. updateOriginal
 * snapshots both fields from the activity's qsmsg, and isChanged compares the current values with
 * that snapshot.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment
import com.garlevan.android.mikrotikhome.utils.MtUtils

class QsIpAddressRangeViewHolder(inflater: LayoutInflater, frag: MtQsFragment,
                                 val idlow: Nova.be32_id, val idhigh: Nova.be32_id) :
    QsValueViewHolder(inflater, R.layout.adapter_simple, frag)
{
    val titleText: TextView = view.findViewById(R.id.titleText)
    val valueText: TextView = view.findViewById(R.id.valueText)
    var emptyValue: String = frag.getString(R.string.not_set)
    /**
     * These stay R.string.unknown unless setDialogText is called before the row is tapped.
     */
    private var dialogTitleRes = R.string.unknown
    private var dialogHintRes = R.string.unknown

    init {
        background.setOnClickListener {
            if (ro) return@setOnClickListener

            // Returns null for acceptable text, otherwise the error message. Input must pass
            // isIPv4Network and then the CIDR or range check, chosen by whether it contains a
            // slash.
            val validator: (String) -> String? = { str ->
                var result: String? = null

                fun checkRange(): Boolean {
                    val ar = str.split("-")
                    val first = ar.getOrNull(0)
                    val second = ar.getOrNull(1)
                    val last = second ?: first
                    return first != null && MtUtils.isIPv4(first)  && MtUtils.isIPv4(last)
                }

                fun checkCidr(): Boolean {
                    val ar = str.split("/")
                    val ip = ar.getOrNull(0)
                    val bits = ar.getOrNull(1) ?: ""

                    var ipOk = false

                    if (ip != null && MtUtils.isIPv4(ip))
                        ipOk = true

                    var bitsOk = false

                    if (bits.isNotEmpty() && MtUtils.isNumeric(bits)) {
                        val prefixLength = bits.toInt()
                        // Only prefixes 1 to 31 pass here. The address must share no bits with the
                        // inverted netmask, so it must be the network address itself and not a
                        // host inside it.
                        if (prefixLength in 1..31) {
                            val bIp = MtUtils.ipToBe32(ip!!)
                            val bMask = MtUtils.len2netmask(bits.toInt()).inv()
                            if ((bMask and bIp) == 0) {
                                bitsOk = true
                            }
                        }

                    }
                    return ipOk && bitsOk
                }

                val valid = MtUtils.isIPv4Network(str) &&
                        (if (str.contains("/")) checkCidr() else checkRange())

                if (!valid) {
                    result = it.context.getString(R.string.qs_invalid_address_range)
                }
                result
            }

            //open dialog
            val beLow = frag.tempMsg.get(idlow, 0, frag.act?.qsmsg)
            val beHigh = frag.tempMsg.get(idhigh, 0, frag.act?.qsmsg)
            val str = MtUtils.be32toRange(beLow, beHigh)

            frag.openEditTextDialog(dialogTitleRes, dialogHintRes, str, false, false,
                    validator) { str  ->
                var from: Int = beLow
                var to  : Int = 0
                var isCidrValue: Boolean = false

                val delim = if (str.contains("/")) {
                    isCidrValue = true
                    "/"
                } else {
                    "-"
                }

                val list = str.split(delim)

                val first = list.getOrNull(0)
                // prefix length for "/" input, end address for "-" input
                val value = list.getOrNull(1) ?: first

                if (isCidrValue) {
                    if (MtUtils.isNumeric(value)) {
                        if ((0..32).contains(value?.toInt()) && MtUtils.isIPv4(first)) {
                            from = MtUtils.ipToBe32(first)
                        }
                    }
                } else {
                    if (MtUtils.isIPv4(first)) {
                        from = MtUtils.ipToBe32(first)
                    }
                }

                frag.tempMsg.addField(idlow, from)

                // For CIDR input, the high bound is from with every host bit set. It is stored
                // only when from has no host bits; otherwise idhigh keeps its previous value.
                if (isCidrValue) {
                    val netmask = MtUtils.len2netmask(value?.toInt() ?: 0)
                    if ((from and netmask.inv()) == 0) {
                        to = netmask.inv() or from
                        frag.tempMsg.addField(idhigh, to)
                    }
                } else {
                    // For range input, value is the second part, or the first part when there is
                    // no dash, which gives a one-address range.
                    to = MtUtils.ipToBe32(value)
                    frag.tempMsg.addField(idhigh, to)
                }

                // The refresh is posted to the activity's UI thread and is skipped when act is
                // null.
                frag.act?.runOnUiThread { frag.updateValues() }
            }
        }
        // The snapshot is taken at construction so that later updateValue calls can detect edits.
        updateOriginal()
    }

    override fun updateValue(updateOriginal: Boolean): Boolean {
        super.updateValue(updateOriginal)
        val beLow = frag.tempMsg.get(idlow, 0, frag.act?.qsmsg)
        val beHigh = frag.tempMsg.get(idhigh, 0, frag.act?.qsmsg)
        // The row always shows a dotted "low-high" pair, even after CIDR input. The title takes
        // the changed colour when either bound differs from the snapshot.
        val changed = isChanged(Pair(beLow, beHigh))
        val str = MtUtils.be32toIp(beLow) + "-" + MtUtils.be32toIp(beHigh)
        val color  = if (changed) ContextCompat.getColor(titleText.context, R.color.text_title_changed)
                     else ContextCompat.getColor(titleText.context, R.color.text_title)
        titleText.setTextColor(color)
        valueText.text = str
        return changed
    }


    override fun setTitle(res: Int) {
        titleText.setText(res)
    }
    override fun isChanged(value: Any?): Boolean {
        // Expects a Pair. Any component that is not an Int is re-read from tempMsg, and original
        // components are read from qsmsg, or become 0 if that lookup yields null.
        val (beLowTmp, beHighTmp) = value as Pair<*, *>
        val beLow = beLowTmp as? Int ?: frag.tempMsg.get(idlow, 0, frag.act?.qsmsg)
        val beHigh = beHighTmp as? Int ?: frag.tempMsg.get(idhigh, 0, frag.act?.qsmsg)

        val (beLowOrigTmp,beHighOrigTmp) = originalValue as Pair<*, *>
        val beLowOrig = beLowOrigTmp as? Int ?: frag.act?.qsmsg?.get(idlow, 0, frag.act?.qsmsg) ?: 0
        val beHighOrig = beHighOrigTmp as? Int ?: frag.act?.qsmsg?.get(idhigh, 0, frag.act?.qsmsg) ?: 0


        return beLowOrig != beLow || beHighOrig != beHigh
    }
    fun setDialogText(titleRes: Int, hintRes: Int) {
        this.dialogTitleRes = titleRes
        this.dialogHintRes = hintRes
    }

    override fun updateOriginal() {
        // A component is null when act or qsmsg is null, and isChanged falls back for it.
        originalValue = Pair(frag.act?.qsmsg?.get(idlow, 0, frag.act?.qsmsg),
                             frag.act?.qsmsg?.get(idhigh, 0, frag.act?.qsmsg))
    }
}
