/*
 * Robolectric tests that drive the driver side of the app, starting from the role chooser. They
 * cover the first-run guide with its battery-optimization whitelist request, the terms page after
 * social login, the registration wizard and its field checks, phone verification by SMS code, and
 * sign-out followed by sign-in. Each test moves through screens with the AppTest helpers and
 * follows each started activity by its intent. It then asserts on the fragment shown, on toasts,
 * and on the driver state TaxiApp holds: token, driver and driver edit. The login identity comes
 * from LoginManager.setPersonForTest, so that call must come before the login tap.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.DriverDashboardFragment;
import org.welnedor.android.taxi.fragment.DriverLoginFragment;
import org.welnedor.android.taxi.fragment.DriverRegisterSubmittedFragment;
import org.welnedor.android.taxi.fragment.InviteDriverStoreFragment;
import org.welnedor.android.taxi.fragment.VerifySMSFragment;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.service.DriverServiceDaemon;

/** The driver signs in, registers and verifies the phone. */
public class DriverSignInTest extends AppTest {
    /**
     * The inherited application is cast to TaxiApp to read the driver token, driver and driver
     * edit, so a different application class would throw ClassCastException here.
     */
    private TaxiApp taxi() { return (TaxiApp) app; }

    /**
     * isShown is true only when the view and all its ancestors are visible, and findViewById
     * returning null throws, so only pass ids the current layout contains.
     */
    private boolean shown(Activity a, int id) { return a.findViewById(id).isShown(); }

    /**
     * Returns the latest toast of the whole test, which can be a stale one, so callers read it
     * right after the action that should raise it.
     */
    private String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void firstRunGuideAsksForTheBatteryWhitelistThenOpensLogin() {
        ChooseRole home = startApp();
        click(home, R.id.driver);
        DriverActivity da = follow(home);
        assertTrue(shown(da, R.id.driver_guide_page_1));
        click(da, R.id.btn_next);
        assertTrue(shown(da, R.id.driver_guide_page_2));
        click(da, R.id.btn_next); // not whitelisted yet: asked, and "retry" stays
        assertEquals(app.getString(R.string.dialog_ignore_battery_optimize_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(da, R.id.driver_guide_page_2));
        click(da, R.id.btn_add_whitelist);
        Intent ask = shadowOf(da).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        // This must happen before receiveResult, because the success toast and page 3 are expected
        // only once the shadow PowerManager reports the package as whitelisted.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(da).receiveResult(ask, Activity.RESULT_OK, null);
        // Lets the work the result handler posted run before the toast and page are read.
        idle(50);
        assertEquals(app.getString(R.string.ignore_battery_optimize_success), toast());
        assertTrue(shown(da, R.id.driver_guide_page_3));
        assertEquals(app.getString(R.string.start_to_use), ((Button) da.findViewById(R.id.btn_next)).getText().toString());
        click(da, R.id.btn_next);
        assertTrue(fragment(follow(da)) instanceof DriverLoginFragment);
        // A second launch from the chooser goes straight to login, which shows that finishing the
        // guide was persisted.
        assertTrue(fragment(follow(startAppAgain())) instanceof DriverLoginFragment); // the guide shows once
    }

    /**
     * Returns the chooser rather than the next activity so that the caller can follow the intent
     * the driver tap started.
     */
    private ChooseRole startAppAgain() {
        ChooseRole home = startApp();
        click(home, R.id.driver);
        return home;
    }

    @Test
    public void newDriverMustAgreeToTheTermsOncePageLoadedThenVerifiesThePhone() {
        DriverActivity da = openDriverSide();
        LoginManager.setPersonForTest("3101", "Kai Wu");
        click(da, R.id.layout_login_action);
        // Polls until the terms layout is inflated, which happens only after the asynchronous
        // login returns.
        waitUntil("terms", () -> da.findViewById(R.id.agree) != null);
        assertNotNull(taxi().getDriverToken());
        assertNull(taxi().getDriver());
        assertFalse(shown(da, R.id.agree));
        WebView wv = da.findViewById(R.id.wv);
        assertEquals("https://rideapp.example/policy_mobile.htm", shadowOf(wv).getLastLoadedUrl());
        // The shadow WebView records the URL but loads nothing and fires no callbacks, so
        // onPageFinished is called by hand to reveal the agree button.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        assertTrue(shown(da, R.id.agree));
        click(da, R.id.agree);
        DriverPhoneValidateActivity pv = follow(da);
        assertTrue(pv.getIntent().getBooleanExtra("isRegister", false));
        assertEquals("fb_3101", taxi().getDriverEdit().getId());
    }

    @Test
    public void registrationWizardSavesProfileServicesAlbumAndLicenceThenInvitesToTheStore() {
        DriverActivity da = registerDriver("3201", "Mei Lin");
        assertEquals("Mei Lin", ((EditText) da.findViewById(R.id.name)).getText().toString());
        assertFalse(da.findViewById(R.id.phone).isEnabled());
        type(da, R.id.email, "mei@mail.example");
        click(da, R.id.btn_next);
        ListView services = da.findViewById(android.R.id.list);
        services.performItemClick(null, 0, 0);
        services.performItemClick(null, services.getCount() - 1, 0);
        idle(50);
        type(da, R.id.intro, "Quiet car");
        pickPicture(da, R.id.img_title_0);
        assertTrue(da.findViewById(R.id.img_title_1).isShown());
        click(da, R.id.btn_next);
        for (int id : new int[]{R.id.img_license, R.id.img_car_photo, R.id.img_id_card_front, R.id.img_id_card_back}) pickPicture(da, id);
        fillLicence(da, "3201", "Mei Lin");
        click(da, R.id.btn_submit);
        waitUntil("registered", da::isFinishing);
        DriverActivity done = follow(da);
        assertTrue(fragment(done) instanceof DriverRegisterSubmittedFragment);
        Driver d = taxi().getDriver();
        assertEquals("mei@mail.example", d.getEmail());
        assertEquals("Quiet car", d.getIntro());
        assertEquals(1, d.getTagArrayList().size());
        // The album is a JSON array string. Replacing the escaped "\/" lets the prefix check pass
        // whether or not the encoder escapes slashes.
        assertTrue(d.getAlbum().replace("\\/", "/").startsWith("[\"https://files.example/files/"));
        assertTrue(d.isValidation_license());
        assertNull(taxi().getDriverEdit());
        click(done, R.id.btn_ok);
        assertTrue(fragment(done) instanceof InviteDriverStoreFragment);
        click(done, R.id.btn_skip);
        assertTrue(fragment(done) instanceof DriverDashboardFragment);
    }

    @Test
    public void wizardRefusesMissingFieldsAndABadIdCardNumber() {
        DriverActivity da = registerDriver("3301", "Yu Chen");
        type(da, R.id.name, " ");
        click(da, R.id.btn_next);
        assertEquals(app.getString(R.string.profile_name_is_empty_driver), toast());
        type(da, R.id.name, "Yu Chen");
        click(da, R.id.btn_next);
        assertEquals(app.getString(R.string.profile_email_is_empty_driver), toast());
        type(da, R.id.email, "yu@mail.example");
        click(da, R.id.btn_next);
        ListView services = da.findViewById(android.R.id.list);
        services.performItemClick(null, services.getCount() - 1, 0);
        idle(50);
        click(da, R.id.btn_next);
        int[] slots = {R.id.img_license, R.id.img_car_photo, R.id.img_id_card_front, R.id.img_id_card_back};
        int[] refusals = {R.string.license_upload, R.string.profile_photo_edit_empty_msg, R.string.id_card_front_empty_msg, R.string.id_card_back_empty_msg};
        // Each submit must fail on slots[i] with refusals[i], so this relies on the app checking
        // the images in exactly this order, licence first.
        for (int i = 0; i < slots.length; i++) {
            click(da, R.id.btn_submit);
            assertEquals(app.getString(refusals[i]), toast());
            pickPicture(da, slots[i]);
        }
        fillLicence(da, "3301", "Yu Chen");
        int[] fields = {R.id.edit_license_id, R.id.edit_license_name, R.id.plate, R.id.seats, R.id.edit_id_card_no};
        int[] texts = {R.string.validate_license_id_hint, R.string.input_license_name, R.string.profile_license_is_empty,
                R.string.profile_seats_is_empty, R.string.profile_id_card_no_is_empty};
        for (int i = 0; i < fields.length; i++) {
            // Saves the filled value and restores it after the check so that only one field is
            // empty at a time and each toast is caused by that field.
            String kept = ((EditText) da.findViewById(fields[i])).getText().toString();
            type(da, fields[i], "");
            click(da, R.id.btn_submit);
            assertEquals(app.getString(texts[i]), toast());
            type(da, fields[i], kept);
        }
        ((android.widget.Spinner) da.findViewById(R.id.spinner_model)).setSelection(0);
        // Spinner position 0 counts as no car model chosen. Idling lets the selection callback run
        // before submit.
        idle(50);
        click(da, R.id.btn_submit);
        assertEquals(app.getString(R.string.profile_car_model_is_empty), toast());
        ((android.widget.Spinner) da.findViewById(R.id.spinner_model)).setSelection(1);
        // fillLicence entered an ID number that passes the app's check, and this one is rejected
        // by it.
        type(da, R.id.edit_id_card_no, "A123456788");
        click(da, R.id.btn_submit);
        assertEquals(app.getString(R.string.profile_id_card_no_error), toast());
        // Gives any asynchronous submit time to finish, so the null driver and the running
        // activity show that the refusal stopped the upload.
        idle(300);
        assertNull(taxi().getDriver());
        assertFalse(da.isFinishing());
    }

    @Test
    public void phoneCheckRefusesABadNumberAShortCodeAndAWrongCode() {
        DriverActivity da = openDriverSide();
        LoginManager.setPersonForTest("3401", "Lee Wang");
        click(da, R.id.layout_login_action);
        waitUntil("terms", () -> da.findViewById(R.id.agree) != null);
        WebView wv = da.findViewById(R.id.wv);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        click(da, R.id.agree);
        DriverPhoneValidateActivity pv = follow(da);
        // Snapshot of the dialogs shown so far, used to prove that neither bad number opened a
        // confirmation.
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (String bad : new String[]{"12345", "0223456789"}) { // too short; a landline gets no SMS
            type(pv, R.id.phone, bad);
            click(pv, R.id.btn_next);
            assertEquals("Phone error", ((EditText) pv.findViewById(R.id.phone)).getError().toString());
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no confirmation asked
        type(pv, R.id.phone, "0934 567 890");
        click(pv, R.id.btn_next);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("code screen", () -> fragment(pv) instanceof VerifySMSFragment);
        // The stub server indexes codes by the international form of the typed number, which has
        // no spaces.
        String code = org.welnedor.stub.server.BackendServer.lastSmsCode("+886934567890");
        type(pv, R.id.edit_validate_code, "123");
        click(pv, R.id.btn_validate);
        assertEquals(app.getString(R.string.phone_validate_code_hint), toast());
        // Picks a six-digit code that is sure to differ from the real one, so the refusal comes
        // from the server check and not from the length check.
        type(pv, R.id.edit_validate_code, code.equals("000000") ? "111111" : "000000");
        click(pv, R.id.btn_validate);
        waitUntil("refusal", () -> app.getString(R.string.phone_validate_code_verify_fail).equals(toast()));
        assertTrue(fragment(pv) instanceof VerifySMSFragment);
        assertFalse(taxi().getDriverEdit().isValidationPhone());
    }

    @Test
    public void returningDriverSignsInBindsAndStartsTheLocationDaemon() {
        DriverActivity da = signInDriver("3501", "Ann Ho");
        String firstToken = taxi().getDriverToken();
        click(da, R.id.text_setting);
        click(da, R.id.logout);
        waitUntil("signed out", da::isFinishing);
        assertNull(taxi().getDriver());
        // Each call removes one intent from the shadow's queue, so this empties it and the later
        // scan sees only the starts caused by the second sign-in.
        while (shadowOf(app).getNextStartedService() != null) { } // the daemon started at registration
        DriverActivity again = openDriverSide();
        assertTrue(fragment(again) instanceof DriverLoginFragment);
        LoginManager.setPersonForTest("3501", "Ann Ho");
        click(again, R.id.layout_login_action);
        waitUntil("restart", again::isFinishing);
        DriverActivity dash = follow(again);
        assertTrue(fragment(dash) instanceof DriverDashboardFragment);
        assertEquals("fb_3501", taxi().getDriverId());
        assertEquals("TX-3501", taxi().getDriver().getPlate());
        // Each sign-in gets a fresh token, so keeping the old one would fail here.
        assertNotEquals(firstToken, taxi().getDriverToken());
        boolean daemon = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            daemon |= i.getComponent() != null && DriverServiceDaemon.class.getName().equals(i.getComponent().getClassName());
        assertTrue("location daemon started", daemon);
    }
}
