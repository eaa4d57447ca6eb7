package org.welnedor.android.taxi.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.R;

/**
 * Asks the passenger why the task is cancelled. The reasons offered depend on "hasDriver" in the
 * arguments (a driver was already chosen, or the task still waits for one); "other" takes a typed
 * reason. Confirming with a reason calls the target fragment's DialogCancelCallback.onCancel.
 */
public class TaskPassengerCancelDialogFragment extends DialogFragment {

    public interface DialogCancelCallback {
        void onCancel(String reason);
    }

    private DialogCancelCallback mCallback;
    private AQuery aq;

    public static TaskPassengerCancelDialogFragment newInstance(Bundle args) {
        TaskPassengerCancelDialogFragment f = new TaskPassengerCancelDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(getTargetFragment() instanceof DialogCancelCallback)) {
            throw new ClassCastException(getTargetFragment() + " must implement DialogCancelCallback");
        }
        mCallback = (DialogCancelCallback) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialogfragment_passenger_cancel, container, false);
        aq = new AQuery(v);
        boolean hasDriver = getArguments() != null && getArguments().getBoolean("hasDriver", false);
        aq.id(R.id.text_title).text(R.string.cancel_task_reason_title);
        aq.id(R.id.rbtn_no_driver).text(R.string.reason_no_driver).visibility(hasDriver ? View.GONE : View.VISIBLE);
        aq.id(R.id.rbtn_too_far).text(R.string.reason_driver_too_far).visibility(hasDriver ? View.VISIBLE : View.GONE);
        aq.id(R.id.rbtn_plan_changed).text(R.string.reason_plan_changed);
        aq.id(R.id.rbtn_others).text(R.string.reason_others);
        aq.id(R.id.edit_reason).getEditText().setHint(R.string.task_reject_cancel_reason_hint);
        aq.id(R.id.edit_reason).enabled(false);
        ((RadioGroup) v.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                aq.id(R.id.edit_reason).enabled(checkedId == R.id.rbtn_others);
            }
        });
        aq.id(R.id.btn_ok).text(R.string.confirm).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        aq.id(R.id.btn_cancel).text(android.R.string.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }

    /** The reason is the chosen option's text, or the typed text for "other". */
    private void submit() {
        int checked = ((RadioGroup) aq.id(R.id.radioGroup).getView()).getCheckedRadioButtonId();
        String reason = null;
        if (checked == R.id.rbtn_others) {
            reason = aq.id(R.id.edit_reason).getText().toString().trim();
        } else if (checked != View.NO_ID) {
            reason = ((RadioButton) aq.id(checked).getView()).getText().toString();
        }
        if (TextUtils.isEmpty(reason)) {
            Toast.makeText(getActivity(), R.string.cancel_task_reason_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        mCallback.onCancel(reason);
        dismiss();
    }
}
