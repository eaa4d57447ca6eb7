/*
 * Specialises the reason dialog for a passenger's cancellation. The arguments choose between the
 * no-driver and too-far reasons, and the chosen reason goes to the target fragment. The target is
 * checked and captured in onCreate, so the caller must set it before the dialog is shown.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.View;

import org.welnedor.android.taxi.R;

/**
 * Asks the passenger why the task is cancelled. The reasons offered depend on "hasDriver" in the
 * arguments (a driver was already chosen, or the task still waits for one); "other" takes a typed
 * reason. Confirming with a reason calls the target fragment's DialogCancelCallback.onCancel.
 */
public class TaskPassengerCancelDialogFragment extends ReasonDialogFragment {

    public interface DialogCancelCallback {
        void onCancel(String reason);
    }

    private DialogCancelCallback mCallback;

    public static TaskPassengerCancelDialogFragment newInstance(Bundle args) {
        TaskPassengerCancelDialogFragment f = new TaskPassengerCancelDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing target also fails this check, so a wrong setup crashes when the dialog is
        // created rather than on confirm.
        if (!(getTargetFragment() instanceof DialogCancelCallback)) {
            throw new ClassCastException(getTargetFragment() + " must implement DialogCancelCallback");
        }
        mCallback = (DialogCancelCallback) getTargetFragment();
    }

    @Override
    protected int getLayout() {
        return R.layout.dialogfragment_passenger_cancel;
    }

    @Override
    protected void setReasons(Bundle args) {
        // Missing arguments count as no driver yet. When hasDriver is true, rbtn_no_driver is
        // hidden and rbtn_too_far shown; when false, the reverse.
        boolean hasDriver = args != null && args.getBoolean("hasDriver", false);
        aq.id(R.id.text_title).text(R.string.cancel_task_reason_title);
        aq.id(R.id.rbtn_no_driver).text(R.string.reason_no_driver).visibility(hasDriver ? View.GONE : View.VISIBLE);
        aq.id(R.id.rbtn_too_far).text(R.string.reason_driver_too_far).visibility(hasDriver ? View.VISIBLE : View.GONE);
        // The plan-changed reason is offered in both cases.
        aq.id(R.id.rbtn_plan_changed).text(R.string.reason_plan_changed);
    }

    @Override
    protected void onReason(String reason) {
        mCallback.onCancel(reason);
    }
}
