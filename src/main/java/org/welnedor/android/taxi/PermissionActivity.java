/*
 * Asks for location permission until it is granted, then hands back to ChooseRole. Subclasses swap
 * the permission, layout, fragment, settings page and end step through the protected hooks, so the
 * flow is shared. The answered flag separates a permission never asked from one refused for good,
 * since the system reports both the same way. onResume rechecks the permission so that a grant
 * made on the settings page also ends the screen.
 */
package org.welnedor.android.taxi;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import org.welnedor.android.taxi.fragment.PermissionRequestFragment;
import org.welnedor.android.taxi.util.PermissionUtil;

/**
 * Location-permission gate. ChooseRole hands over to this screen (with its own intent extras) when
 * the location permission is missing, and finishes. The permission is asked for at once; while it
 * is refused, PermissionRequestFragment explains why and asks again. Once it is granted, ChooseRole
 * opens again with the same extras. After a refusal with "don't ask again" the system shows no
 * dialog any more, so asking again opens the app's settings page instead.
 */
public class PermissionActivity extends BaseActivity {

    /**
     * Matched in onRequestPermissionsResult so that results of other requests are ignored.
     */
    public static final int REQUEST_LOCATION = 50001;

    /** Whether the user has answered a request on this screen. */
    private boolean answered;

    @Override
    int getRole() {
        // Whatever role was last set on TaxiApp, so sign-out clears the matching account.
        return mTaxiApp.getCurrentRole();
    }

    @Override
    void clearUser() {
        // Role 1 is the driver; any other value clears the passenger.
        if (getRole() == 1) mTaxiApp.clearDriver();
        else mTaxiApp.clearUser();
    }

    protected int getLayoutId() {
        return R.layout.permission_activity;
    }

    protected int getRequestCode() {
        return REQUEST_LOCATION;
    }

    protected String[] getPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * The gate is passed as soon as this check succeeds, whichever way the grant happened.
     */
    protected boolean isGranted() {
        return PermissionUtil.hasLocationPermissions(this);
    }

    protected Fragment newRequestFragment(int requestCode) {
        return PermissionRequestFragment.newInstance(requestCode);
    }

    protected Intent getSettingsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
    }

    /** Called once the permission is granted. */
    protected void onGranted() {
        // The same extras go back, so ChooseRole sees what it was first opened with.
        startActivity(new Intent(this, ChooseRole.class).putExtras(getIntent()));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // A restored screen does not ask again: a pending dialog's result still arrives after
        // recreation.
        if (savedInstanceState != null) {
            answered = savedInstanceState.getBoolean("answered");
        } else if (!isGranted()) {
            askFirst();
        }
    }

    /** The first step when the permission is missing: the system dialog. */
    protected void askFirst() {
        requestPermission(getRequestCode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also catches a permission granted on the settings page.
        if (!isFinishing() && isGranted()) {
            onGranted();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("answered", answered);
    }

    public void requestPermission(int requestCode) {
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // "don't ask again", so only a prior answer tells the two apart; then the settings page is
        // the only way left.
        if (answered && !ActivityCompat.shouldShowRequestPermissionRationale(this, getPermissions()[0])) {
            startActivity(getSettingsIntent());
        } else {
            // All of getPermissions() are requested together, while only the first one decides the
            // rationale check above.
            ActivityCompat.requestPermissions(this, getPermissions(), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != getRequestCode()) return;
        // An interrupted request comes back with no results and counts as no answer.
        if (grantResults.length > 0) answered = true;
        if (isGranted()) {
            onGranted();
        } else {
            // Refused: the explanation screen is shown, and its retry comes back through
            // requestPermission.
            startFragment(newRequestFragment(requestCode), "permission_request", false);
        }
    }
}
