/*
 * Wraps an AlertDialog around a caller's form view, with Cancel and Save buttons, and lets field
 * validation gate Save. Each watcher from makeEditDialogWatcher checks its field against a regex
 * on every edit and records or removes an error under its lockId in errorLocks. Save is enabled
 * only while that map is empty. Pressing Save runs onSaveClick, then either onSaveSuccess followed
 * by dismissal, or onSaveError with the message's error. The callbacks are read at click time, so
 * they can be assigned any time before Save is pressed.
 */
package com.garlevan.android.mikrotikhome.modules.more.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message

class EditDialog(
    val context: Context,
    val title: String,
    val view: View
) {
    /**
     * Maps each watcher's lockId to its current error text. A non-empty map blocks Save in two
     * ways: it disables the button, and the click listener also checks it.
     */
    val errorLocks = SparseArray<String>()

    val dialog = AlertDialog.Builder(context, R.style.CustomRoundedAlertDialog)
        .setTitle(title)
        .setView(view)
        .setNegativeButton(R.string.cancel, null)
        .create()
        .also {
            // The platform closes the dialog after any button's DialogInterface listener, so Save's
            // work is the button's own click listener, set once the dialog shows.
            it.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.save)) { _, _ -> }
            it.setOnShowListener { _ -> it.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { _ ->
                if (errorLocks.size() != 0) return@setOnClickListener

                val message = onSaveClick()
                if (!message.hasErrors()) {
                    onSaveSuccess(message)
                    // Dismissal is posted to the main looper, so it runs after the click handler
                    // has returned.
                    Handler(Looper.getMainLooper()).post {
                        it.dismiss()
                    }
                } else onSaveError(message.error!!)
            } }
        }

    fun show() {
        dialog.show()
    }

    var onSaveClick: () -> Message = { Message() }
    var onSaveSuccess: (Message) -> Unit = { }
    var onSaveError: (String) -> Unit = { }


    abstract inner class DialogTextWatcher(
        val lockId: Int,
        val regex: Regex,
        val empty: Boolean,
        val isActive: () -> Boolean,
        val errorTextView: TextView?
    ) : TextWatcher {

        fun checkErrors(value: String) {
            // An inactive field never blocks Save; its error is cleared whatever its text is.
            if (!isActive()) {
                clearError()
                return
            }
            val err = when {
                // A blank value is valid only when empty is true. For example, "  " with empty
                // false yields the empty-field error without the regex being tested.
                value.isBlank() -> if (empty) null else context.getString(R.string.edit_dialog_err_empty)
                !regex.matches(value) -> context.getString(R.string.edit_dialog_err_invalid)
                else -> null
            }
            if (err.isNullOrBlank()) clearError()
            else {
                // The lock is added at once, before the posted UI update runs, so a Save click in
                // between is already blocked.
                errorLocks.put(lockId, err)
                Handler(Looper.getMainLooper()).post {
                    errorTextView?.apply {
                        visibility = View.VISIBLE
                        text = err
                    }
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = errorLocks.size() == 0
                }
            }
        }

        fun clearError() {
            Handler(Looper.getMainLooper()).post {
                errorLocks.remove(lockId)
                errorTextView?.apply {
                    visibility = View.GONE
                    text = ""
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = errorLocks.size() == 0
            }
        }
    }

    fun makeEditDialogWatcher(
        lockId: Int,
        regex: Regex,
        empty: Boolean,
        isActive: () -> Boolean,
        errorTextView: TextView?
    ): DialogTextWatcher = object : DialogTextWatcher(lockId, regex, empty, isActive, errorTextView) {
        override fun afterTextChanged(s: Editable?) {
            checkErrors(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}
