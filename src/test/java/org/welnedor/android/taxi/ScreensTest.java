/*
 * Builds one consistent backend state on the stub server over plain HTTP: a passenger, a driver in
 * a taxi line, an accepted task, a waiting pick-up task and a driver's offer. It then drives every
 * activity and fragment start with that data. Failures are not thrown at once. activity, open,
 * shown and dialog append a message to `failures`, and so do exceptions that EventBus delivers to
 * onEvent and those AQuery passes to its handler. Each test ends with report(), so one run lists
 * every broken screen. world() must run first in each test, because it registers the listeners and
 * fills the shared ids and JSON fields. stopListening undoes the registration after the test.
 */
package org.welnedor.android.taxi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.util.AQUtility;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.welnedor.android.taxi.fragment.*;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.stub.server.BackendServer;
import org.welnedor.util.ApiHeader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Opens every activity of the manifest and every fragment the start reaches, through the start methods their callers use
 * and with the server's own data; any exception (also one EventBus or AQuery swallows) or a screen without its view fails.
 */
public class ScreensTest extends AppTest {
    /**
     * Collects one line per broken screen across the whole test. report() asserts that the list is
     * empty.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Tokens and ids are set by world() and reused to build intents, server paths and pop-up
     * payloads.
     */
    private String userToken, driverToken, uid, did, tid, gid;
    /**
     * Server responses are kept as returned, so every screen receives exactly what the backend
     * sends.
     */
    private JSONObject user, driver, task, group, pick, offer, waiting;

    @Test
    public void everyActivityOpens() throws Exception {
        world();
        List<String> popups = new ArrayList<>();
        // The pushes the server queued while world() set things up, for both passenger and driver,
        // are replayed as pop-up data.
        for (String who : new String[]{uid, did}) for (Map<String, String> push : BackendServer.takePushes(who)) popups.add(push.get("data"));
        // The prefix is deliberately left unclosed. The two payment lines below each finish it
        // with their own type, task and closing braces.
        String paid = "{'msg':'Amy paid 200','time':1,'user':{'name':'Amy'},'amount':200,'payload':{'user_name':'Amy','amount':200,";
        popups.add(q(paid + "'type':'PAYMENT_SUCCESS','task':'" + tid + "'},'type':'PAYMENT_SUCCESS','task':{'id':'" + tid
                + "','user':{'name':'Amy'},'amount':200}}"));
        popups.add(q(paid + "'type':'HAIL_PAYMENT_SUCCESS'},'type':'HAIL_PAYMENT_SUCCESS'}"));
        popups.add(q("{'type':'SYSTEM_MESSAGE','msg':'Amy: hi','payload':{'type':'MESSAGE','task':'" + tid + "','user_name':'Amy','message':'hi'}}"));
        for (String data : popups) {
            // A dialog is only counted as new if the latest dialog changed. If the same earlier
            // dialog is still latest, no pop-up appeared.
            Dialog before = ShadowDialog.getLatestDialog();
            activity(DialogPopupActivity.class, new Intent().putExtra("data", data));
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown == before || !shown.isShowing()) failures.add("no pop-up for " + data);
        }
        activity(ChooseRole.class, new Intent());
        activity(FullscreenPhotoActivity.class, new Intent().putExtra("map", q("['http://img.example/1.jpg','http://img.example/2.jpg']")).putExtra("position", 1));
        activity(FindTaxi.class, new Intent());
        // The Places SDK is initialised before its autocomplete activity is launched.
        Places.initialize(app, app.getString(R.string.google_api_key));
        activity(AutocompleteActivity.class, new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY,
                Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG)).build(app));
        PassengerGuideActivity guide = launch(PassengerGuideActivity.class, new Intent(app, PassengerGuideActivity.class));
        shown(guide, PassengerGuidePagerFragment.class, PassengerGuide1Fragment.class);
        ((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(2);
        shown(guide, PassengerGuide3Fragment.class);
        // Signing in first makes each MainActivity page open as a signed-in passenger with a
        // validated phone.
        signInPassenger();
        // Pairs of a "page" extra and the fragment it must show. The unlisted value "other" is
        // expected to fall back to the nearby-driver map.
        Object[] pages = {"reservation_airport", ReservationAirportFragment.class, "booking_record", PassengerTaskListFragment.class,
                "comment", PassengerCommentListFragment.class, "NetPromoterScore", NetPromoterScoreFragment.class, "setting", AboutFragment.class,
                "nearby_driver", NearbyDriverMapFragment.class, "nearby_taxiline", TaxiLineFragment.class, "status", PassengerStatusFragment.class,
                "speedy", SpeedyBookingFragment.class, "login", PassengerLoginFragment.class, "search", SearchFragment.class,
                "favoite", FavFragment.class, "reservation", ReservationFragment.class, "other", NearbyDriverMapFragment.class};
        // The loop steps by two: pages[i] is the extra and pages[i + 1] is the expected fragment
        // class.
        for (int i = 0; i < pages.length; i += 2) {
            shown(launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", (String) pages[i])), (Class<?>) pages[i + 1]);
        }
        // The same intent is reused, and putExtra replaces "data" before each launch.
        Intent popup = new Intent(app, PassengerPopupActivity.class);
        shown(launch(PassengerPopupActivity.class, popup.putExtra("data", q("{'type':'complete','task':'" + tid + "'}"))), CommentFragment.class);
        shown(launch(PassengerPopupActivity.class, popup.putExtra("data", q("{'type':'USER_COMMENT','task':'" + tid + "'}"))), PassengerCommentListFragment.class);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Denying location and notification permissions drives both permission activities down
        // their refusal path. -1 is PackageManager.PERMISSION_DENIED.
        shadowOf(app).denyPermissions(location);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionActivity pa = launch(PermissionActivity.class, new Intent(app, PermissionActivity.class));
        open(pa, () -> pa.onRequestPermissionsResult(PermissionActivity.REQUEST_LOCATION, location, new int[]{-1, -1}));
        PermissionNotificationActivity pn = launch(PermissionNotificationActivity.class, new Intent(app, PermissionNotificationActivity.class));
        open(pn, () -> pn.onRequestPermissionsResult(ChooseRole.PERMISSION_REQUEST_NOTIFICATION, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1}));
        // Both request fragments are checked after both refusals. shown() waits first, so
        // fragments added by the refusal handlers are in place.
        shown(pa, PermissionRequestFragment.class);
        shown(pn, PermissionNotificationRequestFragment.class);
        report();
    }

    @Test
    public void passengerScreensOpen() throws Exception {
        world();
        signInPassenger();
        // Each start below must replace the fragment left by the step before it, so the order of
        // the starts matters.
        MainActivity m = launch(MainActivity.class, new Intent(app, MainActivity.class));
        JSONArray addresses = new JSONArray().put(json("{'name':'Home','text':'Taipei Main Station','loc':{'lat':25.0478,'lng':121.517},'note':'gate 1'}"));
        // A real route estimate from the stub server feeds startFareEstimateFragment later on.
        JSONObject estimate = call("GET", "/api/v4/routes_estimate?from=25.0478,121.517&to=25.033,121.5654", null, userToken);
        Location here = new Location("gps");
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // This user exists only on the device, for the agreement and register screens that follow
        // a first login.
        User newcomer = new User(json("{'id':'fb_2002','name':'Ben'}"));
        open(m, () -> m.startNearbyDriver(true));
        // fragment(m) is cast to the screen the previous open step left, so this call must follow
        // startNearbyDriver.
        dialog(m, () -> ((NearbyDriverMapFragment) fragment(m)).openChooseTagFragment(), m::showTransmittingDialog);
        open(m, () -> m.startNearbyDriverListFragment(new JSONArray().put(driver), here), m::startOfflineModeFragment,
                () -> m.startFeatureGroupsFragment(group), () -> m.startMembersFragment(group), () -> m.startFeatureGroupCommentListFragment(gid),
                () -> m.startCommentFeatureGroupFragment(gid), () -> m.startSearchFragment(true), () -> m.startDriverFragment(driver),
                () -> m.startDriverFragment(driver, true, true), () -> m.startDriverCommentListFragment(did), () -> m.startSpeedyBookingFragment(true));
        // confirmTask is called on the speedy booking screen through its BookingFragment type,
        // with the task that already has a driver's offer.
        dialog(m, () -> ((SpeedyBookingFragment) fragment(m)).openChooseTagFragment(),
                () -> ((BookingFragment) fragment(m)).confirmTask(TaskUtil.TASK_SPEEDY, pick));
        open(m, () -> m.startSpeedyBookingFragment(1, true), () -> m.startSpeedyBookingForTaxilineFragment(gid, "Station Line"),
                () -> m.startSpeedyReBookingFragment(task, true), () -> m.startReservationFragment(true));
        dialog(m, () -> ((ReservationFragment) fragment(m)).openChooseTagFragment());
        open(m, () -> m.startReservationBookingForTaxilineFragment(gid, "Station Line"), () -> m.startReservationReBookingFragment(task, true),
                () -> m.startReservationAirportFragment(true), () -> m.startReReservationAirportFragment(task, true), () -> m.startBookingFragment(did),
                () -> m.startReBookingFragment(did, task), m::startFavoriteInstantBookingFragment, m::startFavoriteReservationBookingFragment,
                () -> m.startBookingLocationPickerAreaFragment(LAT, LNG, "Taipei Main Station", 0),
                () -> m.startBookingLocationPickerAreaFragmentPickFav(LAT, LNG, true),
                () -> m.starBookingAddressEditFragment(0, "Taipei Main Station", "", LAT, LNG, 18, false),
                () -> m.startAutocompleteConfirmFragment(0, "Taipei Main Station", "Zhongzheng", LAT, LNG, 18, false, true),
                () -> m.startFavLocationListFragment(0), m::startFavLocationListFragmentEdit, () -> m.startAddFavLocation(addresses),
                () -> m.startEditFavLocation(addresses, 0), () -> m.startHistoryListFragment(1), m::startHistoryListFragmentPickFav,
                () -> m.startFareEstimateFragment(estimate), () -> m.startBookingRecord(true), () -> m.startPassengerTaskInfoFragment(task, true));
        // Cancelling from the task info screen must raise a dialog rather than navigate.
        dialog(m, () -> ((PassengerTaskInfoFragment) fragment(m)).cancel());
        // The waiting task has no applicant. pick has one, so speedyChooseDriver gets its offer.
        open(m, () -> m.startPassengerTaskOnGoingFragment(task, true), () -> m.startSpeedyUserPickFragment(waiting, true),
                () -> m.startSpeedyUserPickFragment(pick, true),
                () -> m.speedyChooseDriver(offer, pick), () -> m.startDriverTracerFragment(LAT, LNG, did),
                () -> m.startDriverTracerFragment(here, LAT, LNG, did), () -> m.startTaskNoteFragment(task), () -> m.startMessageChatFragment(task),
                () -> m.startCommentFragment(tid, driver), () -> m.startCompleteCommentFragment(tid, driver, 0), () -> m.startReportDriverFragment(did, tid),
                () -> m.startBlockDriverFragment(did, tid, true), () -> m.startPaymentFragment(task), () -> m.startPaymentGooglePayFragment(task),
                () -> m.startDirectPaymentFragment(driver), () -> m.startDirectGooglePaymentFragment(driver), m::startPaymentHistoryListFragment,
                () -> m.startTaskPaymentHistoryListFragment(tid), m::startCreditCardSettingFragment, () -> {
                    // This start first shows an AlertDialog. Pressing its positive button is what
                    // opens the web fragment that open() then checks.
                    m.startPassengerCreditCardAuthorizationWebFragment();
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }, () -> m.startPassengerCreditCard3DWebFragment("http://api.example/3d", true), () -> m.startFavFragment(true),
                () -> m.startPassengerStatusFragment(true), () -> m.startPassengerCommentFragment(true), m::startNetPromoterScoreFragment,
                () -> m.startInviteRatingShareFragment("promoter"), () -> m.startAboutFragment(true), m::startProfileFragment,
                () -> m.startPassengerGuidePagerFragment(true), () -> m.startLoginFragment(null, MainActivity.ID_ACTION_BOOKING),
                () -> m.startDirectPayLoginFragment(driver, MainActivity.ID_ACTION_DIRECT_PAY), () -> m.startAgreementFragment(newcomer, "2002"),
                () -> m.startRegisterFragment(newcomer, "2002"), m::startPassengerInputReferralFragment);
        // Phone validation is its own activity, and it must open on the verify-phone fragment.
        PhoneValidateActivity p = launch(PhoneValidateActivity.class, new Intent(app, PhoneValidateActivity.class));
        shown(p, PassengerVerifyPhoneFragment.class);
        open(p, () -> p.startPassengerVerifySMSFragment("0912001001"), () -> p.startAOTPAgreementFragment("0912001001"),
                p::startPassengerPhoneValidatedFragment, p::startAOTPProgressFragment);
        report();
    }

    @Test
    public void driverScreensOpen() throws Exception {
        world();
        // With no guide flag stored, the driver activity opens on the guide.
        shown(launch(DriverActivity.class, new Intent(app, DriverActivity.class)), DriverGuideFragment.class);
        // commit() writes the flag synchronously, so the next launch skips the guide and lands on
        // the login screen.
        app.getSharedPreferences("driver_guide", 0).edit().putBoolean("isViewed", true).commit();
        shown(launch(DriverActivity.class, new Intent(app, DriverActivity.class)), DriverLoginFragment.class);
        TaxiApp t = (TaxiApp) app;
        // With a driver and a token set from the server's own profile, the third launch opens the
        // dashboard.
        t.setDriver(new Driver(call("GET", "/api/v5/driver", null, driverToken)));
        t.setDriverToken(driverToken);
        DriverActivity d = launch(DriverActivity.class, new Intent(app, DriverActivity.class));
        JSONObject[] pending = new JSONObject[3];
        String[] channels = {"atm", "barcode", "cvs"};
        // One pending donation per channel. Index 0 (atm), 1 (barcode) and 2 (cvs) feed the ATM,
        // barcode and store-code screens in that order.
        for (int i = 0; i < 3; i++) pending[i] = call("POST", "/api/v4/driver/" + did + "/donate/" + channels[i], json("{'amount':300}"), driverToken);
        JSONObject passenger = task.getJSONObject("user"), template = json("{'id':'mt1','message':'On my way'}");
        JSONObject comment = json("{'id':'c1','rank':5,'comment':'Nice','time':0}").put("task", tid).put("user", uid).put("driver", did);
        JSONObject subscription = json("{'amount':300,'method':'credit_card'}").put("create_at", System.currentTimeMillis());
        // This bundle of amount and method drives both the donate check screen and the card
        // authorization screen.
        Bundle donation = new Bundle();
        donation.putInt("amount", 300);
        donation.putString("method", DriverDonateSingleFragment.DONATE_METHOD_LINE_PAY);
        shown(d, DriverDashboardFragment.class);
        open(d, () -> d.startDriverTaskOpenListFragmentForNotification(tid, false), d::startDriverTaskOpenListFragment,
                d::startDriverTaskAcceptListFragment, d::startDriverTaskOngoingListFragment, d::startDriverTaskHistoryListFragment,
                () -> d.startCallInfoFragment(task, true));
        // Rejecting from the call info screen must raise a dialog. The call info screen is then
        // reopened, so cancel acts on a fresh DriverTaskInfoFragment and must lead to a new
        // screen.
        dialog(d, () -> ((DriverTaskInfoFragment) fragment(d)).reject());
        open(d, () -> d.startCallInfoFragment(task, true), () -> ((DriverTaskInfoFragment) fragment(d)).cancel(),
                () -> d.startOpenReservationInfoFragment(task, true), () -> d.startReservationInfoFragment(task, true),
                () -> d.startNewTaskNotificationFragment(task, true, false), () -> d.startDriverTaskNoteFragment(task),
                () -> d.startDriverMessageChatFragment(task), () -> d.startDriverMessageTemplateListFragment(fragment(d), true),
                () -> d.startDriverMessageTemplateListFragment(null, false), () -> d.startDriverMessageTemplateEditFragment(fragment(d)),
                () -> d.startDriverMessageTemplateListFragment(null, false), () -> d.startDriverMessageTemplateEditFragment(fragment(d), template),
                d::startDriverMessageTemplateUnavailableFragment, () -> d.startCommentPassengerFragment(tid, passenger),
                () -> d.startCommentPassengerFragment(tid, passenger, comment), () -> d.startCommentReplyPassengerFragment(tid, comment),
                () -> d.startCommentPassengerListFragment(passenger, true), () -> d.startReportPassengerFragment(uid, tid),
                () -> d.startReportTaskFragment(uid, tid), () -> d.startBlockPassengerFragment(uid, tid, true),
                () -> d.startDriverTaskPaymentHistoryListFragment(tid), d::startDriverStorePaymentHistoryListFragment,
                () -> d.startMyLocationFragment(LAT, LNG), d::startSettingFragment, d::startSystemStatusFragment, d::startServiceCenterFragment,
                d::startDriverSystemMessageListFragment, d::startDriverStatusPagerFragment);
        // The status pager opens on statistics by default. Index 1 must show TaxiCoinInfoFragment.
        shown(d, DriverStatusStatisticsFragment.class);
        open(d, () -> d.startDriverStatusPagerFragment(1));
        shown(d, TaxiCoinInfoFragment.class);
        open(d, d::startDriverStatusPlanFragment, () -> d.startDriverPriorityExposureIntroFragment(true), () -> d.startDriverEstimateInfoIntro(false),
                () -> d.startDriverAdFreeIntroFragmentFragment(true), () -> d.startDriverBlockUserIntroFragmentFragment(false),
                d::startDriverSettingRingtoneFragment, () -> d.startDriverRingtoneUnavailableFragment(300), d::startFavManagerListFragment,
                () -> d.startDriverFavTaskHistoryListFragment(passenger), () -> d.startDriverFavManagerUnavailableFragment(300),
                () -> d.startDriverFavFragment(new JSONObject()), () -> ((DriverFavCommentFragment) fragment(d)).startDriverChooseCommentListFragment(),
                () -> d.startDriverFavCommentUnavailableFragment(500), () -> d.startDriverHeroImageUnavailableFragment(1000), d::startQRCodeFragment,
                d::startDonateMenuFragment, d::startDriverDonateSingleFragment, () -> d.startDriverDonateSubscribeFragment(0),
                () -> d.startDonateCheckFragment(donation), () -> d.startDonateATMFragment(pending[0]), () -> d.startDonateBarcodeFragment(pending[1]),
                () -> d.startDonateStoreCodeFragment(pending[2]), () -> d.startDriverDonateSubscriptionInfoFragment(subscription),
                () -> d.startLinePayStatusFragment("lp1", true, false), d::startDonatePendingListFragment, d::startDonateHistoryListFragment,
                d::startCreditCardSettingFragment, () -> d.startCreditCardAuthorizationFragment(donation),
                () -> d.startDriverStoreUnavailableFragment(600, true), () -> d.startDriverStoreUnavailableFragment(false),
                () -> d.startDriverStoreStreetHailUnavailableFragment(600, true), d::startDriverStoreStreetHailAvailableFragment,
                d::startDriverStoreAvailableFragment, d::startDriverStoreProcessFragment, d::startDriverStoreTermsFragment,
                d::startDriverStoreAgreementFragment, d::startDriverStoreRegisterProfileFragment, d::startDriverStoreRegisterIdCardFragment,
                d::startDriverStoreRegisterAddressFragment, d::startDriverStoreRegisterBankInfoFragment, d::startDriverStoreSubmittedFragment,
                d::startInviteDriverStoreFragment, d::startProfileFragment, d::startProfileEditFragment, () -> d.startDriverCommentListFragment(did),
                d::startVerifyCheckFragment, d::startDirectVerifyLicenseFragment, d::startAgreementFragment, d::startRegisterFragment,
                () -> d.startRegisterServiceListFragment(true), () -> d.startRegisterNoteFragment(true), () -> d.startVerifyLicenseFragment(true),
                d::startDriverRegisterSubmittedFragment);
        // Driver phone validation is a separate activity that must open on VerifyPhoneFragment.
        DriverPhoneValidateActivity v = launch(DriverPhoneValidateActivity.class, new Intent(app, DriverPhoneValidateActivity.class));
        shown(v, VerifyPhoneFragment.class);
        open(v, () -> v.startVerifySMSFragment("0912001002", false), () -> v.startPhoneValidatedFragment(true));
        report();
    }

    // ---- opening and reporting

    private void activity(Class<? extends Activity> type, Intent intent) {
        try {
            // Setting the class on the caller's intent keeps its extras. Throwable is caught, so
            // one crashing activity does not stop the rest.
            launch(type, intent.setClass(app, type));
            // Waiting here lets work the launch queued run now, so its errors are charged to this
            // activity.
            idle(100);
        } catch (Throwable e) {
            failures.add(type.getSimpleName() + " " + intent.getExtras() + ": " + why(e));
        }
    }

    /** Runs each start in turn; each must put a new fragment with its view in the content frame. */
    private void open(FragmentActivity host, Runnable... starts) {
        // The first start must replace whatever the host already shows.
        Fragment last = fragment(host);
        for (int i = 0; i < starts.length; i++) {
            // The label is built before the start runs, so even a thrown error names the step
            // number and the screen it left.
            String at = host.getClass().getSimpleName() + " step " + (i + 1) + " after " + name(last);
            try {
                starts[i].run();
                idle(100);
                Fragment f = fragment(host);
                // The same fragment means the start did nothing. A null view means the fragment
                // was added but never created its layout.
                if (f == null || f == last || f.getView() == null) failures.add(at + ": no new screen, shows " + name(f));
                // last follows what is actually shown, even after a failed check. It is not
                // updated when the start throws.
                last = f;
            } catch (Throwable e) {
                failures.add(at + ": " + why(e));
            }
        }
    }

    /** Each type must be shown, in the content frame or inside a fragment there, with its view. */
    private void shown(FragmentActivity host, Class<?>... types) {
        idle(100);
        for (Class<?> type : types) {
            // find also searches child fragment managers, so pages inside a pager or container
            // count.
            Fragment f = find(host.getSupportFragmentManager(), type);
            if (f == null || f.getView() == null) failures.add(type.getSimpleName() + " not shown in " + host.getClass().getSimpleName() + ": " + name(fragment(host)));
        }
    }

    /** Each start must show a dialog fragment; it is closed again. */
    private void dialog(FragmentActivity host, Runnable... starts) {
        for (Runnable start : starts) {
            try {
                start.run();
                idle(100);
                Fragment f = null;
                // The last DialogFragment in the manager's list is taken as the one this start
                // added.
                for (Fragment x : host.getSupportFragmentManager().getFragments()) if (x instanceof DialogFragment) f = x;
                Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (d == null || !d.isShowing()) failures.add("no dialog over " + name(fragment(host)) + ": " + f);
                else ((DialogFragment) f).dismiss();
                idle(20);
            } catch (Throwable e) {
                failures.add("dialog over " + name(fragment(host)) + ": " + why(e));
            }
        }
    }

    private static Fragment find(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            // Depth-first: a fragment that is not of the type has its children searched, and the
            // first match wins.
            Fragment c = type.isInstance(f) ? f : find(f.getChildFragmentManager(), type);
            if (c != null) return c;
        }
        return null;
    }

    private static String name(Fragment f) {
        return f == null ? "nothing" : f.getClass().getSimpleName();
    }

    /**
     * Follows the cause chain to the root. It also stops on an exception that names itself as its
     * own cause.
     */
    private static String why(Throwable e) {
        while (e.getCause() != null && e.getCause() != e) e = e.getCause();
        StringBuilder s = new StringBuilder(e.toString());
        // Adds the first stack frame from the app's package, so the message points at app code
        // rather than framework code. Without such a frame, only the exception text is used.
        for (StackTraceElement at : e.getStackTrace()) {
            if (at.getClassName().startsWith("org.welnedor.android")) return s.append(" at ").append(at).toString();
        }
        return s.toString();
    }

    /**
     * EventBus posts this event when a subscriber throws, so a failure hidden inside an event
     * handler still lands in `failures`.
     */
    public void onEvent(SubscriberExceptionEvent e) {
        failures.add(e.causingEvent.getClass().getSimpleName() + " to " + e.causingSubscriber.getClass().getSimpleName() + ": " + why(e.throwable));
    }

    /**
     * The default EventBus and the AQuery handler are global. Without this cleanup, later tests
     * would keep reporting into this instance's list.
     */
    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
        AQUtility.setExceptionHandler(null);
    }

    private void report() {
        // The message gives the count and every collected failure, one per line.
        assertTrue(failures.size() + " screens failed:\n" + String.join("\n", failures), failures.isEmpty());
    }

    // ---- the device and the server's data: a passenger, a driver in a taxi line, a task the driver accepted, an offer

    private void world() throws Exception {
        EventBus.getDefault().register(this);
        // AQuery errors that would otherwise be handled quietly are recorded as failures.
        AQUtility.setExceptionHandler((thread, e) -> failures.add("AQuery handler: " + why(e)));
        // Every media source the shadow player is given reports a 1000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A sticky battery broadcast, plugged into AC at 80 of 100, answers any battery-state read
        // by the screens.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        userToken = account("user", "1001", "Amy");
        driverToken = account("driver", "1002", "Bob");
        // Ids are the "fb_" provider prefix plus the raw id used at login, for example "1001"
        // gives "fb_1001".
        uid = "fb_1001";
        did = "fb_1002";
        gid = "g1";
        call("PUT", "/api/v4/driver/" + did, json("{'plate':'ABC-123','model':'Prius','phone':'0912001002'}"), driverToken);
        // The datagram places the driver near the pick-up point, so nearby and tracer screens have
        // a position to show.
        BackendServer.locationDatagram(q("{'id':'" + did + "','loc':{'lat':25.048,'lng':121.518,'time':" + System.currentTimeMillis() + "}}"));
        BackendServer.addFeatureGroup(gid, "Station Line", LAT, LNG, did);
        // The server answers with an array, which call() wraps under "list". The new group is the
        // first entry.
        group = call("GET", "/api/v4/feature_group?lat=" + LAT + "&lng=" + LNG, null, userToken).getJSONArray("list").getJSONObject(0);
        // The shared pick-up and timezone text is spliced into both the normal task and the speedy
        // tasks.
        String trip = "'pick_up':{'text':'Taipei Main Station','loc':{'lat':25.0478,'lng':121.517}},'timezone':'Asia/Taipei'";
        // The task is created and accepted without a token, and the status change is made as the
        // driver. task is then read back as the passenger sees it.
        tid = call("POST", "/task", json("{" + trip + ",'to':{'text':'Taipei 101','loc':{'lat':25.033,'lng':121.5654}},'note':'two bags'}")
                .put("driver", did).put("user", uid).put("create_at", System.currentTimeMillis()), null).getString("id");
        call("POST", "/task/" + tid + "/status", json("{'role':'driver','status':'accept'}"), null);
        task = call("GET", "/api/v4/task/" + tid, null, userToken);
        JSONObject[] booked = new JSONObject[2];
        // Two USER_PICK speedy tasks are created. Only the first gets the driver's application,
        // giving pick and offer, and the second stays waiting.
        for (int i = 0; i < 2; i++) booked[i] = call("POST", "/speedy_task", json("{'type':'USER_PICK','range':10," + trip + "}").put("user", uid)
                .put("create_at", System.currentTimeMillis()), null).getJSONObject("task");
        String pid = booked[0].getString("id");
        waiting = booked[1];
        call("POST", "/api/v4/task/" + pid + "/acceptance/driver/" + did + "/apply", json("{'estimate_time':5,'quoted_price':220}"), driverToken);
        pick = call("GET", "/api/v4/task/" + pid, null, userToken);
        offer = call("GET", "/api/v4/task/" + pid + "/acceptance", null, userToken).getJSONArray("list").getJSONObject(0);
        driver = call("GET", "/api/v4/driver/" + did, null, userToken);
        user = call("GET", "/api/v5/user", null, userToken);
    }

    /**
     * Logs in, then signs up with the returned token. The phone is built from the raw id minus its
     * first character, so "1001" gives "0912001001", the number used by the SMS screens.
     */
    private String account(String role, String raw, String name) throws Exception {
        String token = call("POST", "/api/v5/" + role + "/login", json("{'provider':'fb','token':'t'}").put("id", raw), null).getString("token");
        call("POST", "/api/v5/" + role + "/signup", json("{'phone':'0912001" + raw.substring(1) + "'}").put("name", name), token);
        return token;
    }

    private void signInPassenger() {
        TaxiApp t = (TaxiApp) app;
        t.setUser(new User(user));
        t.setUserToken(userToken);
        t.setPassengerPhoneValidated(true);
    }

    private static String q(String s) {
        // Only single quotes are swapped, so literal text passed here cannot contain an
        // apostrophe.
        return s.replace('\'', '"');
    }

    private static JSONObject json(String s) {
        try {
            return new JSONObject(q(s));
        } catch (Exception e) {
            // A malformed literal fails the test with the source text attached.
            throw new AssertionError(s, e);
        }
    }

    /** One request to the replacement server; an array answer comes back under "list". */
    private static JSONObject call(String method, String path, JSONObject body, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.httpPort() + path).openConnection();
            c.setRequestMethod(method);
            // Every request carries the app's API key header. The bearer token is added only when
            // one is given, which is how the task calls above go without one.
            c.setRequestProperty("x-findtaxi-api-key", ApiHeader.FINDTAXI_API_KEY);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes(UTF_8));
            }
            String s = new String(c.getInputStream().readAllBytes(), UTF_8).trim();
            // A body that starts with "[" is an array. It is wrapped under "list" so callers
            // always receive a JSONObject.
            return s.startsWith("[") ? new JSONObject().put("list", new JSONArray(s)) : new JSONObject(s);
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }
}
