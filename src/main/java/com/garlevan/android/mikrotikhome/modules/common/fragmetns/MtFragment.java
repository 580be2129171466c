package com.garlevan.android.mikrotikhome.modules.common.fragmetns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garlevan.android.mikrotikhome.R;
import com.garlevan.android.mikrotikhome.RouterActivity;
import com.garlevan.android.mikrotikhome.api.message.Message;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Base of the router screens: the activity, the pending edits (tempMsg), closing, a refresh timer
 * and the small edit and choice dialogs.
 */
public class MtFragment extends Fragment {
    private Message tempMsg = new Message();
    private Timer refreshTimer;
    private RouterActivity act;

    /**
     * The router screen this fragment was attached to; it stays set after the fragment leaves, so
     * a reply that arrives later can still run on the UI thread and show its toast.
     */
    public RouterActivity getAct() {
        return act != null ? act : (RouterActivity) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RouterActivity) act = (RouterActivity) context;
    }

    public Message getTempMsg() {
        return tempMsg;
    }

    public void setTempMsg(Message tempMsg) {
        this.tempMsg = tempMsg;
    }

    /**
     * Leaves the screen. Safe from any thread.
     */
    public void close() {
        RouterActivity act = getAct();
        if (act != null) {
            act.runOnUiThread(() -> {
                if (isAdded() && !getParentFragmentManager().isStateSaved())
                    getParentFragmentManager().popBackStack();
            });
        }
    }

    /**
     * Runs action every intervalMs until it returns false or the view goes away.
     */
    public void enableAutoRefresh(Function0<Boolean> action, long intervalMs) {
        if (refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!action.invoke())
                    cancel();
            }
        }, intervalMs, intervalMs);
    }

    @Override
    public void onDestroyView() {
        if (refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = null;
        super.onDestroyView();
    }

    /**
     * A text field dialog: Save shows the validator's message under the field, or hands the text on
     * and closes.
     */
    public void openSimpleEditTextDialog(int titleRes, String value, Function1<String, String> validate,
                                         Function1<String, Unit> onSave, boolean secret) {
        openEditTextDialog(titleRes, 0, value, secret, false, validate, onSave);
    }

    public void openSimpleEditTextDialog(int titleRes, String value, Function1<String, String> validate,
                                         Function1<String, Unit> onSave) {
        openSimpleEditTextDialog(titleRes, value, validate, onSave, false);
    }

    public void openEditTextDialog(int titleRes, int hintRes, String value, boolean secret, boolean numeric,
                                   Function1<String, String> validate, Function1<String, Unit> onOk) {
        View view = getLayoutInflater().inflate(R.layout.dialog_textinput, null);
        TextInputLayout layout = view.findViewById(R.id.textInputLayout);
        TextInputEditText input = view.findViewById(R.id.textInput);
        if (hintRes != 0)
            layout.setHint(getString(hintRes));
        int type = numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        if (secret)
            type |= numeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
        input.setInputType(type);
        input.setText(value);

        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.CustomRoundedAlertDialog)
                .setTitle(titleRes)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText() == null ? "" : input.getText().toString();
            String error = validate.invoke(text);
            layout.setError(error);
            if (error == null) {
                onOk.invoke(text);
                dialog.dismiss();
            }
        }));
        dialog.show();
    }

    /**
     * A single-choice list; choosing hands the option's text on and closes.
     */
    public void openDropdownDialog(int titleRes, String[] options, int selected, Function1<String, Unit> onSelect) {
        new AlertDialog.Builder(requireContext(), R.style.CustomRoundedAlertDialog)
                .setTitle(titleRes)
                .setSingleChoiceItems(options, selected, (d, which) -> {
                    onSelect.invoke(options[which]);
                    d.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
