/*
 * Robolectric tests drive the app's launch screen, ChooseRole, through its buttons, update
 * prompts, permission requests, first-run guide, change log, launcher shortcut and notifications.
 * Each test sets up the stub backend, the stub Play Store or the shadowed system, then starts the
 * app and acts on it. It follows the activity that was started and checks that activity's "page"
 * extra and the fragment it shows. guideSeen runs before every test: it fetches the store stub and
 * marks the passenger guide as shown, so the guide does not open first except in the test that
 * clears that flag.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.welnedor.android.taxi.fragment.*;
import org.welnedor.stub.host.ShadowAppUpdateManagerFactory;
import org.welnedor.stub.server.BackendServer;
import org.xmlpull.v1.XmlPullParser;

public class HomeTest extends DeviceTest {
    /**
     * Stub Play Store bound to this app; tests set the update it offers, then read or answer the
     * update screen it shows.
     */
    private ShadowAppUpdateManagerFactory.PlayStore store;

    @Before
    public void guideSeen() {
        // commit writes the flag synchronously, so the very next startApp already reads it;
        // otherwise PassengerGuideActivity would be started in place of the page under test.
        app.getSharedPreferences("guide", 0).edit().putBoolean("isPassengerGuideShown", true).commit();
        store = ShadowAppUpdateManagerFactory.store(app);
    }

    @Test
    public void passengerButtonOpensNearbyDrivers() {
        ChooseRole home = startApp();
        click(home, R.id.passenger);
        MainActivity main = follow(home);
        assertEquals("nearby_driver", main.getIntent().getStringExtra("page"));
        assertTrue(fragment(main) instanceof NearbyDriverMapFragment);
        newIntent(main, new Intent(app, MainActivity.class).putExtra("page", "search")); // a later intent reaches the open screen (singleTop)
        assertTrue(fragment(main) instanceof SearchFragment);
    }

    @Test
    public void guestButtonsOpenTheirPagesOrTheSignIn() {
        ChooseRole home = startApp();
        assertFalse(home.findViewById(R.id.text_about_me).isShown());
        // Each row is {button id, expected "page" extra, expected fragment class}. When signed
        // out, the booking buttons all land on PassengerLoginFragment, but the page extra still
        // names the requested page: speedy keeps "speedy".
        Object[][] pages = {{R.id.taxiline, "nearby_taxiline", TaxiLineFragment.class}, {R.id.search, "search", SearchFragment.class},
                {R.id.setting, "setting", AboutFragment.class}, {R.id.holder_login, "login", PassengerLoginFragment.class},
                {R.id.btn_passenger_login, "login", PassengerLoginFragment.class}, {R.id.speedy, "speedy", PassengerLoginFragment.class},
                {R.id.reservation, "reservation", PassengerLoginFragment.class},
                {R.id.reservation_airport, "reservation_airport", PassengerLoginFragment.class},
                {R.id.favorite, "favoite", PassengerLoginFragment.class}, {R.id.booking_record, "booking_record", PassengerLoginFragment.class}};
        assertPages(home, pages);
    }

    @Test
    public void signedInButtonsOpenTheirPages() {
        // The same kind of table as the guest test, but here a verified phone lets the booking
        // buttons reach their own fragments, and the about-me holder opens the status page.
        ChooseRole home = signInVerifiedPassenger("1001", "Amy Lin", "0912345678");
        assertTrue(home.findViewById(R.id.text_about_me).isShown());
        assertPages(home, new Object[][]{{R.id.speedy, "speedy", SpeedyBookingFragment.class},
                {R.id.reservation, "reservation", ReservationFragment.class},
                {R.id.reservation_airport, "reservation_airport", ReservationAirportFragment.class},
                {R.id.favorite, "favoite", FavFragment.class}, {R.id.booking_record, "booking_record", PassengerTaskListFragment.class},
                {R.id.holder_about_me, "status", PassengerStatusFragment.class}});
    }

    /**
     * Each row clicks the same home screen again and follows the MainActivity that was started.
     * The page name is part of the fragment assertion's message, so a failure names the row.
     */
    private void assertPages(ChooseRole home, Object[][] pages) {
        for (Object[] p : pages) {
            click(home, (Integer) p[0]);
            MainActivity main = follow(home);
            assertEquals(p[1], main.getIntent().getStringExtra("page"));
            assertEquals(p[1] + " page", p[2], fragment(main).getClass());
        }
    }

    @Test
    public void unverifiedPhoneIsCheckedBeforeBooking() {
        // Unlike signInVerifiedPassenger, no phone is given here. Speedy first shows the
        // invalid-phone dialog; accepting it still opens the speedy page, which then starts
        // PhoneValidateActivity.
        ChooseRole home = signInPassenger("1002", "Ben Wu");
        click(home, R.id.speedy);
        assertEquals(app.getString(R.string.dialog_invalidate_phone_message), dialogText(android.R.id.message));
        clickDialog(Dialog.BUTTON_POSITIVE);
        MainActivity main = follow(home);
        assertEquals("speedy", main.getIntent().getStringExtra("page"));
        assertTrue(follow(main) instanceof PhoneValidateActivity);
    }

    @Test
    public void forcedUpdateMustBeTaken() {
        // With 2140 in the first gate slot and the store offering 2140, the store's immediate flow
        // appears, and declining it must finish ChooseRole.
        BackendServer.setAppVersionGate(2140, 0);
        store.setUpdateAvailable(2140);
        ChooseRole home = startApp();
        waitUntil("the store's update screen", store::isImmediateFlowVisible);
        store.decline();
        assertTrue(home.isFinishing());
    }

    @Test
    public void flexibleUpdateInstallsAfterDownload() {
        // With 2140 in the second slot instead, the store shows its confirmation dialog. After
        // accept and a completed download, the app shows its update message with a restart
        // control, and tapping restart brings up the store's install splash.
        BackendServer.setAppVersionGate(0, 2140);
        store.setUpdateAvailable(2140);
        ChooseRole home = startApp();
        waitUntil("the store's update offer", store::isConfirmationDialogVisible);
        store.accept();
        store.downloadStarts();
        store.downloadCompletes();
        waitUntil("restart offer", () -> find(home.getWindow().getDecorView(), app.getString(R.string.update_app_msg)) != null);
        assertTrue(find(home.getWindow().getDecorView(), app.getString(R.string.restart_app)).performClick());
        assertTrue(store.isInstallSplashScreenVisible());
    }

    @Test
    public void flexibleUpdateIsOfferedOncePerDay() {
        // The decline is remembered: a second launch right after, with the same gate and offer,
        // idles 500 ms and must not show the offer again.
        BackendServer.setAppVersionGate(0, 2140);
        store.setUpdateAvailable(2140);
        startApp();
        waitUntil("the store's update offer", store::isConfirmationDialogVisible);
        store.decline();
        startApp();
        idle(500);
        assertFalse(store.isConfirmationDialogVisible());
    }

    /** The shown text view whose text contains `text`. */
    private static TextView find(View v, String text) {
        // Depth-first and pre-order: a matching shown TextView is returned before its children are
        // searched, so the first match in layout order wins. Matching is by substring, so
        // "Restart" would also match "Restart now"; null means nothing matched.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return (TextView) v;
        // The condition checks for ViewGroup on every pass, so a leaf view skips the loop and
        // returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void ongoingTasksShowOnHomeAndWarnBeforeBooking() throws Exception {
        signInVerifiedPassenger("1001", "Amy Lin", "0912345678");
        String uid = taxi.getUserId_2();
        // One booking makes the home badge read "1"; after nine more (ten in all) it reads "9+",
        // so the label caps counts above nine.
        book(uid, null, 5);
        ChooseRole home = startApp();
        TextView badge = home.findViewById(R.id.ongoing_count);
        waitUntil("badge", badge::isShown);
        assertEquals("1", badge.getText().toString());
        click(home, R.id.speedy);
        assertEquals(app.getString(R.string.booking_has_ongoing_task_hint), dialogText(android.R.id.message));
        // While the warning is open nothing has been started; only confirming it goes on to speedy
        // booking.
        assertNull(shadowOf(home).getNextStartedActivity());
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(fragment(follow(home)) instanceof SpeedyBookingFragment);
        for (int i = 0; i < 9; i++) book(uid, null, 5);
        TextView many = startApp().findViewById(R.id.ongoing_count);
        waitUntil("badge", many::isShown);
        assertEquals("9+", many.getText().toString());
    }

    @Test
    public void favouriteDriversAreCachedOnHome() throws Exception {
        String uid = passengerHere("1001", "Amy Lin");
        String did = account("driver", "2001", "Ben Chen").getString("id");
        // The favourite exists on the server before launch; home must fetch it and store the
        // driver id as a true flag in the favDriverList preferences.
        call("POST", V4 + "/user/" + uid + "/favorites", taxi.getUserToken(), new JSONObject().put("driver", did));
        startApp();
        waitUntil("favourites cached", () -> app.getSharedPreferences("favDriverList", 0).getBoolean(did, false));
    }

    @Test
    public void notificationPermissionIsAskedForAndLeadsToSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // explainNext[i] is what shouldShowRequestPermissionRationale returns after the i-th
        // refusal: true after the first, false after the second and third. Only on the third
        // launch (i == 2) does the dialog shown after the refusal carry text_msg, and its OK then
        // opens the app's details settings.
        boolean[] explainNext = {true, false, false}; // refused; refused for good; then Android refuses at once
        ChooseRole home = null;
        for (int i = 0; i < 3; i++) {
            askNotifications(home = startApp(), explainNext[i]);
            assertEquals(i == 2, ShadowDialog.getLatestDialog().findViewById(R.id.text_msg) != null);
        }
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    /** The home screen's sheet: OK asks Android, and the person refuses. */
    private void askNotifications(ChooseRole home, boolean explainNext) {
        // Expects the latest dialog to be the home screen's bottom sheet. Its OK must request
        // POST_NOTIFICATIONS; the refusal is then fed back by hand with the given rationale flag,
        // and idling 50 ms lets the screen react.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertTrue(sheet.findViewById(R.id.btn_ok).performClick());
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], explainNext);
        home.onRequestPermissionsResult(ChooseRole.PERMISSION_REQUEST_NOTIFICATION, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle(50);
    }

    @Test
    public void locationPermissionGateReturnsHomeWhenGranted() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With both location permissions denied, the launch finishes home at once and starts
        // PermissionActivity, which must request both permissions in this order.
        shadowOf(app).denyPermissions(location);
        ChooseRole home = startApp();
        assertTrue(home.isFinishing());
        PermissionActivity gate = follow(home);
        assertArrayEquals(location, shadowOf(gate).getLastRequestedPermission().requestedPermissions);
        // -1 is PERMISSION_DENIED, so the gate swaps in PermissionRequestFragment. Once rationale
        // is true, request again starts the system permission request.
        gate.onRequestPermissionsResult(PermissionActivity.REQUEST_LOCATION, location, new int[]{-1, -1});
        assertTrue(fragment(gate) instanceof PermissionRequestFragment);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        click(gate, R.id.text_request_again);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gate).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(location);
        // A grant (0 is PERMISSION_GRANTED) finishes the gate, and the activity it starts stays
        // open.
        gate.onRequestPermissionsResult(PermissionActivity.REQUEST_LOCATION, location, new int[]{0, 0});
        assertTrue(gate.isFinishing());
        assertFalse(follow(gate).isFinishing());
    }

    @Test
    public void firstRunShowsThePassengerGuideOnce() {
        // Clearing the guide preferences undoes guideSeen, so this launch starts
        // PassengerGuideActivity.
        app.getSharedPreferences("guide", 0).edit().clear().commit();
        PassengerGuideActivity guide = follow(startApp());
        assertTrue(fragment(guide) instanceof PassengerGuidePagerFragment);
        assertFalse(guide.findViewById(R.id.btn_start).isShown());
        ((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(2);
        // The start button stays hidden until the pager reaches index 2, and idling lets the page
        // change settle before the click. After it, a fresh launch starts nothing, so the guide
        // shows only once.
        idle(50);
        click(guide, R.id.btn_start);
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(startApp()).getNextStartedActivity());
    }

    @Test
    public void changeLogShowsOnceAfterAnUpgrade() {
        // At version code 2138 no change log appears. Raising it to 2139 shows one that mentions
        // the saved credit card but not the child seat. After OK, a third launch adds no dialog,
        // leaving one shown in total.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2138;
        startApp();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2139;
        startApp();
        View log = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(log, "saved credit card") != null && find(log, "child seat") == null);
        clickDialog(Dialog.BUTTON_POSITIVE);
        startApp();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void launcherShortcutOpensQuickBooking() throws Exception {
        // Every android:name and android:value pair of the <extra> tags in the shortcuts XML is
        // copied into a ChooseRole intent. The launch thus carries the launcher shortcut's own
        // extras and must lead to the speedy page.
        Intent shortcut = new Intent(app, ChooseRole.class);
        XmlResourceParser x = app.getResources().getXml(R.xml.shortcuts);
        for (int e = x.getEventType(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
            if (e == XmlPullParser.START_TAG && x.getName().equals("extra")) {
                shortcut.putExtra(x.getAttributeValue(ANDROID, "name"), x.getAttributeValue(ANDROID, "value"));
            }
        }
        MainActivity main = follow(launch(ChooseRole.class, shortcut));
        assertEquals("speedy", main.getIntent().getStringExtra("page"));
    }

    /**
     * Namespace URI of android: attributes in XML resources; getAttributeValue needs it to find
     * android:name and android:value.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void driverMessageNotificationOpensTheTaskChat() throws Exception {
        String uid = passengerHere("1001", "Amy Lin");
        JSONObject driver = account("driver", "2001", "Ben Chen");
        // After accept, the driver posts a message with the driver's own token, and deliver pushes
        // it to the passenger. The notification whose text is that message must open the booking
        // record and then the task's chat.
        String did = driver.getString("id"), tid = book(uid, did, 30);
        status(tid, "driver", "accept");
        call("POST", V4 + "/driver/" + did + "/task/" + tid + "/message", driver.getString("token"), new JSONObject().put("message", "At gate 2"));
        deliver(uid);
        Notification n = notifications().stream().filter(x -> text(x).equals("At gate 2")).findFirst().get();
        MainActivity main = follow(open(n.contentIntent));
        assertEquals("booking_record", main.getIntent().getStringExtra("page"));
        waitUntil("the task's chat", () -> fragment(main) instanceof MessageChatFragment);
    }

    @Test
    public void scoreInviteAfterARideOpensTheScorePageOnce() throws Exception {
        String uid = passengerHere("1001", "Amy Lin");
        String did = account("driver", "2001", "Ben Chen").getString("id"), tid = book(uid, did, 30);
        for (String s : new String[]{"accept", "arrived", "complete"}) status(tid, "driver", s);
        deliver(uid);
        while (nextStarted() != null) ; // the ride's own screens
        // The started activities were drained first, so the final nextStarted sees only what the
        // second open starts. Firing the next scheduled alarm posts the score invite; its content
        // intent opens the score page the first time, and opening it again starts nothing.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle(100);
        Notification invite = notifications().stream().filter(n -> title(n).equals(app.getString(R.string.invite_score_title))).findFirst().get();
        MainActivity main = follow(open(invite.contentIntent));
        assertTrue(fragment(main) instanceof NetPromoterScoreFragment);
        open(invite.contentIntent);
        assertNull(nextStarted());
    }
}
