/*
 * ListFragment counterpart of BaseFragment: it keeps its own title, bar flag and dialog Tracker,
 * and delegates the work to BaseFragment's static helpers and tags. setListShown and
 * setListShownNoAnimation both route to showList. showList looks up the two container ids in the
 * current view and falls back to ListFragment's own version only when neither is present.
 */
package org.welnedor.android.taxi;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import org.welnedor.android.taxi.fragment.ProgressDialogFragment;

/**
 * Base of the app's list screens, with the same title, action bar, keyboard, back and progress
 * dialog members as BaseFragment. setListShown also works with the app's own list layouts: it
 * switches their progressContainer and listContainer views (ListFragment's own version only works
 * with its built-in layout).
 */
public class BaseListFragment extends ListFragment {

    /**
     * One tracker per fragment, keyed by the tags shared with BaseFragment.
     */
    private final ProgressDialogFragment.Tracker mDialogs = new ProgressDialogFragment.Tracker();
    private CharSequence mTitle;
    private boolean mShowActionBar = true;

    @Override
    public void onResume() {
        super.onResume();
        // As in BaseFragment, nested fragments leave the host's title and bar alone.
        if (getParentFragment() == null) {
            BaseFragment.applyTitle(this, mTitle);
            BaseFragment.applyActionBar(this, mShowActionBar);
        }
    }

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    public void setTitle(String title) {
        mTitle = title;
        BaseFragment.applyTitle(this, title);
    }

    public void setShowActionBar(boolean show) {
        mShowActionBar = show;
        BaseFragment.applyActionBar(this, show);
    }

    public void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.getOnBackPressedDispatcher().onBackPressed();
    }

    public void hiddenKeyboard() {
        BaseFragment.hideKeyboard(getActivity(), getView());
    }

    public void showTransmittingDialog() {
        showDialog(BaseFragment.DIALOG_TAG_TRANSMIT, R.string.transmit_dialog_title, R.string.transmit_dialog_message);
    }

    public void dismissTransmittingDialog() {
        mDialogs.dismiss(getActivity(), BaseFragment.DIALOG_TAG_TRANSMIT);
    }

    public void showReceivingDialog() {
        showDialog(BaseFragment.DIALOG_TAG_RECEIVE, R.string.receive_dialog_title, R.string.receive_dialog_message);
    }

    public void dismissReceivingDialog() {
        mDialogs.dismiss(getActivity(), BaseFragment.DIALOG_TAG_RECEIVE);
    }

    private void showDialog(String tag, int titleId, int messageId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Both callers pass real title ids, so unlike BaseFragment there is no check for 0.
            mDialogs.show(activity, tag, activity.getString(titleId), activity.getString(messageId));
        }
    }

    @Override
    public void setListShown(boolean shown) {
        showList(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        showList(shown, false);
    }

    private void showList(boolean shown, boolean animate) {
        View root = getView();
        // Before onCreateView, or after the view is destroyed, there is nothing to switch.
        if (root == null) return;
        View progress = root.findViewById(R.id.progressContainer);
        View list = root.findViewById(R.id.listContainer);
        // With neither id in the layout, ListFragment's version is used. It throws
        // IllegalStateException when its own progress container is also missing, and that
        // exception is ignored here.
        if (progress == null && list == null) {
            try {
                if (animate) super.setListShown(shown);
                else super.setListShownNoAnimation(shown);
            } catch (IllegalStateException e) {
                // A custom layout without either container: the list is always shown.
            }
            return;
        }
        showContainers(getActivity(), progress, list, shown, animate);
    }

    /** Shows the list container or the progress container (either may be null). Shared with TaskLogFragment. */
    public static void showContainers(Context context, View progress, View list, boolean shown, boolean animate) {
        // shown=true brings the list in and takes progress out; shown=false does the reverse.
        View in = shown ? list : progress;
        View out = shown ? progress : list;
        // Visibility is changed, and the fade started, only when it actually differs, so repeated
        // calls do not replay animations.
        if (in != null && in.getVisibility() != View.VISIBLE) {
            if (animate) in.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            in.setVisibility(View.VISIBLE);
        }
        if (out != null && out.getVisibility() == View.VISIBLE) {
            if (animate) out.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            // Progress is removed from the layout (GONE) when the list shows, while a hidden list
            // stays INVISIBLE and keeps its space.
            out.setVisibility(shown ? View.GONE : View.INVISIBLE);
        }
    }
}
