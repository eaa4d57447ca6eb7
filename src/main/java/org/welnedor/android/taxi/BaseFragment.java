/*
 * Base Fragment that remembers its title and action-bar visibility and pushes both to the host
 * activity, when set and again in onResume. Progress dialogs are shown and dismissed by tag
 * through a Tracker held per fragment. The static helpers at the end take the fragment or activity
 * as a parameter. List fragments extend ListFragment instead of this class, so this lets them run
 * the same code.
 */
package org.welnedor.android.taxi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.welnedor.android.taxi.fragment.ProgressDialogFragment;

/**
 * Base of the app's screens. A screen sets its action-bar title and whether the bar shows (both
 * usually in onCreate); a top-level screen applies them again each time it resumes, so coming back
 * to it restores its own bar. The progress dialogs use the same tags as BaseActivity's, so either
 * side can close what the other opened.
 */
public class BaseFragment extends Fragment {

    /**
     * Package-visible so BaseListFragment opens and closes its dialogs under the same tags.
     */
    static final String DIALOG_TAG_TRANSMIT = "transmitting";
    static final String DIALOG_TAG_RECEIVE = "receiving";
    /**
     * Matched case-insensitively as a substring of installed package names, and also used as the
     * store search query.
     */
    private static final String NEWEBPAY = "newebpay";

    private final ProgressDialogFragment.Tracker mDialogs = new ProgressDialogFragment.Tracker();
    /**
     * Null until setTitle is called. applyTitle ignores null, so a screen without a title leaves
     * the activity's title as it was.
     */
    private CharSequence mTitle;
    private boolean mShowActionBar = true;

    @Override
    public void onResume() {
        super.onResume();
        // Only top-level fragments apply their bar settings, so a child fragment's defaults never
        // override its parent's title or bar.
        if (getParentFragment() == null) {
            applyTitle(this, mTitle);
            applyActionBar(this, mShowActionBar);
        }
    }

    public void setTitle(int resId) {
        // getString needs an attached fragment and throws IllegalStateException otherwise.
        setTitle(getString(resId));
    }

    public void setTitle(String title) {
        // Stored before applying, so a title set while detached still shows at the next onResume.
        mTitle = title;
        applyTitle(this, title);
    }

    public void setShowActionBar(boolean show) {
        mShowActionBar = show;
        applyActionBar(this, show);
    }

    /** Goes back as the Back key would: registered back callbacks first, then the back stack. */
    public void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.getOnBackPressedDispatcher().onBackPressed();
    }

    public void hiddenKeyboard() {
        hideKeyboard(getActivity(), getView());
    }

    public void showTransmittingDialog() {
        showDialog(DIALOG_TAG_TRANSMIT, R.string.transmit_dialog_title, R.string.transmit_dialog_message);
    }

    public void dismissTransmittingDialog() {
        dismissDialog(DIALOG_TAG_TRANSMIT);
    }

    public void showReceivingDialog() {
        showDialog(DIALOG_TAG_RECEIVE, R.string.receive_dialog_title, R.string.receive_dialog_message);
    }

    public void dismissReceivingDialog() {
        dismissDialog(DIALOG_TAG_RECEIVE);
    }

    protected void showDialog(String tag, int titleId, int messageId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A titleId of 0 means no title, so only the message resource is required.
            mDialogs.show(activity, tag, titleId == 0 ? null : activity.getString(titleId), activity.getString(messageId));
        }
    }

    protected void dismissDialog(String tag) {
        mDialogs.dismiss(getActivity(), tag);
    }

    /**
     * Opens the installed NewebPay app. When none is installed, the store's search for it opens
     * instead (the web store when there is no store app).
     */
    public void openNewebpayApp() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        PackageManager pm = activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent intent = null;
        // Lists every launcher activity and takes the first whose package name contains NEWEBPAY.
        // getLaunchIntentForPackage may still return null, which falls through to the store
        // search.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            if (pkg.toLowerCase(Locale.ROOT).contains(NEWEBPAY)) {
                intent = pm.getLaunchIntentForPackage(pkg);
                break;
            }
        }
        if (intent == null) {
            // The market scheme needs a store app. With none installed, startActivity throws
            // ActivityNotFoundException and the web search below opens instead.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + NEWEBPAY + "&c=apps"));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/search?q=" + NEWEBPAY + "&c=apps")));
        }
    }

    /* Shared with BaseListFragment and TaskLogFragment. */

    public static void applyTitle(Fragment fragment, CharSequence title) {
        // Does nothing for a null title or a detached fragment.
        if (title != null && fragment.getActivity() != null) fragment.getActivity().setTitle(title);
    }

    public static void applyActionBar(Fragment fragment, boolean show) {
        // instanceof is false for null, so a detached fragment or a plain activity is skipped.
        if (!(fragment.getActivity() instanceof AppCompatActivity)) return;
        ActionBar bar = ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();
        if (bar == null) return;
        if (show) bar.show();
        else bar.hide();
    }

    /** Hides the soft keyboard of the focused view, else of the given view. */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        // The focused view's window is preferred. The passed view, often the fragment's root, is
        // the fallback.
        if (focus == null) focus = view;
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
