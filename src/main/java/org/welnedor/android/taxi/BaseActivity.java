/*
 * Holds what every screen activity shares. In onCreate it records the subclass's role on the
 * TaxiApp, then caches the fragment manager that the dialog helpers use. Screens are swapped into
 * R.id.content_frame through startFragment, and progress dialogs are shown and dismissed by a
 * shared tag. Other helpers hand maps and SMS work to outside apps and adjust the status bar and
 * window insets. The changed flag from Changeable is simply stored for other code to read.
 */
package org.welnedor.android.taxi;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.welnedor.android.taxi.fragment.AboutFragment;
import org.welnedor.android.taxi.fragment.BookingLocationPickerAreaFragment;
import org.welnedor.android.taxi.fragment.ProgressDialogFragment;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.EdgeToEdgeUtil;

/**
 * Manages the features shared by the app's activities.
 */
public abstract class BaseActivity extends AppCompatActivity implements Changeable {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * The same string is both the fragment tag given to show and the key dismissDialog later looks
     * up, so show and dismiss must use the same constant.
     */
    private static final String DIALOG_TAG_TRANSMIT = "transmitting";
    private static final String DIALOG_TAG_RECEIVE = "receiving";

    /**
     * Only setChanged writes this flag, and nothing in this class reads it apart from isChanged.
     */
    boolean isChanged = false;

    protected FragmentManager mFragmentManager;
    private ProgressDialog mProgressDialog;
    protected TaxiApp mTaxiApp;
    /**
     * Called by logoutFacebook right after the Facebook session is logged out, so subclasses drop
     * their own user data there.
     */
    abstract void clearUser();
    /**
     * Read once, during onCreate, and stored as the app's current role.
     */
    abstract int getRole();
    protected Toolbar mToolbar;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mTaxiApp = (TaxiApp) getApplication();
        // getRole runs inside super.onCreate, before a subclass's own onCreate body, so it must
        // not depend on fields that the subclass sets up there.
        mTaxiApp.setCurrentRole(getRole());

        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Play Services is checked again on every resume, and the boolean result is thrown away
        // here.
        checkPlayServices();
    }

    public void logoutFacebook(Context context) {
        LoginManager.getInstance().logOut();
        clearUser();
    }

    /**
     * Replaces whatever is in content_frame. A null tag adds the fragment untagged and also makes
     * the back-stack entry unnamed. commitAllowingStateLoss lets a commit after
     * onSaveInstanceState go ahead without throwing, but the change may be lost if state is
     * restored.
     */
    protected void startFragment(Fragment fragment, String tag, boolean addToBackStack) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (tag != null) {
            transaction.replace(R.id.content_frame, fragment, tag);
        } else {
            transaction.replace(R.id.content_frame, fragment);
        }
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.setCustomAnimations(0, 0, 0, 0);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Both picker entry points share one tag, so findFragmentByTag finds whichever picker was
     * pushed last.
     */
    public void startBookingLocationPickerAreaFragmentPickFav(double lat, double lng, boolean onlyLocationName) {
        Fragment fragment = BookingLocationPickerAreaFragment.newInstancePickFav(lat, lng, onlyLocationName);
        startFragment(fragment, "booking_location_picker_area", true);
    }

    public void startBookingLocationPickerAreaFragment(double lat, double lng, String address, int selectedPin) {
        Fragment fragment = BookingLocationPickerAreaFragment.newInstance(lat, lng, address, selectedPin);
        startFragment(fragment, "booking_location_picker_area", true);
    }

    public void startMapDetailFragment(double latitude, double longitude, final String address) {
        // The point (0, 0) is taken to mean no known location. A call with 0.0, 0.0 shows the
        // error dialog and returns without opening a map, and the dialog's second button falls
        // back to a text search on the address.
        if (latitude == 0 && longitude == 0) {
            AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setMessage(R.string.dialog_location_error_message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.try_google_map_search, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            searchInGoogleMap(address);
                        }
                    })
                    .create();
            dialog.show();
            return;
        }
        // Builds a geo URI that centres on nothing and queries the coordinates with the address as
        // a label. For example, 25.03, 121.56 and "Station" fill the three placeholders in order.
        // The address is inserted unescaped.
        Uri uri = Uri.parse(API.format("geo:0,0?q={0},{1}({2})",
                Double.toString(latitude), Double.toString(longitude), address));

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Setting the package means only the Google Maps app may handle this intent.
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    public void searchInGoogleMap(final String location) {
        Uri uri = Uri.parse(API.format("geo:0,0?q={0}", location));
        Intent nav = new Intent(Intent.ACTION_VIEW, uri);
        nav.setPackage("com.google.android.apps.maps");
        startActivity(nav);
    }

    @Override
    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    @Override
    public boolean isChanged() {
        return isChanged;
    }

    public boolean checkPlayServices() {
        return mTaxiApp.checkPlayServices(this);
    }

    /**
     * A second call with a tag that is already showing adds another dialog fragment. dismissDialog
     * then removes only the one findFragmentByTag returns.
     */
    public void showDialog(final String tag, final String title, final String message) {
        ProgressDialogFragment frag = ProgressDialogFragment.newInstance(tag, title, message);
        frag.show(mFragmentManager, tag);
    }

    /**
     * The lookup is by tag alone, and the cast assumes the tag belongs to a
     * ProgressDialogFragment. A missing fragment is ignored, so dismissing twice is harmless.
     */
    public void dismissDialog(final String tag) {
        final Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public void showTransmittingDialog() {
        showDialog(DIALOG_TAG_TRANSMIT, getString(R.string.transmit_dialog_title),
                getString(R.string.transmit_dialog_message));
    }

    public void dismissTransmittingDialog() {
        dismissDialog(DIALOG_TAG_TRANSMIT);
    }

    public void showReceivingDialog() {
        showDialog(DIALOG_TAG_RECEIVE, getString(R.string.receive_dialog_title),
                getString(R.string.receive_dialog_message));
    }

    public void dismissReceivingDialog() {
        dismissDialog(DIALOG_TAG_RECEIVE);
    }

    public void clearNotification(int notificationID){
        Log.d(TAG, "clearNotification id: "+ notificationID);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted with this id. An id that is not showing has no
        // effect.
        notificationManager.cancel(notificationID);
    }


    public void startAboutFragment(boolean addToBackStack) {
        startFragment(AboutFragment.newInstance(), "about", addToBackStack);
    }

    /**
     * The scrim's height tracks the top system inset, and the status-bar appearance is set to
     * non-light.
     */
    protected void setupStatusBarScrim() {
        View scrim = findViewById(R.id.status_bar_scrim);
        EdgeToEdgeUtil.applyTopInsetAsHeight(scrim);
        setLightStatusBarIcons(false);
    }

    /**
     * Order: scrim first, then side padding for the toolbar, bottom padding for the whole content
     * view including the keyboard inset, and side padding for the fragment container.
     */
    protected void applyToolbarLayoutInsets() {
        setupStatusBarScrim();
        EdgeToEdgeUtil.applyHorizontalInsetPadding(findViewById(R.id.toolbar));
        EdgeToEdgeUtil.applyBottomInsetWithImePadding(findViewById(android.R.id.content));
        EdgeToEdgeUtil.applyHorizontalInsetPadding(findViewById(R.id.content_frame));
    }

    protected void applySystemBarInsets(View target) {
        EdgeToEdgeUtil.applySystemBarInsets(target);
    }

    /**
     * The flag goes straight to setAppearanceLightStatusBars. There, true marks the bar as light,
     * which gives dark icons.
     */
    protected void setLightStatusBarIcons(boolean lightIcons) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(lightIcons);
    }

    /**
     * Takes a color resource id, not a color value. The window bar and the scrim get the same
     * color so the top stays uniform whichever one is visible. Layouts without a scrim update only
     * the window.
     */
    public void updateStatusBarColor(int colorResId) {
        int color = ContextCompat.getColor(this, colorResId);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);

        View scrim = findViewById(R.id.status_bar_scrim);
        if (scrim != null) {
            scrim.setBackgroundColor(color);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routing the toolbar up button through the back dispatcher means any registered back
        // callbacks run, exactly as for a hardware back press.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendAOtpSms(JSONObject request) {
        // optString returns an empty string for a missing key, so a request without "phone" yields
        // "smsto:" with no recipient.
        String phoneNo = request.optString("phone");
        String code = request.optString("code");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + phoneNo));
        sendIntent.putExtra("sms_body", code);

        // Starting the intent only when an activity resolves it avoids a crash on devices with no
        // SMS app. In that case the message just goes to standard output.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntent); // open SMS app + fill in the message
        } else {
            System.out.println("No SMS application available.");
        }

        // This runs on both branches and suppresses the transition animation.
        overridePendingTransition(0, 0);
    }
}
