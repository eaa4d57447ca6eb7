/*
 * Driver-side activity that routes between screens. onCreate either restores saved fields or opens
 * a root fragment through startHomeFragment, and only a signed-in fresh start, or a new intent
 * with the dashboard present, hands extras to handleIntent. Every start method pushes one fragment
 * under a fixed tag with startFragment, whose true third argument adds a back-stack entry. Phone
 * verification is a round trip: startVerifyPhone records the driver and follow-up action,
 * onSaveInstanceState keeps them, and onActivityResult acts on them. Between onResume and onPause
 * the activity is subscribed to EventBus and turns location updates into sticky address events.
 */
package org.welnedor.android.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.event.DriverAddressEvent;
import org.welnedor.android.taxi.event.DriverLocationUpdateEvent;
import org.welnedor.android.taxi.event.UpdateDonateEvent;
import org.welnedor.android.taxi.fragment.CreditCardInfoFragment;
import org.welnedor.android.taxi.fragment.DonateATMFragment;
import org.welnedor.android.taxi.fragment.DonateBarcodeFragment;
import org.welnedor.android.taxi.fragment.DonateConfirmFragment;
import org.welnedor.android.taxi.fragment.DonateHistoryListFragment;
import org.welnedor.android.taxi.fragment.DonateListFragment;
import org.welnedor.android.taxi.fragment.DonatePendingListFragment;
import org.welnedor.android.taxi.fragment.DonateStoreCodeFragment;
import org.welnedor.android.taxi.fragment.DriverAgreementFragment;
import org.welnedor.android.taxi.fragment.DriverCommentListFragment;
import org.welnedor.android.taxi.fragment.DriverCreditCardAuthorizationFragment;
import org.welnedor.android.taxi.fragment.DriverCreditCardSettingFragment;
import org.welnedor.android.taxi.fragment.DriverDashboardFragment;
import org.welnedor.android.taxi.fragment.DriverDonateInputFragment;
import org.welnedor.android.taxi.fragment.DriverDonateSingleFragment;
import org.welnedor.android.taxi.fragment.DriverDonateSubscribeFragment;
import org.welnedor.android.taxi.fragment.DriverDonateSubscriptionInfoFragment;
import org.welnedor.android.taxi.fragment.DriverFavManagerListFragment;
import org.welnedor.android.taxi.fragment.DriverGuideFragment;
import org.welnedor.android.taxi.fragment.DriverLoginFragment;
import org.welnedor.android.taxi.fragment.DriverProfileFragment;
import org.welnedor.android.taxi.fragment.DriverRegisterNoteFragment;
import org.welnedor.android.taxi.fragment.DriverRegisterProfileFragment;
import org.welnedor.android.taxi.fragment.DriverRegisterServiceListFragment;
import org.welnedor.android.taxi.fragment.DriverSystemMessageListFragment;
import org.welnedor.android.taxi.fragment.DriverTaskListFragment;
import org.welnedor.android.taxi.fragment.LinePayStatusFragment;
import org.welnedor.android.taxi.fragment.LocationFragment;
import org.welnedor.android.taxi.fragment.PaymentBundleFragment;
import org.welnedor.android.taxi.fragment.PaymentCheckFragment;
import org.welnedor.android.taxi.fragment.VerifyCheckFragment;
import org.welnedor.android.taxi.fragment.VerifyLicenseFragment;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.GetAddressTask;
import org.welnedor.util.ApiCallbackV4;

import de.greenrobot.event.EventBus;

/**
 * Driver main screen, the one concrete DriverBaseActivity. It picks the first screen (guide on a
 * first run, login when signed out, the dashboard otherwise), opens what a push or alarm intent
 * asks for, and hosts the registration, verification, profile and donation screens.
 *
 * Intent extras: "data" (push payload JSON string), "playSound", "taskId", "type", "isFromAlarm",
 * "isFromRegister", "invite_driver_store".
 */
public class DriverActivity extends DriverBaseActivity {

    private static final String TAG = DriverActivity.class.getSimpleName();

    /**
     * Request code that tells onActivityResult the result came from DriverPhoneValidateActivity.
     */
    public static final int REQUEST_PHONE_VERIFY_CODE_SMS = 9908;

    /** What to do once phone verification returns RESULT_OK (see startVerifyPhone). */
    public static final int ID_ACTION_REFRESH_PROFILE = 0;
    public static final int ID_ACTION_SHOW_PROFILE = 1;
    public static final int ID_ACTION_REGISTER = 2;

    /** Metres the driver must move before the address is looked up again. */
    private static final int ADDRESS_TOLERANCE = 150;

    /** The driver-store application form, filled across the store register screens. */
    private JSONObject paymentRegObj;
    /**
     * Follow-up after a successful verification, reset to ID_ACTION_REFRESH_PROFILE once used.
     */
    private int mActionAfterVerifyPhone = ID_ACTION_REFRESH_PROFILE;
    /**
     * The driver the verification was started for. ID_ACTION_SHOW_PROFILE reopens the profile only
     * when this still equals the signed-in driver.
     */
    private String mVerifyPhoneDriverId;
    /**
     * Point of the last address lookup, kept while that lookup runs. Null forces a lookup on the
     * next location update.
     */
    private Location mAddressLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver);
        applyToolbarLayoutInsets();

        // mToolbar comes from the superclass. When the layout has no toolbar, no support action
        // bar is set here.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mToolbar.setNavigationIcon(R.drawable.logo_actionbar);
        }

        // On recreation the FragmentManager restores the fragment stack, so starting a root here
        // would stack a second one. Only the activity's own fields are read back.
        if (savedInstanceState != null) {
            mActionAfterVerifyPhone = savedInstanceState.getInt("mActionAfterVerifyPhone", ID_ACTION_REFRESH_PROFILE);
            mVerifyPhoneDriverId = savedInstanceState.getString("mVerifyPhoneDriverId");
            String reg = savedInstanceState.getString("paymentRegObj");
            if (reg != null) {
                try {
                    // A corrupt string leaves paymentRegObj null, and getPaymentRegObj then starts
                    // an empty form.
                    paymentRegObj = new JSONObject(reg);
                } catch (JSONException e) {
                    Log.d(TAG, "paymentRegObj: " + e.getLocalizedMessage());
                }
            }
        } else if (startHomeFragment()) {
            // Restored fragments come back by themselves; only a fresh start opens screens.
            handleIntent(getIntent());
        }
        mTaxiApp.trackDriverScreenName("/Driver");
    }

    /**
     * Opens the root screen without a back-stack entry. Returns true when a signed-in driver got
     * the dashboard, so intent extras may open further screens above it.
     */
    private boolean startHomeFragment() {
        // The flag defaults to false, so a fresh install always sees the guide first.
        boolean guideViewed = getSharedPreferences("driver_guide", Context.MODE_PRIVATE).getBoolean("isViewed", false);
        if (!guideViewed) {
            startFragment(DriverGuideFragment.newInstance(), "driver_guide", false);
            // Returning false keeps intent extras from opening screens above the guide or the
            // login.
            return false;
        }
        if (mTaxiApp.getDriver() == null) {
            startFragment(DriverLoginFragment.newInstance(), "login", false);
            return false;
        }
        startFragment(DriverDashboardFragment.newInstance(), "dashboard", false);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent rather than the one that created the
        // activity.
        setIntent(intent);
        // Extras that arrive while signed out, or before the dashboard exists, are ignored rather
        // than queued.
        if (mTaxiApp.getDriver() != null
                && getSupportFragmentManager().findFragmentByTag("dashboard") != null) {
            handleIntent(intent);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // Register and invite are exclusive, but the alarm check and the task or push handling
        // below run independently, so one intent can stack several screens. For example,
        // isFromRegister with isFromAlarm opens the submitted screen and then the ongoing list
        // above it.
        if (intent.getBooleanExtra("isFromRegister", false)) {
            startDriverRegisterSubmittedFragment();
        } else if (intent.getBooleanExtra("invite_driver_store", false)) {
            startInviteDriverStoreFragment();
        }
        if (intent.getBooleanExtra("isFromAlarm", false)) {
            startDriverTaskOngoingListFragment();
        }

        String taskId = intent.getStringExtra("taskId");
        String type = intent.getStringExtra("type");
        String data = intent.getStringExtra("data");
        Log.d(TAG, "taskId: " + taskId + ", type: " + type + ", data: " + data);
        // A task id takes precedence over the data payload. MESSAGE opens the task with its
        // messages, HAIL_PAYMENT_SUCCESS opens the store payment history without using the id, and
        // any other type opens the task itself.
        if (!TextUtils.isEmpty(taskId)) {
            if ("MESSAGE".equals(type)) {
                openTaskAndMessageById(taskId);
            } else if ("HAIL_PAYMENT_SUCCESS".equals(type)) {
                startDriverStorePaymentHistoryListFragment();
            } else {
                openTaskById(taskId, true);
            }
        } else if (data != null) {
            openPushData(data, intent.getBooleanExtra("playSound", false));
        }
    }

    /**
     * Push payloads that come with "data" only: new tasks (SPEEDY_NEW, or NEW for a specified
     * booking), apply results, and the text notices.
     */
    private void openPushData(String data, boolean playSound) {
        try {
            JSONObject json = new JSONObject(data);
            // optString returns "" for a missing type, which reaches the default branch and is
            // only logged.
            String type = json.optString("type");
            switch (type) {
                case "SPEEDY_NEW":
                case "NEW":
                    // Both new-task types pass on the payload's "task" value as a string.
                    openNewTaskNotification(json.optString("task"), playSound);
                    break;
                case "SPEEDY_APPLY_SUCCESS":
                    openTaskById(json.optString("task"), true);
                    break;
                case "DRIVER_SYSTEM_MESSAGE":
                    startDriverSystemMessageListFragment();
                    break;
                case "ADMIN":
                    showMessageDialog(getString(R.string.notification_title_admin), json.optString("msg"));
                    break;
                case "SYSTEM_MESSAGE":
                    showMessageDialog(getString(R.string.notification_title_news), json.optString("msg"));
                    break;
                case "APP_UPDATE":
                case "REFERRAL_USER_NOTICE":
                    showMessageDialog(getString(R.string.app_name), json.optString("msg"));
                    break;
                default:
                    Log.d(TAG, "no screen for push type " + type);
            }
        } catch (JSONException e) {
            Log.d(TAG, "openPushData: " + e.getLocalizedMessage());
        }
    }

    private void showMessageDialog(String title, String message) {
        // An empty or missing message opens no dialog, so a notice without msg is dropped.
        if (TextUtils.isEmpty(message)) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mActionAfterVerifyPhone", mActionAfterVerifyPhone);
        outState.putString("mVerifyPhoneDriverId", mVerifyPhoneDriverId);
        // JSONObject is not Parcelable, so the form is saved as its string and parsed again in
        // onCreate.
        if (paymentRegObj != null) outState.putString("paymentRegObj", paymentRegObj.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // registerSticky delivers the latest sticky events at once, so a location posted while
        // paused is handled on resume. onPause unregisters, so no handler runs in the background.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Turns the driver's location into an address for the open-task list, looked up again only
     * after a move of more than ADDRESS_TOLERANCE metres.
     */
    public void onEventMainThread(DriverLocationUpdateEvent location) {
        // Example: with the last lookup at point A, a fix 120 m away is ignored and one 200 m away
        // starts a new lookup.
        if (mAddressLocation != null && mAddressLocation.distanceTo(location) <= ADDRESS_TOLERANCE) return;
        // A copy, so the reference point does not move if the event's Location object is changed
        // later.
        mAddressLocation = new Location(location);
        new GetAddressTask(this, GetAddressTask.HIGH_DETAIL) {
            @Override
            protected void onPostExecute(String address) {
                // On an error sentinel the reference point is cleared, so the next update retries
                // whatever the distance.
                if (address != null && !address.equals(ERROR_EXCEPTION) && !address.equals(ERROR_ADDRESS_NOTFOUND)) {
                    // Posted sticky, so a list opened later still receives the last address.
                    EventBus.getDefault().postSticky(new DriverAddressEvent(address));
                } else {
                    mAddressLocation = null;
                }
            }
        }.execute(location.getLatitude(), location.getLongitude());
    }

    /**
     * A task was won or assigned to this driver: back to the dashboard, then the ongoing list
     * with the task opened above it.
     */
    @Override
    public void onApplySuccess() {
        setChanged(true);
        // Popping every entry leaves only the root that was added without a back-stack entry,
        // normally the dashboard.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        startDriverTaskOngoingListFragment();
        // task comes from the superclass. Without an id only the ongoing list opens.
        if (task != null && !TextUtils.isEmpty(task.optString("id"))) {
            openTaskById(task.optString("id"), true);
        }
    }

    // registration (after DriverLoginFragment finds no profile)

    public void startAgreementFragment() {
        startFragment(DriverAgreementFragment.newInstance(), "agreement", true);
    }

    /**
     * Called once the terms are agreed: registration needs a validated phone, so an unvalidated
     * one is verified first and registration continues on RESULT_OK.
     */
    public void startLicenseCheckFragment() {
        // The edit copy is checked. With no edit copy, verification starts with a null driver id.
        Driver driver = mTaxiApp.getDriverEdit();
        if (driver != null && driver.isValidationPhone()) {
            startRegisterFragment();
        } else {
            startVerifyPhone(driver != null ? driver.getId() : null, ID_ACTION_REGISTER);
        }
    }

    public void startRegisterFragment() {
        startFragment(DriverRegisterProfileFragment.newInstance(true), "register_profile", true);
    }

    public void startRegisterServiceListFragment(boolean onRegisterProcess) {
        startFragment(DriverRegisterServiceListFragment.newInstance(onRegisterProcess), "register_service_list", true);
    }

    public void startRegisterNoteFragment(boolean onRegisterProcess) {
        startFragment(DriverRegisterNoteFragment.newInstance(onRegisterProcess), "register_note", true);
    }

    public void startVerifyLicenseFragment(boolean onRegisterProcess) {
        startFragment(VerifyLicenseFragment.newInstance(onRegisterProcess), "verify_license", true);
    }

    public void startDirectVerifyLicenseFragment() {
        // Shares the verify_license tag with startVerifyLicenseFragment and differs only in the
        // second newInstance argument.
        startFragment(VerifyLicenseFragment.newInstance(false, true), "verify_license", true);
    }

    public void startVerifyCheckFragment() {
        startFragment(VerifyCheckFragment.newInstance(), "verify_check", true);
    }

    /** The old one-form registration's next screen: the driver's task log. */
    public void startCallLogFragment() {
        startFragment(DriverTaskListFragment.newInstance(), "call_log", true);
    }

    // phone verification (DriverPhoneValidateActivity)

    public void verifyPhoneBySMS(boolean isRegister) {
        // In registration the register screen follows verification; otherwise only the profile is
        // refreshed.
        startVerifyPhone(mTaxiApp.getDriverId(), isRegister ? ID_ACTION_REGISTER : ID_ACTION_REFRESH_PROFILE);
    }

    /**
     * Runs the SMS verification for driverId, then the ID_ACTION_* step in onActivityResult.
     */
    public void startVerifyPhone(String driverId, int action) {
        // Stored before launching and saved with the instance state, so the follow-up survives
        // this activity being recreated while the validation screen is in front.
        mVerifyPhoneDriverId = driverId;
        mActionAfterVerifyPhone = action;
        Intent it = new Intent(this, DriverPhoneValidateActivity.class);
        // Tells the validation screen whether it runs within registration.
        it.putExtra("isRegister", action == ID_ACTION_REGISTER);
        startActivityForResult(it, REQUEST_PHONE_VERIFY_CODE_SMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or unrelated results return before the reset, so the pending action remains
        // until startVerifyPhone sets a new one.
        if (requestCode != REQUEST_PHONE_VERIFY_CODE_SMS || resultCode != Activity.RESULT_OK) return;
        int action = mActionAfterVerifyPhone;
        // Reset before acting, so a later result cannot repeat the same follow-up.
        mActionAfterVerifyPhone = ID_ACTION_REFRESH_PROFILE;
        // Registration does not require a signed-in driver; the other actions do.
        if (action == ID_ACTION_REGISTER) {
            startRegisterFragment();
            return;
        }
        if (mTaxiApp.getDriver() == null) return;
        // Both remaining actions refresh the profile from the server.
        getDriverProfile();
        if (action == ID_ACTION_SHOW_PROFILE && mTaxiApp.getDriverId().equals(mVerifyPhoneDriverId)) {
            // Pops the existing profile entry and everything above it, then pushes a fresh profile
            // screen, so only one stays on the stack.
            getSupportFragmentManager().popBackStack("profile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            startProfileFragment();
        }
    }

    // profile

    public void startProfileFragment() {
        startFragment(DriverProfileFragment.newInstance(), "profile", true);
    }

    /** The edit screens work on the app's edit copy, seeded here with the current driver. */
    public void startProfileEditFragment() {
        mTaxiApp.setDriverEdit(mTaxiApp.getDriver());
        startFragment(DriverRegisterProfileFragment.newInstance(false), "profile_edit", true);
    }

    public void startDriverCommentListFragment(String driverId) {
        startFragment(DriverCommentListFragment.newInstance(driverId), "driver_comment_list", true);
    }

    /**
     * Loads the driver's own (private) profile from the server into TaxiApp, with the donation
     * total it carries.
     */
    public void getDriverProfile() {
        final String driverId = mTaxiApp.getDriverId();
        // A signed-out driver sends no request.
        if (driverId == null) return;
        aq.ajax(API.driverPrivateProfile(driverId), JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                // A reply for a driver who signed out or was replaced while the request ran is
                // dropped.
                if (!driverId.equals(mTaxiApp.getDriverId())) return;
                mTaxiApp.setDriver(new Driver(json));
                // The same reply also updates the donation total.
                chkDonateAmount(json);
            }
        });
    }

    /**
     * Takes the donation total from a driver profile sent by the server (vip_feature.sum) as the
     * app's total, which the feature gates read; screens are told when it changed.
     */
    public void chkDonateAmount(JSONObject driverProfile) {
        if (driverProfile == null) return;
        int sum = new Service(driverProfile).donateSum;
        // An unchanged total posts nothing, so listeners refresh only on a real change. The event
        // is not sticky, so only screens subscribed at that moment receive it.
        if (sum != mTaxiApp.getDonateSum()) {
            mTaxiApp.setDonateSum(sum);
            EventBus.getDefault().post(new UpdateDonateEvent());
        }
    }

    // location

    public void startMyLocationFragment(double lat, double lng) {
        startFragment(LocationFragment.newInstance(lat, lng), "my_location", true);
    }

    /**
     * Keeps the point the driver chose on the map as the schedule address (driver preferences
     * schedule_lat, schedule_lng, schedule_address) and closes the map.
     */
    public void setScheduleAddress(final double lat, final double lng) {
        // The map screen is popped first, before the slower address lookup.
        getSupportFragmentManager().popBackStack();
        final SharedPreferences pref = mTaxiApp.getPrefDriver();
        // Coordinates are saved at once and any old address removed, so an address never pairs
        // with other coordinates. The address is written back only when the lookup succeeds.
        pref.edit().putString("schedule_lat", Double.toString(lat))
                .putString("schedule_lng", Double.toString(lng))
                .remove("schedule_address").apply();
        new GetAddressTask(this, GetAddressTask.HIGH_DETAIL) {
            @Override
            protected void onPostExecute(String address) {
                boolean found = address != null && !address.equals(ERROR_EXCEPTION) && !address.equals(ERROR_ADDRESS_NOTFOUND);
                // The toast shows the address, or the not-found text on an error sentinel.
                String text = found ? address : getString(R.string.nearby_address_not_found);
                if (found) pref.edit().putString("schedule_address", address).apply();
                Toast.makeText(DriverActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        }.execute(lat, lng);
    }

    // settings, favourites, messages

    public void startFavManagerListFragment() {
        startFragment(DriverFavManagerListFragment.newInstance(), "fav_manager", true);
    }

    public void startDriverSystemMessageListFragment() {
        startFragment(DriverSystemMessageListFragment.newInstance(), "system_message", true);
    }

    // donations

    public void startDonateHistoryListFragment() {
        startFragment(DonateHistoryListFragment.newInstance(), "donate_history", true);
    }

    public void startDonatePendingListFragment() {
        startFragment(DonatePendingListFragment.newInstance(), "donate_pending", true);
    }

    public void startDonateListFragment() {
        startFragment(DonateListFragment.newInstance(), "donate_list", true);
    }

    /** The confirmation step of a donation; the bundle carries amount, method, data, isSubscription. */
    public void startDonateCheckFragment(Bundle bundle) {
        startFragment(DonateConfirmFragment.newInstance(bundle), "donate_check", true);
    }

    public void startDonateATMFragment(JSONObject data) {
        startFragment(DonateATMFragment.newInstance(data), "donate_atm", true);
    }

    public void startDonateBarcodeFragment(JSONObject data) {
        startFragment(DonateBarcodeFragment.newInstance(data), "donate_barcode", true);
    }

    public void startDonateStoreCodeFragment(JSONObject data) {
        startFragment(DonateStoreCodeFragment.newInstance(data), "donate_store_code", true);
    }

    public void startDriverDonateSingleFragment() {
        startFragment(DriverDonateSingleFragment.newInstance(), "donate_single", true);
    }

    /** amount 0 starts a new subscription; another amount edits the current one. */
    public void startDriverDonateSubscribeFragment(int amount) {
        startFragment(DriverDonateSubscribeFragment.newInstance(amount), "donate_subscribe", true);
    }

    /** DriverDonateSubscribeFragment finds this screen by the tag "donate_subscribe_info". */
    public void startDriverDonateSubscriptionInfoFragment(JSONObject subscription) {
        startFragment(DriverDonateSubscriptionInfoFragment.newInstance(subscription), "donate_subscribe_info", true);
    }

    public void startDriverDonateInputFragment() {
        startFragment(DriverDonateInputFragment.newInstance(), "donate_input", true);
    }

    public void startLinePayStatusFragment(String linePayTransactionId, boolean isSuccess, boolean isSubscription) {
        startFragment(LinePayStatusFragment.newInstance(linePayTransactionId, isSuccess, isSubscription), "line_pay_status", true);
    }

    public void startCreditCardSettingFragment() {
        startFragment(DriverCreditCardSettingFragment.newInstance(), "credit_card_setting", true);
    }

    public void startCreditCardAuthorizationFragment(Bundle args) {
        startFragment(DriverCreditCardAuthorizationFragment.newInstance(args), "credit_card_auth", true);
    }

    public void startCreditCardInfoFragment() {
        startFragment(CreditCardInfoFragment.newInstance(), "credit_card_info", true);
    }

    public void startPaymentBundleFragment(Bundle bundle) {
        startFragment(PaymentBundleFragment.newInstance(bundle), "payment_bundle", true);
    }

    public void startPaymentCheckFragment(Bundle bundle) {
        startFragment(PaymentCheckFragment.newInstance(bundle), "payment_check", true);
    }

    // driver store

    public JSONObject getPaymentRegObj() {
        // Created lazily, so callers always get a form to fill and never null.
        if (paymentRegObj == null) paymentRegObj = new JSONObject();
        return paymentRegObj;
    }

    public void setPaymentRegObj(JSONObject paymentRegObj) {
        // Setting null makes the next getPaymentRegObj start an empty form.
        this.paymentRegObj = paymentRegObj;
    }

    public void showRefundErrorDialog(String message) {
        // Shows the given refund error with a close button that only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_refund_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
