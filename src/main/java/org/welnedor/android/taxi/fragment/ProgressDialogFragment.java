/*
 * Shows a blocking, indeterminate ProgressDialog through a DialogFragment. Its title, message and
 * tag are kept in the argument Bundle, so the dialog can be rebuilt from them when the fragment is
 * recreated. newInstance stores the values and onCreateDialog reads them back. The nested Tracker
 * keeps one instance per tag, so a caller's show and dismiss calls pair up by tag even before the
 * fragment manager has attached the dialog.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * An indeterminate progress dialog with an optional title and a message. The tag it is created
 * with is the one it is shown and looked up under. Whoever showed it dismisses it; Back also
 * closes it (so a request that never ends cannot lock the screen), a touch outside does not.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * The tag is stored but never read by onCreateDialog; Tracker.show passes the same string as
     * the transaction tag.
     */
    public static ProgressDialogFragment newInstance(String tag, String title, String message) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when no arguments were set, so instances must come from
        // newInstance.
        Bundle args = requireArguments();
        ProgressDialog dialog = new ProgressDialog(requireActivity());
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // A null or empty title leaves the title unset. The message is set as given, even when it
        // is null.
        if (!TextUtils.isEmpty(args.getString("title"))) {
            dialog.setTitle(args.getString("title"));
        }
        dialog.setMessage(args.getString("message"));
        return dialog;
    }

    /**
     * Shows and dismisses the progress dialogs of one fragment by tag. A dialog whose add is still
     * pending (so the manager cannot find it yet) is dismissed through the kept instance, and a tag
     * still showing is not shown twice. Adds and removes are allowed after the state is saved,
     * since they are called from request callbacks.
     */
    public static class Tracker {
        /**
         * Maps each tag to the last instance this tracker added. An entry leaves only in dismiss,
         * so a dialog closed with Back stays here until then.
         */
        private final Map<String, ProgressDialogFragment> mShown = new HashMap<>();

        @SuppressWarnings("deprecation")
        public void show(FragmentActivity activity, String tag, String title, String message) {
            ProgressDialogFragment old = mShown.get(tag);
            // An attached dialog that is not being removed means the earlier show still stands.
            // One cancelled by Back, or gone with its activity, has no manager or is removing, so
            // a new dialog replaces it.
            if (old != null && old.getFragmentManager() != null && !old.isRemoving()) return;
            if (activity == null || activity.isFinishing()) return;
            FragmentManager fm = activity.getSupportFragmentManager();
            // Committing to a destroyed manager would throw, so the show is dropped and mShown is
            // left as it was.
            if (fm.isDestroyed()) return;
            ProgressDialogFragment f = newInstance(tag, title, message);
            fm.beginTransaction().add(f, tag).commitAllowingStateLoss();
            // Recorded right after the commit, so dismiss can still reach the dialog before the
            // asynchronous add has run and findFragmentByTag can see it.
            mShown.put(tag, f);
        }

        @SuppressWarnings("deprecation")
        public void dismiss(FragmentActivity activity, String tag) {
            DialogFragment f = mShown.remove(tag);
            // A dialog already removed (for example with its destroyed activity) has no manager left.
            if (f != null && f.getFragmentManager() != null) f.dismissAllowingStateLoss();
            // One restored after the activity was recreated, or shown by the activity, under the tag.
            Fragment found = activity == null ? null : activity.getSupportFragmentManager().findFragmentByTag(tag);
            // The found != f check keeps the kept instance from being dismissed twice.
            if (found instanceof DialogFragment && found != f) ((DialogFragment) found).dismissAllowingStateLoss();
        }
    }
}
