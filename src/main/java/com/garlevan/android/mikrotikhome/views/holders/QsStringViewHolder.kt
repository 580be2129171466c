/*
 * An editable text row bound to one Nova.string_id. The text it starts with is read from the
 * fragment's temp message, with the activity's qsmsg passed along. Each edit goes through
 * validate: valid text is written into the temp message, while invalid text removes the field and
 * shows the error. originalValue is read from the activity's qsmsg, and updateValue compares the
 * current value against it to colour the title. In secret mode the text is masked, and an eye icon
 * toggles it.
 */
package com.garlevan.android.mikrotikhome.views.holders

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment

class QsStringViewHolder(
    inflater: LayoutInflater,
    frag: MtQsFragment,
    val id: Nova.string_id,
    val optid: Nova.bool_id? = null,
    val secret: Boolean = false
) : QsValueViewHolder(inflater, R.layout.adapter_qs_edittext, frag) {
    val titleText: TextView = view.findViewById(R.id.titleText)
    val editText: EditText = view.findViewById(R.id.editText)
    val errorText: TextView = view.findViewById(R.id.errorText)
    val textUnderline: View = view.findViewById(R.id.textUnderline)
    val rightImage: ImageView = view.findViewById(R.id.rightImage)
    private var dialogTitleRes: Int = R.string.unknown
    private var dialogHintRes: Int = R.string.unknown

    var emptyValue: String = frag.getString(R.string.not_set)
    var numeric = false
    /**
     * Returns null or an empty string for valid input, or otherwise the message to show. The
     * default accepts everything.
     */
    var validate: (value: String) -> String? = { null }

    init {
        // The underline is red while the field has focus and uses the separator colour otherwise.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                textUnderline.setBackgroundColor(
                    ContextCompat.getColor(
                        frag.requireContext(),
                        R.color.colorRedButton
                    )
                )
            } else {
                textUnderline.setBackgroundColor(
                    ContextCompat.getColor(
                        frag.requireContext(),
                        R.color.separator
                    )
                )
            }
        }

        // Secret rows start masked, which matches toggleState being false; true means the text is
        // currently shown.
        if (secret) {
            rightImage.visibility = View.VISIBLE
            rightImage.setImageResource(R.drawable.ic_baseline_visibility_off_24)
            editText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

            rightImage.setOnClickListener {
                // Changing inputType can move the cursor, so the selection is captured first. It
                // is restored in a posted call that runs after the view has applied the new type.
                val s = editText.selectionStart
                val e = editText.selectionEnd

                if (toggleState) {
                    rightImage.setImageResource(R.drawable.ic_baseline_visibility_off_24)
                    editText.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    rightImage.setImageResource(R.drawable.ic_baseline_visibility_24)
                    editText.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                }
                toggleState = !toggleState
                editText.post { editText.setSelection(s, e) }
            }
        } else
            rightImage.visibility = View.INVISIBLE

        // Falls back to an empty string if the lookup yields null, so setText never receives null.
        val s = frag.getTempMsg().get(id, "", frag.getAct()?.qsmsg) ?: ""
        editText.setText(s)
        // Posted so it runs after setText has been applied, which leaves the cursor after the last
        // character.
        editText.post { editText.setSelection(editText.text.length) }

        // Tapping anywhere on the row moves focus into the field.
        background.setOnClickListener {
            editText.requestFocus()
        }

        // The watcher is attached after the initial setText, so the starting text is not validated
        // or written back to the temp message when the row is built.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                doValidate(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Captures the baseline once the views are set up, so the first updateValue can compare
        // against it.
        updateOriginal()
    }

    override fun updateValue(updateOriginal: Boolean): Boolean {
        super.updateValue(updateOriginal)
        // Rereads the current value rather than trusting editText, so a field removed after a
        // failed validation is compared as whatever get returns.
        val changed = isChanged(frag.getTempMsg().get(id, "", frag.getAct()?.qsmsg))
        val color = if (changed) {
            ContextCompat.getColor(titleText.context, R.color.text_title_changed)
        } else {
            ContextCompat.getColor(titleText.context, R.color.text_title)
        }
        titleText.setTextColor(color)

        return changed
    }

    var toggleState = false
    /**
     * For example, if validate returns "bad" for "abc", the error appears and id is removed from
     * the temp message, so invalid text is never kept. If validate returns null for "abc", the
     * error is hidden and "abc" is stored.
     */
    fun doValidate(str: String) {
        val error = validate(str)
        if (error.isNullOrEmpty()) {
            errorText.visibility = View.INVISIBLE
            frag.getTempMsg().addField(id, str)
        } else {
            errorText.text = error
            errorText.visibility = View.VISIBLE
            frag.getTempMsg().removeField(id)
        }
    }

    override fun setTitle(res: Int) {
        titleText.setText(res)
    }

    /**
     * A null argument means "read the current value yourself". For example, with an original of
     * "home" and a current value of "home2", this returns true.
     */
    override fun isChanged(value: Any?): Boolean {
        return if (value == null) {
            frag.getTempMsg().get(id, "", frag.getAct()?.qsmsg) != originalValue
        } else value != originalValue
    }

    fun setDialogText(titleRes: Int, hintRes: Int) {
        dialogTitleRes = titleRes
        dialogHintRes = hintRes
    }

    /**
     * The baseline comes straight from the activity's qsmsg, not the temp message. If the activity
     * is missing, the baseline becomes null.
     */
    override fun updateOriginal() {
        originalValue = frag.getAct()?.qsmsg?.get(id, "")
    }
}
