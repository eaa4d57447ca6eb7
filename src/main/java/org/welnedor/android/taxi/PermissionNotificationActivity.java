/*
 * Reuses the permission gate for notifications, overriding only the hooks and branching on Android
 * 13. There the system dialog is used with the same refusal handling; earlier versions go through
 * the explanation screen and then the app's notification settings. The caller gets RESULT_OK once
 * notifications are allowed.
 */
package org.welnedor.android.taxi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import org.welnedor.android.taxi.fragment.PermissionNotificationRequestFragment;
import org.welnedor.android.taxi.util.PermissionUtil;

/**
 * Notification-permission gate, the same steps as PermissionActivity with
 * PermissionNotificationRequestFragment. Android 13 and later ask with the system dialog; before
 * that notifications can only be turned back on in the app's notification settings, so the
 * explanation comes first and asking again opens those settings. It finishes with RESULT_OK once
 * notifications are allowed.
 */
public class PermissionNotificationActivity extends PermissionActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.permission_notification_activity;
    }

    @Override
    protected int getRequestCode() {
        // Shares ChooseRole's request code, so only results for this code are handled.
        return ChooseRole.PERMISSION_REQUEST_NOTIFICATION;
    }

    @Override
    protected String[] getPermissions() {
        // A single permission, so getPermissions()[0] in the inherited rationale check is this
        // one.
        return new String[]{Manifest.permission.POST_NOTIFICATIONS};
    }

    @Override
    protected boolean isGranted() {
        return PermissionUtil.hasNotificationPermissions(this);
    }

    @Override
    protected Fragment newRequestFragment(int requestCode) {
        return PermissionNotificationRequestFragment.newInstance(requestCode);
    }

    @Override
    protected Intent getSettingsIntent() {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
    }

    @Override
    protected void askFirst() {
        // TIRAMISU is API 33, where POST_NOTIFICATIONS is a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.askFirst();
        } else {
            // Below API 33 there is no dialog to show, so the explanation is the first step.
            startFragment(newRequestFragment(getRequestCode()), "permission_request", false);
        }
    }

    @Override
    public void requestPermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.requestPermission(requestCode);
        } else {
            // Below API 33 every retry goes to the settings page; onResume then notices the
            // change.
            startActivity(getSettingsIntent());
        }
    }

    @Override
    protected void onGranted() {
        // Replaces the ChooseRole hand-off; leaving by Back leaves the default RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
