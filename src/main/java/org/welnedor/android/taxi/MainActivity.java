/*
 * Runs the passenger's main screen: it turns the "page" and "data" extras of each incoming intent
 * into a fragment, and it gates booking, reservation, favourites and payment actions behind login
 * and phone verification. For each gate it stores a pending action code, then replays that action
 * once the login fragment or the SMS verification activity reports back. It also tracks the device
 * location through the fused location API. When the client connects, it seeds the last known fix,
 * checks location settings, asks for permission, takes the next fix, reverse-geocodes it and
 * disconnects. Location and address are published as sticky EventBus events for fragments to read.
 */
package org.welnedor.android.taxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.Constants;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.event.PassengerAddressEvent;
import org.welnedor.android.taxi.event.PassengerLocationEvent;
import org.welnedor.android.taxi.fragment.AboutLicenseFragment;
import org.welnedor.android.taxi.fragment.AgreementFragment;
import org.welnedor.android.taxi.fragment.AutocompleteConfirmFragment;
import org.welnedor.android.taxi.fragment.BookingAddressEditFragment;
import org.welnedor.android.taxi.fragment.BookingFragment;
import org.welnedor.android.taxi.fragment.FavFragment;
import org.welnedor.android.taxi.fragment.FavLocationInfoFragment;
import org.welnedor.android.taxi.fragment.FavoriteInstantBookingFragment;
import org.welnedor.android.taxi.fragment.FavoriteReservationBookingFragment;
import org.welnedor.android.taxi.fragment.FeatureGroupCommentListFragment;
import org.welnedor.android.taxi.fragment.NearbyDriverMapFragment;
import org.welnedor.android.taxi.fragment.NormalBookingFragment;
import org.welnedor.android.taxi.fragment.OfflineFragment;
import org.welnedor.android.taxi.fragment.OfflineServiceFragment;
import org.welnedor.android.taxi.fragment.PassengerCommentListFragment;
import org.welnedor.android.taxi.fragment.PassengerDirectGooglePaymentFragment;
import org.welnedor.android.taxi.fragment.PassengerGuidePagerFragment;
import org.welnedor.android.taxi.fragment.PassengerInputReferralFragment;
import org.welnedor.android.taxi.fragment.PassengerLoginFragment;
import org.welnedor.android.taxi.fragment.PassengerPaymentGooglePayFragment;
import org.welnedor.android.taxi.fragment.PassengerProfileFragment;
import org.welnedor.android.taxi.fragment.PassengerRegisterFragment;
import org.welnedor.android.taxi.fragment.PassengerStatusFragment;
import org.welnedor.android.taxi.fragment.PassengerTaskListFragment;
import org.welnedor.android.taxi.fragment.ReportDriverFragment;
import org.welnedor.android.taxi.fragment.ReservationAirportFragment;
import org.welnedor.android.taxi.fragment.ReservationFragment;
import org.welnedor.android.taxi.fragment.SpeedyBookingFragment;
import org.welnedor.android.taxi.fragment.TaxiLineFragment;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.GetAddressTask;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.LocationUtils;

/**
 * Fields used here but not declared, such as mTaxiApp, mFragmentManager, mToolbar, mTask and aq,
 * and helpers such as startFragment and setChanged, are inherited from PassengerActivity or its
 * ancestors.
 */
public class MainActivity extends PassengerActivity {

    private static final String TAG = "MainActivity";

    /**
     * Every location call in this class goes through this fused-provider handle, together with
     * mGoogleApiClient.
     */
    private FusedLocationProviderApi fusedLocationProviderApi =
            LocationServices.FusedLocationApi;

    /**
     * One request is shared by the settings check and by both calls that request updates. Because
     * mLocationListener disconnects after its first callback, at most one update is received per
     * connection in practice, whatever the interval values.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * openPage matches these values exactly against the "page" intent extra, so senders must use
     * the same strings. Any value not listed here falls through to the nearby-driver map.
     */
    public static final String PAGE_BOOKING_RECORD = "booking_record";
    public static final String PAGE_COMMENT = "comment";
    public static final String PAGE_NET_PROMOTER_SCORE = "NetPromoterScore";
    public static final String PAGE_SETTING = "setting";
    public static final String PAGE_NEARBY_DRIVER = "nearby_driver";
    public static final String PAGE_NEARBY_TAXILINE = "nearby_taxiline";
    public static final String PAGE_STATUS = "status";
    public static final String PAGE_LOGIN = "login";
    public static final String PAGE_FAVORITE = "favoite";
    public static final String PAGE_RESERVATION = "reservation";
    public static final String PAGE_RESERVATION_AIRPORT = "reservation_airport";
    public static final String PAGE_SPEEDY = "speedy";
    public static final String PAGE_SEARCH = "search";

    /**
     * These codes tell the results apart in onRequestPermissionsResult and onActivityResult. Codes
     * passed to startActivityForResult or startResolutionForResult must match the branches there,
     * or the result is ignored.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 9901;
    public static final int REQUEST_LOCATION_SETTING_DIALOG = 1;
    public static final int REQUEST_PHONE_VERIFY_CODE = 9907;
    public static final int REQUEST_PHONE_VERIFY_CODE_SMS = 9908;
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;
    public static final int LOAD_DIRECT_PAYMENT_DATA_REQUEST_CODE = 992;

    /**
     * Built in onCreate but not connected there. connectPlayService starts the location flow, and
     * disconnectPlayService, called from onStop and after the first fix, ends it.
     */
    private GoogleApiClient mGoogleApiClient;

    //for record last login action
    private int mFragmentAfterLogin;
    /**
     * Action to resume after SMS phone verification, read by continueActionAfterVerify and
     * onActivityResult. Like mFragmentAfterLogin, it defaults to 0, which equals
     * ID_ACTION_EDIT_PROFILE; neither dispatcher has a branch for 0, so an unset code ends in
     * setChanged(true).
     */
    private int mFragmentAfterVerifyPhone;

    /**
     * Last address text passed to setAddress. needAddressUpdate compares against it.
     */
    private String mAddress;

    /**
     * Null until tryLastLocation, onNewLocation or setCustomLocation stores a fix. getAddress
     * dereferences it, so it must be set before that call.
     */
    private Location mLocation;

    /**
     * Metres, since Location.distanceTo returns metres. A new fix 100 m from the stored one is
     * ignored; one 200 m away replaces it.
     */
    public static final int LOCATION_TOLERANCE = 150;

    /**
     * Driver set by startDirectPayLoginFragment and used when a direct-pay or direct Google Pay
     * action resumes. specifiedDriverId is set by startVerifyPhone and used for ID_ACTION_BOOKING
     * after verification.
     */
    private JSONObject directPayDriver;
    private String specifiedDriverId;

    /**
     * Pending-action codes stored in mFragmentAfterLogin and mFragmentAfterVerifyPhone. They are
     * dispatched by continueAction and continueActionAfterVerify, and a code with no branch there
     * ends in setChanged(true).
     */
    public static final int ID_ACTION_EDIT_PROFILE = 0;
    public static final int ID_ACTION_BOOKING = 1;
    public static final int ID_ACTION_COMMENT = 2;
    public static final int ID_ACTION_TASKLOG = 3;
    public static final int ID_ACTION_SPEED_CALL = 4;
    public static final int ID_ACTION_FAV = 5;
    public static final int ID_ACTION_FAV_LIST = 6;
    public static final int ID_ACTION_RESERVATION_AIRPORT = 7;
    public static final int ID_ACTION_RESERVATION = 8;
    public static final int ID_ACTION_REPORT = 9;
    public static final int ID_ACTION_SPEED_CALL_NEARBY = 10;
    public static final int ID_ACTION_COMMENT_FEATURE_GROUP = 11;
    public static final int ID_ACTION_DIRECT_PAY = 13;
    public static final int ID_ACTION_DIRECT_GOOGLE_PAY = 14;
    public static final int ID_ACTION_INVITE_REGISTER = 15;

    /**
     * isInSearchMode is written only through setIsInSearchMode.
     */
    public boolean isInFavMode = false;
    private boolean isInSearchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        applyToolbarLayoutInsets();

        if(savedInstanceState != null)
            mFragmentAfterLogin = savedInstanceState.getInt("mFragmentAfterLogin");
        if(savedInstanceState != null)
            mFragmentAfterVerifyPhone = savedInstanceState.getInt("mFragmentAfterVerifyPhone");

        // JSON payload whose "status", "type" and "task" keys drive processIntentData and
        // openPage. It is null when the extra is absent.
        String data = getIntent().getStringExtra("data");

        Log.d(TAG, "data: "+data);

        processIntentData(data);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mToolbar.setNavigationIcon(R.drawable.logo_actionbar);
        }

        // The client is only built here. onConnected seeds a location from the cached fix before
        // starting the settings check that leads to live updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.d(TAG, "onConnected");
                        tryLastLocation();
                        requestLocationUpdate();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // The connection has been interrupted.
                        Log.d(TAG, "onConnectionSuspended:"+cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.d(TAG, "onConnectionFailed");
                    }
                })
                .build();
    
        // Dropping the sticky events means a new subscriber does not receive a location or address
        // left over from an earlier instance before this activity publishes its own.
        EventBus.getDefault().removeStickyEvent(PassengerLocationEvent.class);

        EventBus.getDefault().removeStickyEvent(PassengerAddressEvent.class);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTaxiApp.trackCommonScreenName("/Passenger");
    }

    /**
     * Starts the asynchronous connection. All location work continues from the onConnected
     * callback.
     */
    public void connectPlayService() {
        mGoogleApiClient.connect();
    }

    /**
     * Listener removal comes before disconnecting, so no further fix reaches onNewLocation. When
     * the client is not connected, the call does nothing.
     */
    public void disconnectPlayService() {
        if(mGoogleApiClient.isConnected()) {
            fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Routes the page first and then checks the payload. For example, data
     * {"status":"accept","task":{...}} opens the booking record as root and shows the success
     * dialog for that task. JSON that does not parse is logged and skipped, and optString returns
     * "" for a missing key, so equals never sees null.
     */
    private void processIntentData(String data) {
        String page = getIntent().getStringExtra("page");
        Log.d(TAG, "page:"+page);
        if(page != null)
            openPage(page, data);
        if(data != null) {
            try {
                JSONObject json = new JSONObject(data);
                String status = json.optString("status");
                if(status.equals("accept")) {
                    startBookingRecord(true);
                    JSONObject task = json.optJSONObject("task");
                    showChooseSuccessDialog(task);
                }
            } catch (JSONException e) {
                Log.d(TAG, "processIntentData:"+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Every page is opened with false, so the screen is not added to the back stack. For
     * booking_record with {"type":"REFUND","task":"123"}, it calls
     * openTaskAndPageByType("123","REFUND"). Other types read "status", and only "complete" opens
     * the comment screen for the task's id and driver.
     */
    private void openPage(String page, String data) {
        switch(page) {
            case PAGE_RESERVATION_AIRPORT:
                startReservationAirportFragment(false);
                break;
            case PAGE_BOOKING_RECORD:
                startBookingRecord(false);
                if(data != null) {
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                        String type = json.optString("type");
                        if(type.equals("MESSAGE") || type.equals("REFUND")) {
                            String taskId = json.optString("task");
                            openTaskAndPageByType(taskId, type);
                        } else {
                            String status = json.optString("status");
                            JSONObject task = json.optJSONObject("task");
                            JSONObject driver = task.optJSONObject("driver");
                            Log.d(TAG, "status:" + status);
                            if ("complete".equals(status)) {
                                // Defaults to 0 when the intent carries no notifyId.
                                int notifyId = getIntent().getIntExtra("notifyId", 0);
                                startCompleteCommentFragment(task.optString("id"), driver, notifyId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
                break;
            case PAGE_COMMENT:
                startPassengerCommentFragment(false);
                break;
            case PAGE_NET_PROMOTER_SCORE:
                startNetPromoterScoreFragment();
                break;
            case PAGE_SETTING:
                startAboutFragment(false);
                break;
            case PAGE_NEARBY_DRIVER:
                startNearbyDriver(false);
                break;
            case PAGE_NEARBY_TAXILINE:
                startNearbyTaxiline(false);
                break;
            case PAGE_STATUS:
                startPassengerStatusFragment(false);
                break;
            case PAGE_SPEEDY:
                speedCall(false);
                break;
            case PAGE_LOGIN:
                startLoginFragment(null, MainActivity.ID_ACTION_INVITE_REGISTER, false);
                break;
            case PAGE_SEARCH:
                startSearchFragment(false);
                break;
            case PAGE_FAVORITE:
                startFavFragment(false);
                break;
            case PAGE_RESERVATION:
                startReservationFragment(false);
                break;
            default:
                startNearbyDriver(false);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mFragmentAfterLogin", mFragmentAfterLogin);
        outState.putInt("mFragmentAfterVerifyPhone", mFragmentAfterVerifyPhone);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.d(TAG, "onNewIntent");
        String data = intent.getStringExtra("data");
        Log.d(TAG, "data: "+data);
        processIntentData(data);
    }

    public void startOfflineModeFragment() {
        Fragment fragment = new OfflineFragment();
        startFragment(fragment, "offline", true);
    }

    public void startOfflineServiceFragment(JSONObject driver) {
        Fragment fragment = OfflineServiceFragment.newInstance(driver);
        startFragment(fragment, "driver", true);
    }

    public void startFeatureGroupCommentListFragment(String featureGroupId) {
        Fragment fragment = FeatureGroupCommentListFragment.newInstance(featureGroupId);
        startFragment(fragment, "group_comment_list", true);
    }

    public void startPassengerCommentFragment(boolean isReturn) {
        Fragment fragment = PassengerCommentListFragment.newInstance();
        startFragment(fragment, "comment", isReturn);
    }

    /**
     * Shares the "comment" tag with the comment list, so a lookup by that tag can match either
     * screen.
     */
    public void startPassengerStatusFragment(boolean isReturn) {
        Fragment fragment = PassengerStatusFragment.newInstance();
        startFragment(fragment, "comment", isReturn);
    }

    /**
     * Tagged "booking" so that the setBookingAddress methods can find it after an address screen
     * closes.
     */
    public void startBookingFragment(String driverId) {
        Fragment fragment = NormalBookingFragment.newInstance(driverId);
        startFragment(fragment, "booking", true);
    }

    /**
     * Three outcomes. With no user, it opens login and records ID_ACTION_SPEED_CALL. With an
     * unvalidated phone, it starts SMS verification. Otherwise it opens the speedy booking screen.
     * After login, continueAction calls this again, so the phone check still applies.
     */
    public void speedCall(boolean addToStack) {
        if (mTaxiApp.getUser_2() != null ) {
            if (!mTaxiApp.isPassengerPhoneValidated())
                startVerifyPhone(null, MainActivity.ID_ACTION_SPEED_CALL);
            else
                startSpeedyBookingFragment(addToStack);

        } else {
            // save last login action here
            startLoginFragment(null, MainActivity.ID_ACTION_SPEED_CALL, addToStack);
        }
    }

    /**
     * The map tag is stored before gating so it survives the login or verification detour. Both
     * resume paths replay speedCall(mNearByMapTag, true).
     */
    public void speedCall(int nearByMapTag, boolean addToBackStack) {
        mNearByMapTag = nearByMapTag;
        if (mTaxiApp.getUser_2() != null ) {
            if (!mTaxiApp.isPassengerPhoneValidated())
                startVerifyPhone(null, MainActivity.ID_ACTION_SPEED_CALL_NEARBY);
            else
                startSpeedyBookingFragment(nearByMapTag, addToBackStack);
        } else {
            // save last login action here
            startLoginFragment(null, MainActivity.ID_ACTION_SPEED_CALL_NEARBY, addToBackStack);
        }
    }

    /**
     * Nearby-map tag kept across login and phone verification for ID_ACTION_SPEED_CALL_NEARBY.
     */
    private int mNearByMapTag;

    public void startSpeedyBookingFragment(boolean addToBackStack) {
        Fragment fragment = SpeedyBookingFragment.newInstance();
        startFragment(fragment, "booking", addToBackStack);
    }

    public void startFavoriteReservationBookingFragment() {
        Fragment fragment = FavoriteReservationBookingFragment.newInstance();
        startFragment(fragment, "booking", true);
    }

    public void startFavoriteInstantBookingFragment() {
        Fragment fragment = FavoriteInstantBookingFragment.newInstance();
        startFragment(fragment, "booking", true);
    }

    public void startSpeedyBookingFragment(int nearByMapTag, boolean addToBackStack) {
        Fragment fragment = SpeedyBookingFragment.newInstance(nearByMapTag);
        startFragment(fragment, "booking", addToBackStack);
    }

    public void startSpeedyBookingForTaxilineFragment(String taxilineId, String lineName) {
        Fragment fragment = SpeedyBookingFragment.newInstanceGroup(taxilineId, lineName);
        startFragment(fragment, "booking", true);
    }

    public void startReservationBookingForTaxilineFragment(String taxilineId, String lineName) {
        Fragment fragment = ReservationFragment.newInstanceGroup(taxilineId, lineName);
        startFragment(fragment, "booking", true);
    }

    public void startProfileFragment() {
        Fragment fragment = PassengerProfileFragment.newInstance();
        startFragment(fragment, "profile", true);
    }

    public void startAboutLicenseFragment() {
        Fragment fragment = AboutLicenseFragment.newInstance();
        startFragment(fragment, "about_license", true);
    }

    public void startPassengerGuidePagerFragment(boolean fromDriver) {
        Fragment fragment = PassengerGuidePagerFragment.newInstance(fromDriver);
        startFragment(fragment, "passenger_guide_pager", true);
    }

    public void startNearbyDriver(boolean isReturn) {
        Fragment fragment = NearbyDriverMapFragment.newInstance();
        startFragment(fragment, "driver", isReturn);
    }

    public void startNearbyTaxiline(boolean isReturn) {
        Fragment fragment = TaxiLineFragment.newInstance();
        startFragment(fragment, "taxiline", isReturn);
    }

    /**
     * Requires a logged-in user but no phone validation. Otherwise it records ID_ACTION_TASKLOG so
     * continueAction can reopen the list.
     */
    public void startBookingRecord(boolean isReturn) {
        if (mTaxiApp.getUser_2() != null)
            startFragment(PassengerTaskListFragment.newInstance(),
                    "booking_record", isReturn);
        else {
            // save last login action here
            startLoginFragment(null, MainActivity.ID_ACTION_TASKLOG, isReturn);
        }
    }

    public void startRegisterFragment(User user, String fragmentTag) {
        Fragment fragment = PassengerRegisterFragment.newInstance(user, fragmentTag);
        startFragment(fragment, "register", true);
    }

    public void startPassengerInputReferralFragment() {
        Fragment fragment = PassengerInputReferralFragment.newInstance();
        startFragment(fragment, "referral_code", true);
    }

    /**
     * Uses the same "register" tag as the register screen.
     */
    public void startAgreementFragment(User user, String fragmentTag) {
        Fragment fragment = AgreementFragment.newInstance(user, fragmentTag);
        startFragment(fragment, "register", true);
    }

    /**
     * driver must be non-null, since its id is read at once. It is kept in directPayDriver because
     * the payment screen is opened only after login finishes, in continueAction.
     */
    public void startDirectPayLoginFragment(JSONObject driver, int loginAction) {
        directPayDriver = driver;
        Fragment fragment = PassengerLoginFragment.newInstance(driver.optString("id"));
        startFragment(fragment, "login", true);

        mFragmentAfterLogin = loginAction;
    }

    /**
     * Always adds the login screen to the back stack. continueAction pops it later.
     */
    public void startLoginFragment(String driverId, int loginAction) {
        Fragment fragment = PassengerLoginFragment.newInstance(driverId);
        startFragment(fragment, "login", true);

        mFragmentAfterLogin = loginAction;
    }
    public void startLoginFragment(String driverId, int loginAction, boolean addToStack) {
        Fragment fragment = PassengerLoginFragment.newInstance(driverId);
        startFragment(fragment, "login", addToStack);

        mFragmentAfterLogin = loginAction;
    }

    public void starBookingAddressEditFragment(int index, String address,
                                               String text, double lat, double lng, int id, boolean isFav) {
        Fragment fragment = BookingAddressEditFragment.newInstance(index, address, text, lat, lng, id, isFav);
        startFragment(fragment, "edit_address", true);
    }

    public void startAutocompleteConfirmFragment(int index, String address, String text, double lat,
                                                 double lng, int id, boolean isFav, boolean isAppendFav) {
        Fragment fragment =
                AutocompleteConfirmFragment.newInstance(index, address, text, lat, lng, id, isFav, isAppendFav);
        startFragment(fragment, "autocomplete_confirm", true);
    }

    /**
     * Pops one entry, the address edit screen, then hands the address to the booking screen. If no
     * fragment is tagged "booking", the address is dropped.
     */
    public void setBookingAddress(int index, String address, double lat, double lng, String prevAddress) {
        //remove address edit fragment
        mFragmentManager.popBackStack();
        BookingFragment fragment =
                (BookingFragment)mFragmentManager.findFragmentByTag("booking");
        if(fragment != null)
            fragment.setAddress(index, address, lat, lng, prevAddress);
    }

    /**
     * Pops two entries, the autocomplete confirm screen and the edit screen beneath it, then
     * passes "map-edit" as the source label.
     */
    public void setBookingAddressMapEdit(int index, String address, double lat, double lng) {
        //remove autocomplete confirm fragment and address edit fragment
        mFragmentManager.popBackStack();
        mFragmentManager.popBackStack();
        BookingFragment fragment =
                (BookingFragment)mFragmentManager.findFragmentByTag("booking");
        if(fragment != null)
            fragment.setAddress(index, address, lat, lng, "map-edit");
    }

    /**
     * Pops nothing, so the screen the caller is on stays visible.
     */
    public void setBookingAddressAutocomplete(int index, String address, double lat, double lng) {
        BookingFragment fragment =
                (BookingFragment)mFragmentManager.findFragmentByTag("booking");
        if(fragment != null)
            fragment.setAddress(index, address, lat, lng, "google-autocomplete");
    }

    public void setBookingAddressWithNote(int index, String address, double lat, double lng, String prevAddress, String note) {
        mFragmentManager.popBackStack();
        BookingFragment fragment =
                (BookingFragment)mFragmentManager.findFragmentByTag("booking");
        if(fragment != null)
            fragment.setAddress(index, address, lat, lng, prevAddress, note);
    }

    /**
     * Two pops remove the map screen and the edit screen. The note is passed as null.
     */
    public void setFavLocationAddressMapEdit(String address, double lat, double lng) {
        //remove fav map fragment and address edit fragment
        mFragmentManager.popBackStack();
        mFragmentManager.popBackStack();
        FavLocationInfoFragment fragment = 
                (FavLocationInfoFragment)mFragmentManager.findFragmentByTag("fav_location_info");
        if(fragment != null) {
            fragment.setAddress(address, lat, lng, null);
        }
    }

    public void setFavLocationAddressWithNote(String address, double lat, double lng, String note) {
        mFragmentManager.popBackStack();
        FavLocationInfoFragment fragment =
                (FavLocationInfoFragment)mFragmentManager.findFragmentByTag("fav_location_info");
        if(fragment != null)
            fragment.setAddress(address, lat, lng, note);
    }

    /**
     * Favourites need login only. There is no phone-validation check here, unlike reservations.
     */
    public void startFavFragment(boolean addToStack) {
        if (mTaxiApp.getUser_2() != null) {
            Fragment fragment = FavFragment.newInstance();
            startFragment(fragment, "favorite", addToStack);
        } else {
            startLoginFragment(null, MainActivity.ID_ACTION_FAV_LIST, addToStack);
        }
    }

    /**
     * Gated like speedCall: login first, then phone validation, then the airport reservation
     * screen.
     */
    public void startReservationAirportFragment(boolean addToStack) {
        if (mTaxiApp.getUser_2() != null) {
            if (!mTaxiApp.isPassengerPhoneValidated())
                startVerifyPhone(null, MainActivity.ID_ACTION_RESERVATION_AIRPORT);
            else {
                Fragment fragment = ReservationAirportFragment.newInstance();
                startFragment(fragment, "booking", addToStack);
            }
        } else {
            startLoginFragment(null, MainActivity.ID_ACTION_RESERVATION_AIRPORT, addToStack);
        }
    }

    /**
     * No login or phone check. It opens the airport screen prefilled from json.
     */
    public void startReReservationAirportFragment(JSONObject json, boolean addToStack) {
        Fragment fragment = ReservationAirportFragment.newInstance(json);
        startFragment(fragment, "booking", addToStack);
    }

    public void startReservationFragment(boolean addToStack) {
        if (mTaxiApp.getUser_2() != null) {
            if (!mTaxiApp.isPassengerPhoneValidated())
                startVerifyPhone(null, MainActivity.ID_ACTION_RESERVATION);
            else {
                Fragment fragment = ReservationFragment.newInstance();
                startFragment(fragment, "booking", addToStack);
            }
        } else {
            startLoginFragment(null, MainActivity.ID_ACTION_RESERVATION, addToStack);
        }
    }

    public void startReportDriverFragment(String taskId, String driverId) {
        Fragment fragment = ReportDriverFragment.newInstance(taskId, driverId);
        startFragment(fragment, "report", true);
    }

    /**
     * popBackStack(null, POP_BACK_STACK_INCLUSIVE) clears every back-stack entry. The booking
     * record is then shown with false, so Back from it does not return to the booking flow.
     */
    public void finishBooking() {
        Log.d(TAG, "switchToLog");
        setChanged(true);
        mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        startBookingRecord(false);
    }

    /**
     * The user-pick screen is added to the back stack on top of the record, so Back returns to the
     * booking record.
     */
    public void finishBookingAndOpenUserPick(JSONObject driver) {
        Log.d(TAG, "switchToLog");
        setChanged(true);
        mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        startBookingRecord(false);
        if(driver != null)
            startSpeedyUserPickFragment(driver, true);
    }

    /**
     * Copies the pending login action into the verify slot, so the action that triggered login
     * runs once verification succeeds.
     */
    public void startRegisterVerifyPhone() {
        mFragmentAfterVerifyPhone = mFragmentAfterLogin;
        Log.d(TAG, "mFragmentAfterLogin:" + mFragmentAfterLogin);
        verifyPhoneBySMS();
    }

    /**
     * driverId may be null. It is used only when action is ID_ACTION_BOOKING.
     */
    public void startVerifyPhone(String driverId, int action) {
        specifiedDriverId = driverId;
        mFragmentAfterVerifyPhone = action;
        verifyPhoneBySMS();
    }

    /**
     * The outcome arrives in onActivityResult under REQUEST_PHONE_VERIFY_CODE_SMS.
     */
    private void verifyPhoneBySMS() {
        Intent it = new Intent(this, PhoneValidateActivity.class);
        startActivityForResult(it, MainActivity.REQUEST_PHONE_VERIFY_CODE_SMS);
    }

    /**
     * Pops the login screen and, when isRegister is true, the register screen too. finish() for
     * invite-register does not return early, and no branch below matches that code, so it also
     * ends in setChanged(true). For example, ID_ACTION_TASKLOG with isRegister true gives two
     * pops, then the booking record as root.
     */
    public void continueAction(boolean isRegister, String driverId) {
        mFragmentManager.popBackStack();
        if(mFragmentAfterLogin == MainActivity.ID_ACTION_INVITE_REGISTER) {
            finish();
        }
        if(isRegister)
            mFragmentManager.popBackStack();
        if(mFragmentAfterLogin == MainActivity.ID_ACTION_BOOKING)
            startBookingFragment(driverId);
        else if(mFragmentAfterLogin == MainActivity.ID_ACTION_SPEED_CALL) {
            speedCall(false);
        } else if(mFragmentAfterLogin == MainActivity.ID_ACTION_COMMENT_FEATURE_GROUP) {
            startCommentFeatureGroupFragment(driverId);
        } else if(mFragmentAfterLogin == MainActivity.ID_ACTION_RESERVATION_AIRPORT) {
            startReservationAirportFragment(false);
        } else if(mFragmentAfterLogin == MainActivity.ID_ACTION_RESERVATION) {
            startReservationFragment(false);
        } else if(mFragmentAfterLogin == MainActivity.ID_ACTION_FAV_LIST) {
            startFavFragment(false);
        } else if(mFragmentAfterLogin == MainActivity.ID_ACTION_TASKLOG) {
            startBookingRecord(false);
        } else if(mFragmentAfterLogin == MainActivity.ID_ACTION_DIRECT_PAY) {
            // Chooses between the in-app payment screen and the credit-card authorization page,
            // based on the app's payment flag.
            if (mTaxiApp.isPassengerPaymentEnable()) {
                startDirectPaymentFragment(directPayDriver);
            } else {
                startPassengerCreditCardAuthorizationWebFragment(directPayDriver, true);
            }
        }  else if (mFragmentAfterLogin == MainActivity.ID_ACTION_DIRECT_GOOGLE_PAY) {
            startDirectGooglePaymentFragment(directPayDriver);
        } else if(mFragmentAfterLogin == MainActivity.ID_ACTION_SPEED_CALL_NEARBY) {
            speedCall(mNearByMapTag, true);
        }
        else
            setChanged(true);
    }

    /**
     * Checks the login slot first, so an invite-register flow finishes the activity even after
     * verification. Unlike continueAction, it pops nothing and has no feature-group branch, so
     * that code falls to setChanged(true).
     */
    public void continueActionAfterVerify() {
        if(mFragmentAfterLogin == MainActivity.ID_ACTION_INVITE_REGISTER) {
            finish();
            return;
        }
        if(mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_BOOKING)
            startBookingFragment(specifiedDriverId);
        else if(mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_SPEED_CALL) {
            speedCall(false);
        } else if(mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_RESERVATION_AIRPORT) {
            startReservationAirportFragment(false);
        } else if(mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_RESERVATION) {
            startReservationFragment(false);
        } else if(mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_FAV_LIST) {
            startFavFragment(false);
        } else if(mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_TASKLOG) {
            startBookingRecord(false);
        } else if(mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_DIRECT_PAY) {
            if (mTaxiApp.isPassengerPaymentEnable()) {
                startDirectPaymentFragment(directPayDriver);
            } else {
                startPassengerCreditCardAuthorizationWebFragment(directPayDriver, true);
            }
        } else if (mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_DIRECT_GOOGLE_PAY) {
            startDirectGooglePaymentFragment(directPayDriver);
        } else if(mFragmentAfterVerifyPhone == MainActivity.ID_ACTION_SPEED_CALL_NEARBY) {
            speedCall(mNearByMapTag, true);
        }
        else
            setChanged(true);
    }

    public void back() {
        Log.d(TAG, "back");
        mFragmentManager.popBackStack();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
            case R.id.edit_profile:
                startProfileFragment();
                return true;
            case R.id.offline:
                startOfflineModeFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onChooseDriverSuccess() {
        setChanged(true);
        getOnBackPressedDispatcher().onBackPressed();
        showReceivingDialog();

        AQuery aq = new AQuery(this);
        aq.ajax(API.userTask(mTaxiApp.getUserId_2(), mTask.optString("id")),
                null, JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                dismissReceivingDialog();
                openTask(json, true);
                showChooseSuccessDialog(json);
            }
        });
    }

    /**
     * Returns whatever fix the fused provider has cached for mGoogleApiClient, which can be null.
     */
    public Location getLastLocation() {
        Location loc = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
        Log.d(TAG, LocationUtils.getLatLng(loc));
        return loc;
    }

    /**
     * True when no location is stored yet, or when a new fix is strictly more than
     * LOCATION_TOLERANCE away. Exactly 150 m returns false, and a null fix with a stored location
     * also returns false.
     */
    private boolean needLocationUpdate(Location newLocation) {
        if(mLocation != null && newLocation != null) {
            if(mLocation.distanceTo(newLocation) > LOCATION_TOLERANCE) {
                return true;
            }
        } else if(mLocation == null) {
            return true;
        }
        return false;
    }

    /**
     * True whenever the two strings differ, including null against non-null. Two nulls, or equal
     * text, give false.
     */
    private boolean needAddressUpdate(String address) {
        if(mAddress != null && !mAddress.equals(address))
            return true;
        if(address != null && !address.equals(mAddress))
            return true;
        return false;
    }

    /**
     * Stores the cached fix without the tolerance check, so any non-null fix replaces mLocation
     * and triggers geocoding.
     */
    public void tryLastLocation() {
        Location location = getLastLocation();
        if(location != null) {
            setLocation(location);
            getAddress();
        }
    }

    /**
     * Filters through needLocationUpdate so small movements neither republish the location nor
     * start another geocoding task.
     */
    public void onNewLocation(Location location) {
        Log.d(TAG, "old Location: "+mLocation);
        Log.d(TAG, "new Location: "+location);
        if(needLocationUpdate(location)) {
            Log.d(TAG, "need update");
            setLocation(location);
            getAddress();
        }
    }

    /**
     * Skips geocoding: the caller supplies the address, and both sticky events are posted.
     */
    public void setCustomLocation(Location location, String address) {
        setLocation(location);
        setAddress(address);
    }

    /**
     * Checks the device settings against REQUEST before any update is requested.
     * setAlwaysShow(true) asks for the resolution dialog whenever settings fall short. The outcome
     * arrives asynchronously in resultCallback.
     */
    public void requestLocationUpdate() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(REQUEST);

        builder.setAlwaysShow(true); //this is the key ingredient

        LocationSettingsRequest locationSettingsRequest = builder.build();
        PendingResult<LocationSettingsResult> result = LocationServices
                .SettingsApi
                .checkLocationSettings(mGoogleApiClient, locationSettingsRequest);
        result.setResultCallback(resultCallback);
    }

    /**
     * SUCCESS moves on to the permission check. RESOLUTION_REQUIRED shows the system dialog, whose
     * answer comes back to onActivityResult as REQUEST_LOCATION_SETTING_DIALOG.
     * SETTINGS_CHANGE_UNAVAILABLE, and any other code, leaves location updates unrequested.
     */
    private final ResultCallback<LocationSettingsResult> resultCallback =
            new ResultCallback<LocationSettingsResult>() {
        @Override
        public void onResult(LocationSettingsResult locationSettingsResult) {

            com.google.android.gms.common.api.Status status =
                    locationSettingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    // All location settings are satisfied. The client can initialize location
                    // requests here.
                    requestLocationUpdateApi();
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied. But could be fixed by showing the user
                    // a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        status.startResolutionForResult(
                                MainActivity.this,
                                REQUEST_LOCATION_SETTING_DIALOG);
                    } catch (IntentSender.SendIntentException e) {
                        // Ignore the error.

                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // Request for location permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient,
                        REQUEST, mLocationListener);
            } else {
                // Permission request was denied.
                finish();
            }
        }
    }

    /**
     * After the first fix it disconnects the client, so each connectPlayService call yields at
     * most one live update.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
            disconnectPlayService();
        }
    };

    /**
     * When the permission is already held, it requests updates at once and returns. Otherwise both
     * branches send the same permission request, whose answer comes back in
     * onRequestPermissionsResult.
     */
    private void requestLocationUpdateApi() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient,
                    REQUEST, mLocationListener);
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_LOCATION);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_LOCATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult, "+requestCode);
        if(requestCode == REQUEST_LOCATION_SETTING_DIALOG) {
            if(resultCode == Activity.RESULT_OK) {
                requestLocationUpdateApi();
            }
        }
        else if (requestCode == REQUEST_PHONE_VERIFY_CODE_SMS){
            if(resultCode == Activity.RESULT_OK) {
                continueActionAfterVerify();
            } else if(mFragmentAfterVerifyPhone != 0){
                getOnBackPressedDispatcher().onBackPressed();
            }
        } else if(requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            PassengerPaymentGooglePayFragment f = (PassengerPaymentGooglePayFragment)getSupportFragmentManager().findFragmentByTag("payment_google");
            if(f != null) {
                f.onActivityResult(requestCode, resultCode, intent);
            }
        } else if(requestCode == LOAD_DIRECT_PAYMENT_DATA_REQUEST_CODE) {
            PassengerDirectGooglePaymentFragment f = (PassengerDirectGooglePaymentFragment)getSupportFragmentManager().findFragmentByTag("direct_google_payment");
            if(f != null) {
                f.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Performs a back press when the current intent carries needVerifyPhone=true.
     */
    private void checkFromVerifyPhoneIntent() {
        if(getIntent() != null) {
            if(getIntent().getBooleanExtra("needVerifyPhone", false)) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
    }

    /**
     * Sends a PUT to the user profile with the new phone and validation_phone=true. On success it
     * replaces the stored user, updates a visible profile screen, resumes the pending verify
     * action and logs an analytics event. Only the JSON put calls can throw here.
     */
    public void updateUserPhone(final String phone) {
        try {
            JSONObject data = new JSONObject()
                    .put("phone", phone)
                    .put("validation_phone", true);

            Log.d(TAG, "passenger: "+data.toString(2));

            showTransmittingDialog();
            ApiCallbackV4 cb = new ApiCallbackV4(MainActivity.this) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    mTaxiApp.setUser(new User(json));
                    if (getSupportFragmentManager().findFragmentByTag("profile") != null)
                        ((PassengerProfileFragment) getSupportFragmentManager().findFragmentByTag("profile")).updatePhone(phone);
                    continueActionAfterVerify();
                    mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("User")
                            .setAction("Edit Phone")
                            .build());
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    dismissTransmittingDialog();
                }
            };
            aq.ajax(API.userProfile(mTaxiApp.getUserId_2()),
                    HttpUtil.toParams(data), JSONObject.class, cb.method(Constants.HTTP_PUT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        disconnectPlayService();
        super.onStop();
    }

    /**
     * Requires mLocation to be non-null. The task receives latitude then longitude, and its result
     * comes back through NearbyGetAddressTask.onPostExecute into setAddress.
     */
    public void getAddress() {
        NearbyGetAddressTask task = new NearbyGetAddressTask(MainActivity.this);
        task.execute(mLocation.getLatitude(), mLocation.getLongitude());
    }

    /**
     * Sticky posting lets fragments that subscribe later still receive the latest address.
     */
    public void setAddress(String address) {
        mAddress = address;
        EventBus.getDefault().postSticky(new PassengerAddressEvent(address));
    }

    /**
     * Sticky posting lets fragments that subscribe later still receive the latest location.
     */
    public void setLocation(Location location) {
        mLocation = location;
        EventBus.getDefault().postSticky(new PassengerLocationEvent(location));
    }

    public void setIsInSearchMode(boolean isInSearchMode) {
        this.isInSearchMode = isInSearchMode;
    }

    /**
     * Maps both null and the "error_exception" marker to the not-found string. Any other text is
     * shown as it is.
     */
    String getAddressViewText(String address) {
        if(address != null) {
            if(address.equals("error_exception")) {
                return getString(R.string.nearby_address_not_found);
            } else {
                return address;
            }
        } else {
            return getString(R.string.nearby_address_not_found);
        }
    }

    /**
     * Sends the geocoding result through getAddressViewText into setAddress, so subscribers
     * receive display text rather than raw error markers.
     */
    protected class NearbyGetAddressTask extends GetAddressTask {

        public NearbyGetAddressTask(Context context) {
            super(context, 1);
        }

        @Override
        protected void onPostExecute(String address) {
            setAddress(getAddressViewText(address));
        }
    }

    /**
     * Null until a location has been set.
     */
    public Location getLocation() {
        return mLocation;
    }


}
