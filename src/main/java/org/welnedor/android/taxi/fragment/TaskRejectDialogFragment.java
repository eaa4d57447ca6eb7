/*
 * Specialises the reason dialog for a driver rejecting a task, with fixed reasons that do not
 * depend on the arguments. The target fragment must implement DialogRejectCallback and be set
 * before the dialog is created, since onCreate checks and captures it.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;

import org.welnedor.android.taxi.R;

/**
 * Asks the driver why a task is rejected: busy, too far, or a typed reason ("other"). Confirming
 * with a reason calls the target fragment's DialogRejectCallback.onReject.
 */
public class TaskRejectDialogFragment extends ReasonDialogFragment {

    public interface DialogRejectCallback {
        void onReject(String reason);
    }

    private DialogRejectCallback mCallback;

    public static TaskRejectDialogFragment newInstance(Bundle args) {
        TaskRejectDialogFragment f = new TaskRejectDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null target fails this check too, so the crash comes at creation rather than on
        // confirm.
        if (!(getTargetFragment() instanceof DialogRejectCallback)) {
            throw new ClassCastException(getTargetFragment() + " must implement DialogRejectCallback");
        }
        mCallback = (DialogRejectCallback) getTargetFragment();
    }

    @Override
    protected int getLayout() {
        return R.layout.dialogfragment_reject;
    }

    @Override
    protected void setReasons(Bundle args) {
        // The args are not read; newInstance still stores them as the fragment's arguments.
        aq.id(R.id.text_title).text(R.string.task_reject_reason_title);
        aq.id(R.id.rbtn_busy).text(R.string.reason_busy);
        aq.id(R.id.rbtn_too_far).text(R.string.reason_too_far);
    }

    @Override
    protected void onReason(String reason) {
        mCallback.onReject(reason);
    }
}
