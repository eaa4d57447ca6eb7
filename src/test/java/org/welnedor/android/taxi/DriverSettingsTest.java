/*
 * Drives the driver app's activity end to end against the stub backend. Each test signs a driver
 * in through open(), then taps views, fills fields and answers dialogs through small helpers that
 * wrap the shared activity, waiting for the expected fragment before each next step. http() acts
 * as a second client, such as a passenger or a task source, calling the same backend over HTTP.
 * BackendServer is used to read stored records, settle donations, accept or decline payments and
 * shift the server clock. Multi-step flows such as donating, adding a card and opening the store
 * are shared helpers, so tests chain them.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.*;
import org.welnedor.stub.server.BackendServer;

/**
 * Tests share the activity in da and the driver id in did, both set by open(); every helper that
 * touches views or server records assumes open() has already run.
 */
public class DriverSettingsTest extends AppTest {
    private DriverActivity da;
    private String did;

    /**
     * Runs before each test: a sticky battery-changed intent with EXTRA_PLUGGED 0 makes the device
     * read as unplugged, so the device-check test finds the power row still clickable.
     */
    @Before
    public void battery() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /**
     * Sends one JSON request as another client and returns the reply as an object. An array reply
     * such as [1,2] becomes {"list":[1,2]}, since JSONObject only parses objects. A status of 400
     * or more fails the test with the path and body. Checked exceptions become AssertionError; the
     * assertion's own AssertionError is an Error, so it passes through the catch unchanged.
     */
    private JSONObject http(String token, String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.example" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("x-findtaxi-api-key", "YOUR_FINDTAXI_API_KEY");
            c.setRequestProperty("Content-Type", "application/json");
            // Calls made without a token, like login or the task endpoints, send no Authorization
            // header.
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            // The body is written and its stream closed before getResponseCode sends the request
            // and reads the status.
            if (body != null) write(c, body);
            int code = c.getResponseCode();
            // Error replies carry their body on the error stream, so the stream is picked by
            // status; reading the input stream on a 4xx would throw instead of giving the message.
            String s = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8).trim();
            assertTrue(path + ": " + s, code < 400);
            return new JSONObject(s.startsWith("[") ? "{\"list\":" + s + "}" : s);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setDoOutput must be set before getOutputStream, which otherwise throws; try-with-resources
     * closes the stream so the body is complete.
     */
    private static void write(HttpURLConnection c, String body) throws java.io.IOException {
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
    }

    /** Another phone: a passenger signs in and registers; returns the passenger's token. */
    private String passenger(String raw, String name) {
        // The token from login is reused for signup, so the passenger is fully registered before
        // tests act for them.
        String t = http(null, "POST", "/api/v5/user/login", "{\"provider\":\"fb\",\"id\":\"" + raw + "\",\"token\":\"t\"}").optString("token");
        http(t, "POST", "/api/v5/user/signup", "{\"name\":\"" + name + "\"}");
        return t;
    }

    private DriverActivity open() {
        // did is built from the same number passed to signInDriver, so BackendServer.record and
        // the REST paths address this driver.
        da = signInDriver("5150", "Lin Wei");
        did = "fb_5150";
        return da;
    }

    /**
     * Polls until the current fragment has the given type, then reads it again to return it typed;
     * callers use it both to assert that navigation arrived and to get the fragment.
     */
    private <T extends Fragment> T on(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(fragment(da)));
        return type.cast(fragment(da));
    }

    private void tap(int id) { click(da, id); }

    /**
     * The 50 ms idle after each back press lets the fragment change settle before the next check.
     */
    private void back() { da.getOnBackPressedDispatcher().onBackPressed(); idle(50); }

    /**
     * Presses back until the dashboard shows; it is the common reset point between flows and
     * assumes the dashboard sits below the current page.
     */
    private void home() {
        while (!(fragment(da) instanceof DriverDashboardFragment)) back();
    }

    /**
     * Sets the checked state directly with no idle, unlike toggle, which clicks and idles; used
     * for radio buttons and the agreement box just before a tap that reads them.
     */
    private void check(int id) { ((android.widget.CompoundButton) da.findViewById(id)).setChecked(true); }

    private void toggle(int id) { da.findViewById(id).performClick(); idle(50); }

    private String text(int id) { return ((TextView) da.findViewById(id)).getText().toString(); }

    /**
     * Reads the newest dialog's app-specific message view, falling back to the platform message
     * view for standard alert dialogs.
     */
    private String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d.findViewById(R.id.text_msg);
        if (m == null) m = d.findViewById(android.R.id.message);
        return m.getText().toString();
    }

    /**
     * performClick returns true only when a click listener is attached, so the assert fails if the
     * dialog's view does nothing.
     */
    private void dialogView(int id) { assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick()); idle(50); }

    /**
     * Each call takes the next started intent off the shadow's queue, so consecutive calls return
     * successive launches.
     */
    private Intent started() { return shadowOf(da).getNextStartedActivity(); }

    /**
     * Reaching the plan fragment is not enough: its plan layout must also be visible before its
     * rows are tapped.
     */
    private void plan() {
        on(DriverStatusPlanFragment.class);
        waitUntil("plan", () -> da.findViewById(R.id.layout_plan).getVisibility() == View.VISIBLE);
    }

    /** From the dashboard: the plan page's donate button, a one-off donation by ATM. */
    private DonateATMFragment donateByAtm(int amount) {
        tap(R.id.text_vip);
        plan();
        tap(R.id.text_donate);
        on(DonateMenuFragment.class);
        tap(R.id.donate_single);
        on(DriverDonateSingleFragment.class);
        // The amount and the ATM method are set before the first pay; that pay leads to the
        // confirm page, whose own pay button makes the donation.
        type(da, R.id.edit_amount, String.valueOf(amount));
        check(R.id.radio_atm);
        tap(R.id.btn_pay);
        on(DonateConfirmFragment.class);
        tap(R.id.btn_pay);
        return on(DonateATMFragment.class);
    }

    /** A real donation: made by ATM, paid at the bank, then the plan page shows the new total. */
    private void donate(int amount) {
        donateByAtm(amount);
        // settlePendingDonations returns how many were settled; exactly one is expected, the
        // donation just made.
        assertEquals(1, BackendServer.settlePendingDonations(did));
        back();
        back();
        // The total is polled as at least the amount, so donations that already count do not break
        // the wait.
        waitUntil("sum", () -> taxi().getDonateSum() >= amount);
        home();
    }

    /**
     * Counts adapter items, not laid-out child views.
     */
    private int rows() { return ((ListView) da.findViewById(android.R.id.list)).getAdapter().getCount(); }

    private TaxiApp taxi() { return (TaxiApp) app; }

    private String store() { return BackendServer.record("store", did); }

    // ---- settings

    @Test
    public void settingsSwitchesRangesLinksAndLogOut() {
        open();
        tap(R.id.text_setting);
        on(DriverSettingFragment.class);
        // Each switch flip is checked by polling the driver's stored record, because the update
        // reaches the server asynchronously.
        toggle(R.id.switch_visible);
        waitUntil("invisible", () -> BackendServer.record("driver", did).contains("\"visible\":false"));
        toggle(R.id.switch_search);
        waitUntil("unsearchable", () -> BackendServer.record("driver", did).contains("\"searchable\":false"));
        // The range dialog's seekbar is set to progress 4; the test expects both the range row and
        // the stored notify_range to read 5.
        tap(R.id.speedy_notification_range);
        ((android.widget.SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar)).setProgress(4);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("range", () -> text(R.id.speedy_notification_range_km).equals("5"));
        assertTrue(BackendServer.record("driver", did).contains("\"notify_range\":5"));
        tap(R.id.fb_fanpage);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // While signed in, the app's instance id must be the first entry of the driver's
        // _instances; after logout that list must become empty.
        String instance = taxi().getInstanceId();
        assertTrue(BackendServer.record("driver", did).contains("\"_instances\":[\"" + instance));
        // Logout must finish the activity, clear the app's driver and mark the driver offline on
        // the server.
        tap(R.id.logout);
        waitUntil("logged out", () -> da.isFinishing());
        assertNull(taxi().getDriver());
        assertTrue(BackendServer.record("driver", did).contains("\"offline\":true"));
        waitUntil("unbound", () -> BackendServer.record("driver", did).contains("\"_instances\":[]"));
    }

    @Test
    public void ringtoneIsRefusedBelowItsDonationThenChosen() throws Exception {
        open();
        tap(R.id.text_setting);
        // Before any donation the sound row opens the unavailable page; after a 300 donation the
        // same row opens the ringtone chooser.
        tap(R.id.notification_sound);
        on(DriverRingtoneUnavailableFragment.class);
        home();
        donate(300);
        tap(R.id.text_setting);
        tap(R.id.notification_sound);
        on(DriverSettingRingtoneFragment.class);
        tap(R.id.holder_ringtone);
        // Item 1 of the source list starts the system ringtone picker; the returned URI becomes
        // the custom sound and its file name is shown.
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent pick = shadowOf(da).getNextStartedActivityForResult().intent;
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        shadowOf(da).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri.parse("file:///system/media/audio/ringtones/Bell.ogg")));
        idle(50);
        assertEquals("Bell.ogg", text(R.id.text_ringtone));
        assertEquals("file:///system/media/audio/ringtones/Bell.ogg", taxi().getCustomSound());
        // A small file in the cache is picked through item 2, the content chooser; the app stores
        // the path of its own copy while the row shows the picked file's name.
        java.io.File song = new java.io.File(app.getCacheDir(), "Song.mp3");
        java.nio.file.Files.write(song.toPath(), new byte[] {1, 2, 3});
        tap(R.id.holder_ringtone);
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        pick = shadowOf(da).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(da).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(song)));
        waitUntil("copied", () -> taxi().getCustomSound().endsWith("/FindTaxi/findtaxi_ringtone"));
        assertEquals("Song.mp3", text(R.id.text_ringtone));
    }

    @Test
    public void deviceCheckShowsPowerAndBatterySettings() {
        open();
        tap(R.id.layout_device_status);
        on(DriverSystemStatusFragment.class);
        assertTrue(da.findViewById(R.id.connect_power_supply).isClickable());
        // Both the sticky battery intent with AC power and the power-connected broadcast are sent;
        // afterwards the power row must no longer be clickable.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(50);
        assertFalse(da.findViewById(R.id.connect_power_supply).isClickable());
        // The battery-optimization row asks first; confirming starts the system request to ignore
        // battery optimizations.
        tap(R.id.ignore_battery_optimize);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());
    }

    @Test
    public void serviceCentreLinksAndReport() {
        open();
        tap(R.id.text_service_center);
        on(DriverServiceCenterFragment.class);
        tap(R.id.bulletin_board);
        assertTrue(started().getDataString().startsWith("https://line.me/"));
        tap(R.id.report);
        // The report row starts a chooser, and the SENDTO intent is the one wrapped in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SENDTO, started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        tap(R.id.system_message);
        on(DriverSystemMessageListFragment.class);
    }

    @Test
    public void statisticsCoinsReferralCodeAndCoinDonation() throws Exception {
        open();
        // The driver's referral code is read from the stored record and set by a new passenger, so
        // the statistics page must count one referred user.
        String code = new JSONObject(BackendServer.record("driver", did)).getString("referral_code");
        String p = passenger("7001", "Amy");
        http(p, "PUT", "/api/v4/user/fb_7001", "{\"referral_code\":\"" + code + "\"}");
        tap(R.id.text_my_status);
        on(DriverStatusPagerFragment.class);
        waitUntil("statistics", () -> da.findViewById(R.id.layout_statistics) != null && da.findViewById(R.id.layout_statistics).isShown());
        assertEquals("1", text(R.id.text_referral_user_count));
        ((androidx.viewpager.widget.ViewPager) da.findViewById(R.id.pager)).setCurrentItem(1);
        idle(50);
        waitUntil("coins", () -> da.findViewById(R.id.text_taxi_coin_amount) != null && text(R.id.text_taxi_coin_amount).equals("100"));
        tap(R.id.btn_referral_code);
        assertEquals(code, dialogText());
        // Giving 150 coins from a balance of 100 brings the amount error toast. Giving 60 passes,
        // the second positive click confirms it, and the balance drops to 100 − 60 = 40 while the
        // donation sum becomes 60.
        tap(R.id.btn_donate);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_input)).setText("150");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.input_donate_amount_error), ShadowToast.getTextOfLatestToast());
        tap(R.id.btn_donate);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_input)).setText("60");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("donated", () -> text(R.id.text_taxi_coin_amount).equals("40"));
        assertEquals(60, taxi().getDonateSum());
    }

    // ---- the plan and its features

    @Test
    public void planShowsLockedFeaturesAndTheirIntros() {
        open();
        tap(R.id.text_vip);
        plan();
        // With no donation the hero-image row shows its disabled form and the enabled section is
        // hidden; plan() is called again after each back so the layout is visible before the next
        // tap.
        assertEquals(View.VISIBLE, da.findViewById(R.id.text_hero_image_disable).getVisibility());
        assertEquals(View.GONE, da.findViewById(R.id.text_enable_section).getVisibility());
        tap(R.id.text_hero_image_disable);
        on(DriverHeroImageUnavailableFragment.class);
        back();
        plan();
        tap(R.id.text_ad_free_disable);
        on(DriverAdFreeIntroFragment.class);
        back();
        plan();
        tap(R.id.text_estimate_info_disable);
        on(DriverEstimateInfoIntroFragment.class);
    }

    @Test
    public void donationsUnlockFeaturesFor30DaysOnly() {
        open();
        // The offset is in milliseconds: −31 × 24 × 3,600,000 = −2,678,400,000, beyond the int
        // range, hence the long literal. The donation is settled at that shifted time, so it falls
        // outside the last 30 days once the offset returns to 0.
        BackendServer.setClockOffset(-31L * 24 * 3600_000);
        donateByAtm(300);
        assertEquals(1, BackendServer.settlePendingDonations(did));
        BackendServer.setClockOffset(0);
        back();
        back();
        plan();
        // The 30-day total reads "0" and the custom ringtone stays locked, yet the history still
        // lists the old donation.
        assertEquals(app.getString(R.string.my_donate_last_30day, "0"), text(R.id.text_my_donate_last_30day));
        assertEquals(View.VISIBLE, da.findViewById(R.id.text_ringtone_custom_disable).getVisibility());
        tap(R.id.holder_payment_disable);
        on(DriverStoreUnavailableFragment.class);
        back();
        plan();
        tap(R.id.holder_my_donate_last_30day);
        on(DonateHistoryListFragment.class);
        waitUntil("history", () -> rows() == 1);
    }

    @Test
    public void atmDonationIsPendingUntilPaidThenInHistory() {
        open();
        donateByAtm(350);
        assertFalse(text(R.id.text_atm_account).isEmpty());
        back();
        // Before settlement the donation appears in the pending list; after it, the same donation
        // is expected in the history.
        tap(R.id.donate_pending);
        on(DonatePendingListFragment.class);
        waitUntil("pending", () -> rows() == 1);
        back();
        assertEquals(1, BackendServer.settlePendingDonations(did));
        tap(R.id.donate_history);
        on(DonateHistoryListFragment.class);
        waitUntil("history", () -> rows() == 1);
    }

    /** The page in the WebView: the person fills its form and sends it; the page's script then calls the app's bridge. */
    private void sendWebForm(String form) throws Exception {
        WebView wv = da.findViewById(R.id.wv);
        // The form is POSTed url-encoded to the URL the WebView last loaded, and the HTML reply is
        // handed to fromPage with the WebView.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(wv).getLastLoadedUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        write(c, form);
        String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        fromPage(wv, html);
        idle(50);
    }

    /**
     * Fields are url-encoded to match the form's content type; the number ends in 1111, which the
     * card screen later shows.
     */
    private static final String CARD = "email=lin%40mail.example&creditcard=4000221111111111&exp=3012&cvc=123";

    /** From the dashboard: the donation menu's card screen, then its card page. */
    private void openCardPage() {
        tap(R.id.text_vip);
        plan();
        tap(R.id.text_donate);
        tap(R.id.credit_card);
        on(DriverCreditCardSettingFragment.class);
        tap(R.id.btn_setting_credit_card);
        on(DriverCreditCardAuthorizationFragment.class);
    }

    /** From the dashboard: a card added through the card page. */
    private void addCard() throws Exception {
        openCardPage();
        sendWebForm(CARD);
        // A successful authorization returns to the donation menu; a declined one stays on the
        // card setting page instead.
        on(DonateMenuFragment.class);
    }

    @Test
    public void cardIsAddedShownAndRemoved() throws Exception {
        open();
        openCardPage();
        sendWebForm(CARD);
        on(DriverCreditCardSettingFragment.class);
        // This first attempt is made before setPaymentsAccepted(true), so the dialog ends with the
        // gateway's decline message.
        assertTrue(dialogText().endsWith("Card authorization was declined by the payment gateway"));
        home();
        BackendServer.setPaymentsAccepted(true);
        addCard();
        tap(R.id.credit_card);
        // The card screen shows the number's last digits and the detected card type.
        waitUntil("card", () -> text(R.id.text_card_number).endsWith("1111"));
        assertEquals("Visa", text(R.id.text_card_type));
        // Deleting asks for confirmation; the list's empty view appears once the card is gone.
        tap(R.id.btn_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("removed", () -> da.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cardDonationDeclinedThenAccepted() throws Exception {
        open();
        BackendServer.setPaymentsAccepted(true);
        addCard();
        // The driver's store sign-up is posted directly with the driver's token before payments
        // are switched off for the declined attempts.
        http(taxi().getDriverToken(), "POST", "/api/v4/driver/" + did + "/store/signup",
                "{\"login_account\":\"linwei\",\"member_name\":\"Lin Wei\",\"bank_code\":\"812\",\"bank_account\":\"001234567890\"}");
        BackendServer.setPaymentsAccepted(false);
        tap(R.id.donate_single);
        on(DriverDonateSingleFragment.class);
        // Paying with no amount only shows the amount prompt toast.
        tap(R.id.btn_pay);
        assertEquals(app.getString(R.string.donate_edit_title), ShadowToast.getTextOfLatestToast());
        type(da, R.id.edit_amount, "200");
        check(R.id.radio_newebpay);
        tap(R.id.btn_pay);
        on(DonateConfirmFragment.class);
        tap(R.id.btn_pay);
        // The first method is declined with a dialog; back returns to the amount page, where the
        // card method is then tried.
        waitUntil("NewebPay declined", () -> dialogText().equals("The NewebPay payment was declined"));
        back();
        on(DriverDonateSingleFragment.class);
        check(R.id.radio_credit_card);
        tap(R.id.btn_pay);
        on(DonateConfirmFragment.class);
        tap(R.id.btn_pay);
        waitUntil("declined", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("declined"));
        // A declined card payment leaves the donation sum at 0.
        assertEquals(0, taxi().getDonateSum());
        BackendServer.setPaymentsAccepted(true);
        // Once payments are accepted, pressing pay again on the same confirm page completes the
        // donation, which shows in history and raises the sum to 200.
        tap(R.id.btn_pay);
        on(DonateHistoryListFragment.class);
        waitUntil("history", () -> rows() == 1);
        waitUntil("sum", () -> taxi().getDonateSum() == 200);
    }

    @Test
    public void storeCodeBarcodeAndLinePay() {
        open();
        tap(R.id.text_vip);
        plan();
        tap(R.id.text_donate);
        // Both convenience-store methods run the same flow; either may end on the store-code or
        // the barcode page, where the amount must begin with the 100 entered followed by "+".
        for (int method : new int[]{R.id.radio_convenience_store_code, R.id.radio_convenience_store}) {
            tap(R.id.donate_single);
            on(DriverDonateSingleFragment.class);
            type(da, R.id.edit_amount, "100");
            check(method);
            tap(R.id.btn_pay);
            on(DonateConfirmFragment.class);
            tap(R.id.btn_pay);
            waitUntil("code", () -> fragment(da) instanceof DonateStoreCodeFragment || fragment(da) instanceof DonateBarcodeFragment);
            assertTrue(text(R.id.text_amount).startsWith("100+"));
            back();
        }
        // The third method skips the fragment waits; the started intent's data holds the payment
        // path, and the status page shows its error layout once the payment fails.
        tap(R.id.donate_single);
        type(da, R.id.edit_amount, "100");
        check(R.id.radio_line_pay);
        tap(R.id.btn_pay);
        tap(R.id.btn_pay);
        on(LinePayStatusFragment.class);
        assertTrue(started().getDataString().contains("/line_pay/"));
        waitUntil("declined", () -> da.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        while (!(fragment(da) instanceof DonateMenuFragment)) back();
        tap(R.id.donate_pending);
        // The test expects two pending rows after these three attempts.
        waitUntil("pending", () -> rows() == 2);
    }

    @Test
    public void monthlyDonationByCardThenItsAmountChanged() throws Exception {
        open();
        BackendServer.setPaymentsAccepted(true);
        addCard();
        tap(R.id.donate_subscription);
        on(DriverDonateSubscribeFragment.class);
        type(da, R.id.edit_amount, "150");
        check(R.id.radio_credit_card);
        tap(R.id.btn_submit);
        on(DonateConfirmFragment.class);
        tap(R.id.btn_pay);
        // Confirming the subscription asks once more in a dialog before the info page shows the
        // amount.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        on(DriverDonateSubscriptionInfoFragment.class);
        waitUntil("amount", () -> text(R.id.text_donate_amount).equals("150"));
        tap(R.id.btn_edit);
        on(DriverDonateSubscribeFragment.class);
        type(da, R.id.edit_amount, "250");
        tap(R.id.btn_submit);
        // A changed amount is confirmed through the dialog's own OK view; the stored subscription
        // must then hold 250.
        dialogView(R.id.btn_ok);
        on(DriverDonateSubscriptionInfoFragment.class);
        waitUntil("changed", () -> text(R.id.text_donate_amount).equals("250"));
        assertTrue(BackendServer.record("subscription", did).contains("\"amount\":250"));
        back();
        // With a subscription in place, the subscription row opens the info page directly.
        tap(R.id.donate_subscription);
        on(DriverDonateSubscriptionInfoFragment.class);
    }

    /** A photo from the gallery for the view, then its upload ends. */
    private void pickPhoto(int id) {
        tap(id);
        // Item 1 of the source dialog is chosen before pickPicture; the step ends when the newest
        // dialog is no longer showing.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickPicture(da);
        waitUntil("upload", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** From the settings' store row: the terms, the agreement, the four form pages, sent. */
    private void applyForStore() {
        tap(R.id.text_setting);
        on(DriverSettingFragment.class);
        tap(R.id.store_history);
        on(DriverStoreUnavailableFragment.class);
        tap(R.id.btn_apply);
        on(DriverStoreTermsFragment.class);
        tap(R.id.btn_ok);
        on(DriverStoreAgreementFragment.class);
        tap(R.id.btn_ok);
        // Pressing OK before ticking the agreement only shows the warning toast.
        assertEquals(app.getString(R.string.aotp_agreement_agree_warning), ShadowToast.getTextOfLatestToast());
        check(R.id.check_agreement);
        tap(R.id.btn_ok);
        on(DriverStoreRegisterPersonalInfoFragment.class);
        type(da, R.id.edit_id_number, "A123456789");
        type(da, R.id.edit_id_number_update_date, "1050101");
        type(da, R.id.edit_id_number_city, "Taipei");
        type(da, R.id.edit_name, "Lin Wei");
        type(da, R.id.edit_name_english, "LIN WEI");
        type(da, R.id.edit_login_account, "linwei");
        tap(R.id.btn_next);
        DriverStoreRegisterIdCardFragment card = on(DriverStoreRegisterIdCardFragment.class);
        tap(R.id.btn_next);
        // The ID card page refuses to continue without the front photo.
        assertEquals(app.getString(R.string.id_card_front_empty_msg), ShadowToast.getTextOfLatestToast());
        pickPhoto(R.id.img_id_card);
        pickPhoto(R.id.img_id_card_back);
        tap(R.id.btn_next);
        on(DriverStoreRegisterAddressFragment.class);
        ((android.widget.Spinner) da.findViewById(R.id.spinner_city)).setSelection(2);
        // The UI idles after the city is chosen, so the area is selected only after the city
        // selection has been processed.
        idle(50);
        ((android.widget.Spinner) da.findViewById(R.id.spinner_area)).setSelection(1);
        type(da, R.id.edit_address, "1 Zhongxiao W. Rd.");
        tap(R.id.btn_next);
        on(DriverStoreRegisterBankInfoFragment.class);
        pickPhoto(R.id.img_bank_photo);
        type(da, R.id.edit_bank_code, "812");
        type(da, R.id.edit_bank_branch_code, "0012");
        type(da, R.id.edit_bank_account, "001234567890");
        tap(R.id.btn_next);
        on(DriverStoreSubmittedFragment.class);
    }

    @Test
    public void storeApplicationIsSentAndPending() throws Exception {
        open();
        applyForStore();
        // The stored application must be pending, keep the city typed, hold address code "100" for
        // the chosen city and area, and store uploaded photos as https URLs.
        JSONObject st = new JSONObject(store());
        assertEquals("pending", st.getString("status"));
        assertEquals("Taipei", st.getString("city_e"));
        assertEquals("100", st.getString("merchant_addr_code"));
        assertTrue(st.getString("identity_card_back").startsWith("https://"));
        tap(R.id.btn_ok);
        // After the submitted page closes, the store row opens the progress page rather than the
        // unavailable page.
        tap(R.id.store_history);
        on(DriverStoreProcessFragment.class);
    }

    /** The store approved (the gateway accepts) and switched on in the settings, after a 300 donation. */
    private void openStore() {
        applyForStore();
        tap(R.id.btn_ok);
        home();
        BackendServer.setPaymentsAccepted(true);
        // Before any donation the QR button opens the unavailable page; after a 300 donation it
        // shows a dialog whose OK leads to settings, where the store switch appears.
        tap(R.id.btn_qrcode);
        on(DriverStoreUnavailableFragment.class);
        home();
        donate(300);
        tap(R.id.btn_qrcode);
        waitUntil("store off", () -> dialogText().equals(app.getString(R.string.dialog_driver_store_unavailable_qrcode_msg)));
        dialogView(R.id.btn_ok);
        on(DriverSettingFragment.class);
        waitUntil("switch", () -> da.findViewById(R.id.switch_driver_store).getVisibility() == View.VISIBLE);
        toggle(R.id.switch_driver_store);
        // Enabling is confirmed on the stored store record, not only on the switch.
        waitUntil("enabled", () -> store().contains("\"is_enable\":true"));
        home();
    }

    @Test
    public void activeStoreShowsExpiryAndQrCode() throws Exception {
        open();
        openStore();
        tap(R.id.btn_qrcode);
        QRCodeFragment qr = on(QRCodeFragment.class);
        assertNotNull(((android.widget.ImageView) da.findViewById(R.id.img_qrcode)).getDrawable());
        // share() is called on the fragment directly; its chooser wraps a text intent that must
        // carry the share link.
        qr.share();
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://share.example/d/"));
        home();
        tap(R.id.text_vip);
        plan();
        waitUntil("expiry", () -> !text(R.id.text_payment_expired_date).isEmpty());
        tap(R.id.holder_payment);
        on(DriverStoreAvailableFragment.class);
        waitUntil("expire date", () -> !text(R.id.text_expire_date).isEmpty());
    }

    @Test
    public void paymentsReceivedAndRefundedWithin90Days() throws Exception {
        open();
        openStore();
        String p = passenger("7002", "Bob");
        // The task links this passenger to this driver before payments are made for it.
        String tid = http(null, "POST", "/task", "{\"driver\":\"" + did + "\",\"user\":\"fb_7002\",\"pick_up\":{\"loc\":{\"lat\":25.0478,\"lng\":121.517}}}").getString("id");
        // The 180 payment is made with the clock at −91 × 24 × 3,600,000 = −7,862,400,000 ms, so
        // it is 91 days old; the 250 payment is made at the present time.
        BackendServer.setClockOffset(-91L * 24 * 3600_000);
        http(p, "POST", "/api/v4/task/" + tid + "/pay_and_binding", "{\"amount\":180,\"creditcard\":\"4000221111111111\",\"exp\":\"3012\",\"cvc\":\"123\"}");
        BackendServer.setClockOffset(0);
        http(p, "POST", "/api/v4/driver/" + did + "/pay", "{\"user\":\"fb_7002\",\"amount\":250}");
        tap(R.id.text_setting);
        tap(R.id.store_history);
        on(DriverStorePaymentHistoryListFragment.class);
        ListView list = da.findViewById(android.R.id.list);
        waitUntil("payments", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // The extra idle lets the rows be laid out before getChildAt reads them; row 0 is expected
        // to be the recent payment.
        idle(100);
        View recent = list.getChildAt(0), old = list.getChildAt(1);
        // The 91-day-old payment has no refund button and names the passenger in its channel; the
        // recent one is refunded, as the toast and the passenger's payment list must show.
        assertEquals(View.GONE, old.findViewById(R.id.btn_refund).getVisibility());
        assertTrue(((TextView) old.findViewById(R.id.text_channel)).getText().toString().contains("Bob"));
        assertTrue(recent.findViewById(R.id.btn_refund).performClick());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("refunded", () -> app.getString(R.string.refund_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(http(p, "GET", "/api/v4/user/fb_7002/payment", null).toString().contains("\"status\":\"refunded\""));
    }

    @Test
    public void favouritesManagerIsRefusedBelowItsDonationThenDeniesAPassenger() {
        open();
        String p = passenger("7003", "Cathy");
        // The passenger adds this driver as a favourite, giving the manager one row once it
        // unlocks.
        http(p, "POST", "/api/v4/user/fb_7003/favorites", "{\"driver\":\"" + did + "\"}");
        tap(R.id.text_setting);
        tap(R.id.favorite_manager);
        on(DriverFavManagerUnavailableFragment.class);
        home();
        donate(300);
        tap(R.id.text_setting);
        tap(R.id.favorite_manager);
        on(DriverFavManagerListFragment.class);
        ListView list = da.findViewById(android.R.id.list);
        // Both the adapter count and the child count are awaited, so the row view exists before
        // its switch is clicked.
        waitUntil("fans", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.switch_fav).performClick();
        // Flipping the row's switch must set driver_allow to false, checked from the passenger's
        // side.
        waitUntil("denied", () -> http(p, "GET", "/api/v4/user/fb_7003/favorites/" + did, null).toString().contains("\"driver_allow\":false"));
        shadowOf(list).performItemClick(0);
        on(DriverFavTaskHistoryListFragment.class);
    }

    @Test
    public void featuredCommentIsRefusedBelowItsDonationThenChosen() throws Exception {
        open();
        String p = passenger("7004", "Dora");
        String tid = http(null, "POST", "/task", "{\"driver\":\"" + did + "\",\"user\":\"fb_7004\",\"pick_up\":{\"text\":\"Taipei Main Station\",\"loc\":{\"lat\":25.0478,\"lng\":121.517}}}").getString("id");
        // The task is moved through accept, arrived and complete in that order before the
        // passenger posts a rank 5 comment.
        for (String st : new String[]{"accept", "arrived", "complete"}) http(null, "POST", "/task/" + tid + "/status", "{\"role\":\"driver\",\"status\":\"" + st + "\"}");
        http(p, "POST", "/api/v4/task/" + tid + "/driver_comment", "{\"rank\":5,\"comment\":\"Smooth ride\"}");
        tap(R.id.text_vip);
        plan();
        tap(R.id.text_my_fav_comment_disable);
        on(DriverFavCommentUnavailableFragment.class);
        home();
        // The featured comment stays locked until a 500 donation is made.
        donate(500);
        tap(R.id.text_vip);
        plan();
        tap(R.id.text_my_fav_comment);
        on(DriverFavCommentFragment.class);
        tap(R.id.btn_setting);
        on(DriverChooseCommentListFragment.class);
        ListView list = da.findViewById(android.R.id.list);
        waitUntil("comments", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 1);
        // Choosing the first comment saves it as the driver's _favorite_comment.
        shadowOf(list).performItemClick(0);
        on(DriverFavCommentFragment.class);
        waitUntil("featured", () -> text(R.id.comment).contains("Smooth ride"));
        assertTrue(BackendServer.record("driver", did).contains("\"_favorite_comment\""));
        back();
        plan();
        tap(R.id.text_my_fav_comment);
        on(DriverFavCommentFragment.class);
        // The comment's info line must begin with the passenger's name followed by a space.
        assertTrue(text(R.id.comment_info).startsWith("Dora "));
    }
}
