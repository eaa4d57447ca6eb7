/*
 * Drives the passenger side of the app end to end under Robolectric. Each test starts from the
 * ChooseRole home screen, clicks through to a MainActivity or PhoneValidateActivity, and then
 * checks both the screens and the stub BackendServer's stored records, pushes and SMS. Sign-in
 * goes through LoginManager.setPersonForTest, and the server keys a passenger's record as "fb_"
 * plus that login id, so tests read records such as "fb_1001". Asynchronous steps are awaited with
 * waitUntil. Pushes and SMS are passed between server and device explicitly with deliver, sms and
 * receiveSms, so each test decides when the device sees a server event.
 */
package org.welnedor.android.taxi;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.*;
import org.welnedor.stub.server.BackendServer;

import java.util.concurrent.TimeUnit;

/** The passenger's account, from the home screen. */
public class PassengerTest extends DeviceTest {
    /**
     * The same number in local form and in the international form the app stores, with +886 in
     * place of the leading 0; tests type PHONE and expect INTL back from the device and the
     * server.
     */
    static final String PHONE = "0912345678", INTL = "+886912345678";

    /**
     * Parses the stub server's stored user record for uid; where a record must be absent, the test
     * checks the raw BackendServer.record result instead.
     */
    private JSONObject record(String uid) throws Exception {
        return new JSONObject(BackendServer.record("user", uid));
    }

    private String text(View root, int id) {
        // The cast fails if id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last activity started is this one (class name or action). */
    private boolean started(String what) {
        // peekNextStartedActivity leaves the intent queued, so later steps can still take it.
        Intent i = shadowOf(app).peekNextStartedActivity();
        // && binds tighter than ||, so a matching action is enough on its own, and the class name
        // is compared only when the intent has an explicit component.
        return i != null && (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()));
    }

    /**
     * Opens settings from the home screen, asserts the About page is showing, and returns the
     * activity for further clicks.
     */
    private MainActivity settings(ChooseRole home) {
        click(home, R.id.setting);
        MainActivity main = follow(home);
        assertTrue(fragment(main) instanceof AboutFragment);
        return main;
    }

    /** A new passenger whose profile is not found agrees and fills the form (with a ride preference); an empty e-mail is refused. */
    @Test
    public void newPassengerRegisters() throws Exception {
        ChooseRole home = startApp();
        click(home, R.id.btn_passenger_login);
        MainActivity main = follow(home);
        // The login identity must be set before the login action is clicked; its id 1001 becomes
        // the server record fb_1001.
        LoginManager.setPersonForTest("1001", "Amy Lin");
        click(main, R.id.layout_login_action);
        waitUntil("agreement", () -> fragment(main) instanceof AgreementFragment);
        WebView wv = main.findViewById(R.id.wv);
        // Robolectric's WebView loads no pages, so the client's onPageFinished is called by hand
        // with the last loaded URL, as a real load would.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        click(main, R.id.agree);
        // The form's name is prefilled from the login identity.
        assertEquals("Amy Lin", text(main.getWindow().getDecorView(), R.id.name));
        click(main, R.id.submit);
        assertEquals(app.getString(R.string.profile_email_is_empty_passenger), ShadowToast.getTextOfLatestToast());
        // A refused submit must not have created the server record.
        assertNull(BackendServer.record("user", "fb_1001"));
        type(main, R.id.email, "1001@mail.example");
        type(main, R.id.preference, "No smoking");
        click(main, R.id.submit);
        // Only after a successful registration does the app move on to referral input, so this
        // wait also confirms the save.
        waitUntil("referral", () -> fragment(main) instanceof PassengerInputReferralFragment);
        JSONObject u = record("fb_1001");
        assertEquals("Amy Lin", u.getString("name"));
        assertEquals("1001@mail.example", u.getString("email"));
        assertEquals("No smoking", u.getString("preference"));
        assertEquals("fb_1001", taxi.getUserId_2());
        assertNotNull(taxi.getUserToken());
    }

    /** A passenger known to the server signs in at a gated page and the page then opens. */
    @Test
    public void knownPassengerSignsInAndTheGatedPageOpens() throws Exception {
        // The account exists on the server beforehand, so sign-in finds the profile and skips the
        // agreement and registration steps.
        account("user", "1002", "Ben Wu");
        ChooseRole home = startApp();
        click(home, R.id.booking_record);
        MainActivity main = follow(home);
        // A gated page opened while signed out shows the passenger login first.
        assertTrue(fragment(main) instanceof PassengerLoginFragment);
        LoginManager.setPersonForTest("1002", "Ben Wu");
        click(main, R.id.layout_login_action);
        // After sign-in the page originally asked for opens, not the home screen.
        waitUntil("booking records", () -> fragment(main) instanceof PassengerTaskListFragment);
        assertEquals("Ben Wu", taxi.getUser_2().getName());
    }

    /** An unknown referral code is refused on the spot; a driver's code (letters and digits, typed key by key) is recorded and the driver told. */
    @Test
    public void referralCode() throws Exception {
        JSONObject driver = account("driver", "2001", "Dan Chen");
        // The code is read from the server's driver profile, so the test does not depend on its
        // format.
        String code = driver.getJSONObject("profile").getString("referral_code");
        ChooseRole home = startApp();
        click(home, R.id.btn_passenger_login);
        MainActivity main = follow(home);
        registerPassenger(main, "1003", "Cat Ho");
        // An unknown code must show the error and leave the referral page in place.
        type(main, R.id.edit_referral_code, "NOPE42");
        click(main, R.id.btn_submit);
        waitUntil("error", () -> main.findViewById(R.id.text_referral_code_error).getVisibility() == View.VISIBLE);
        assertTrue(fragment(main) instanceof PassengerInputReferralFragment);
        EditText field = main.findViewById(R.id.edit_referral_code);
        // Clears the refused code so the key events below produce exactly the driver's code.
        field.setText("");
        // Typing through key events runs the field's input handling, unlike setText.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) field.dispatchKeyEvent(key);
        click(main, R.id.btn_submit);
        // An accepted code leads on to phone verification.
        waitUntil("phone check", () -> started(PhoneValidateActivity.class.getName()));
        assertTrue(follow(main) instanceof PhoneValidateActivity);
        assertEquals(code, record("fb_1003").getString("referral_code"));
        assertTrue(BackendServer.takePushes(driver.getString("id")).get(0).get("data").contains("REFERRAL_USER_NOTICE"));
    }

    /** Booking with an unverified phone asks for it; a bad number and a wrong code are refused; the code SMS fills itself in, then the booking goes on. */
    @Test
    public void verifyPhoneBySmsCode() throws Exception {
        // The passenger is signed in without a verified phone, so booking raises a dialog whose
        // positive button leads to verification.
        ChooseRole home = signInPassenger("1004", "Dee Ma");
        click(home, R.id.speedy);
        clickDialog(BUTTON_POSITIVE);
        MainActivity main = follow(home);
        PhoneValidateActivity pv = follow(main);
        // Both an empty entry and this number give the same field error without leaving the page.
        for (String bad : new String[]{"", "0212345678"}) {
            type(pv, R.id.phone, bad);
            click(pv, R.id.btn_next);
            assertEquals("Phone error", String.valueOf(((EditText) pv.findViewById(R.id.phone)).getError()));
        }
        // No code went out for the refused number's international form, so it was rejected on the
        // device before any request.
        assertNull(BackendServer.lastSmsCode("+886212345678"));
        requestSmsCode(pv, PHONE);
        // A code this short is refused locally with the hint toast.
        type(pv, R.id.edit_validate_code, "123");
        click(pv, R.id.btn_validate);
        assertEquals(app.getString(R.string.phone_validate_code_hint), ShadowToast.getTextOfLatestToast());
        String code = BackendServer.lastSmsCode(INTL);
        // Picks a six-digit code that surely differs from the one sent: if the real code is
        // "000000", "111111" is typed.
        type(pv, R.id.edit_validate_code, code.equals("000000") ? "111111" : "000000");
        click(pv, R.id.btn_validate);
        // The wrong code is refused by the server, so the toast comes later and has to be awaited.
        waitUntil("refused", () -> app.getString(R.string.phone_validate_code_verify_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Hands the sent SMS to the device, whose reading of it fills and submits the code.
        sms(BackendServer.lastSms(INTL));
        waitUntil("verified", () -> fragment(pv) instanceof PhoneValidatedFragment);
        click(pv, R.id.btn_next);
        // Verification returns to main, which then continues with the speedy booking.
        returnTo(main, pv);
        assertTrue(fragment(main) instanceof SpeedyBookingFragment);
        assertTrue(record("fb_1004").getBoolean("validation_phone"));
        assertEquals(INTL, record("fb_1004").getString("phone"));
    }

    /** After the countdown the passenger may verify by sending an SMS from the SMS app; the server's push confirms it, and only for this passenger. */
    @Test
    public void verifyPhoneBySendingAnSms() throws Exception {
        ChooseRole home = startApp();
        click(home, R.id.btn_passenger_login);
        MainActivity main = follow(home);
        registerPassenger(main, "1005", "Eve Su");
        // Skipping the referral also leads to phone verification.
        click(main, R.id.btn_skip);
        PhoneValidateActivity pv = follow(main);
        requestSmsCode(pv, PHONE);
        // Right after a code is requested, the send-an-SMS button stays hidden.
        assertEquals(View.INVISIBLE, pv.findViewById(R.id.btn_aotp).getVisibility());
        // Moves the main looper's clock 61 seconds ahead so delayed posts run; the test relies on
        // this revealing btn_aotp.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        click(pv, R.id.btn_aotp);
        // OK without the agreement box checked is refused with a warning toast.
        click(pv, R.id.btn_ok);
        assertEquals(app.getString(R.string.aotp_agreement_agree_warning), ShadowToast.getTextOfLatestToast());
        // Registers an SMS app that handles ACTION_SENDTO for smsto in the default category, so
        // the app's compose intent resolves.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        sms.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, sms);
        ((CheckBox) pv.findViewById(R.id.check_agreement)).setChecked(true);
        click(pv, R.id.btn_ok);
        waitUntil("SMS app", () -> started(Intent.ACTION_SENDTO));
        Intent compose = shadowOf(pv).getNextStartedActivity();
        // The compose intent's data is checked as the app built it.
        assertEquals("smsto:+886900000000", compose.getDataString());
        JSONObject bob = account("user", "1002", "Bob Lee"); // an earlier user of this device
        // Bob requests his own code and sends it from another phone, so the server holds a
        // validation push for Bob.
        JSONObject aotp = post("/validation/sms/aotp", bob.getString("token"), new JSONObject().put("user_id", bob.getString("id")).put("phone", "+886911111111"));
        assertTrue(BackendServer.receiveSms("+886911111111", "OK " + aotp.getString("code")));
        awayFrom(pv, () -> {
            // Bob's push reaches this device but must not mark the current passenger as validated.
            assertEquals(1, deliver(bob.optString("id")));
            assertFalse(taxi.isPassengerPhoneValidated());
            // Sends the body the app prepared, from INTL, as the SMS app would.
            assertTrue(BackendServer.receiveSms(INTL, compose.getStringExtra("sms_body")));
            assertEquals(1, deliver("fb_1005"));
            assertEquals(app.getString(R.string.notification_aotp_validate_success), text(lastNotification()));
        });
        // The server push moves the open verification page to its success fragment.
        assertTrue(fragment(pv) instanceof AOTPSuccessFragment);
        assertTrue(taxi.isPassengerPhoneValidated());
        assertEquals(INTL, taxi.getPhone());
        click(pv, R.id.btn_confirm);
        returnTo(main, pv);
        // Confirming returns to main, which closes because verification was reached from
        // registration.
        assertTrue(main.isFinishing());
        assertTrue(record("fb_1005").getBoolean("validation_phone"));
        // Reopening from the notification shows the verification page with the success fragment,
        // tagged aotp_success.
        PhoneValidateActivity fromNotification = open(lastNotification().contentIntent);
        assertEquals("aotp_success", fragment(fromNotification).getTag());
    }

    /** The profile shows the verified phone, which can be changed by verifying another; an empty name is refused; the edit is saved. */
    @Test
    public void editProfile() throws Exception {
        ChooseRole home = signInVerifiedPassenger("1006", "Fay Lu", PHONE);
        MainActivity main = settings(home);
        click(main, R.id.profile_edit);
        // Waits for the profile to show INTL, a space and the validated label, which means the
        // server's verified phone has loaded.
        waitUntil("profile", () -> fragment(main) instanceof PassengerProfileFragment
                && text(main.getWindow().getDecorView(), R.id.phone).equals(INTL + " " + app.getString(R.string.validated)));
        click(main, R.id.phone_edit);
        // Verifies a new number through the same flow as a first verification.
        verifyPhone(main, follow(main), "0987654321");
        // 0987654321 becomes +886987654321; only the prefix is compared, and the label after the
        // space is left unchecked.
        waitUntil("new phone", () -> text(main.getWindow().getDecorView(), R.id.phone).startsWith("+886987654321 "));
        // A name of one space counts as empty.
        type(main, R.id.name, " ");
        click(main, R.id.submit);
        assertEquals(app.getString(R.string.profile_name_is_empty_passenger), ShadowToast.getTextOfLatestToast());
        type(main, R.id.name, "Fay Lu-Wang");
        type(main, R.id.preference, "No smoking");
        click(main, R.id.submit);
        // A successful save returns to the About page.
        waitUntil("saved", () -> fragment(main) instanceof AboutFragment);
        assertEquals("Fay Lu-Wang", record("fb_1006").getString("name"));
        assertEquals("No smoking", record("fb_1006").getString("preference"));
    }

    /** Without a verified phone the profile cannot be saved. */
    @Test
    public void profileNeedsAPhone() throws Exception {
        ChooseRole home = signInPassenger("1011", "Gus Ko");
        MainActivity main = settings(home);
        click(main, R.id.profile_edit);
        type(main, R.id.name, "Gus Ko-Lee");
        click(main, R.id.submit);
        // The phone check comes first, so the changed name is never sent and the server keeps the
        // old one.
        assertEquals(app.getString(R.string.profile_phone_is_empty_passenger), ShadowToast.getTextOfLatestToast());
        assertEquals("Gus Ko", record("fb_1011").getString("name"));
    }

    /** Logging out clears the push token and this device's binding on the server and the passenger on the device. */
    @Test
    public void logOut() throws Exception {
        ChooseRole home = signInPassenger("1007", "Hal Yu");
        MainActivity main = settings(home);
        // Signing in stored a push token on the server.
        assertFalse(record("fb_1007").isNull("_fcm_token"));
        String instance = taxi.getInstanceId();
        // The raw JSON must list this device's instance id first in _instances.
        assertTrue(BackendServer.record("user", "fb_1007").contains("\"_instances\":[\"" + instance));
        click(main, R.id.logout);
        // Logout closes the settings activity.
        waitUntil("closed", main::isFinishing);
        assertTrue(record("fb_1007").isNull("_fcm_token"));
        // Unbinding happens asynchronously, after the activity has started closing.
        waitUntil("unbound", () -> BackendServer.record("user", "fb_1007").contains("\"_instances\":[]"));
        assertNull(taxi.getUser_2());
        returnTo(home, main);
        // Back home, the login holder shows again because no passenger is signed in.
        assertEquals(View.VISIBLE, home.findViewById(R.id.holder_login).getVisibility());
    }

    /** "about me" shows the ride count and rating, each count with its label; the rating list shows what the driver wrote. */
    @Test
    public void aboutMeAndMyRatings() throws Exception {
        String uid = passengerHere("1008", "Ivy Ng");
        JSONObject driver = account("driver", "2008", "Jon Lo");
        String tid = book(uid, driver.getString("id"), 5);
        // These statuses are sent in order to take the task through to completion.
        for (String s : new String[]{"accept", "arrived", "complete"}) status(tid, "driver", s);
        // The driver rates the passenger with 4 and a comment through the V4 endpoint.
        call("POST", V4 + "/task/" + tid + "/user_comment", driver.getString("token"), new JSONObject().put("rank", 4).put("comment", "On time, friendly"));
        ChooseRole home = startApp();
        click(home, R.id.holder_about_me);
        MainActivity main = follow(home);
        View root = main.getWindow().getDecorView();
        waitUntil("statistics", () -> root.findViewById(R.id.holder).getVisibility() == View.VISIBLE);
        // One completed ride is counted.
        assertEquals("1", text(root, R.id.text_task_info));
        // In each holder, its label text appears exactly once.
        for (int[] label : new int[][]{{R.id.holder_task_info, R.string.task_complete_count}, {R.id.holder_fav_driver, R.string.choose_role_favorite}, {R.id.holder_fav_address, R.string.fav_address}})
            assertEquals(1, FindDriverTest.texts(root.findViewById(label[0]), app.getString(label[1])));
        // A single rating of 4 averages to "4.0" with a count of "(1)".
        assertEquals("4.0", text(root, R.id.textViewAvgRank));
        assertEquals("(1)", text(root, R.id.textViewNumberOfRanks));
        click(main, R.id.holder_review);
        assertTrue(fragment(main) instanceof PassengerCommentListFragment);
        ListView list = main.findViewById(android.R.id.list);
        // The driver's row is read at position 2, so at least three items must be listed first.
        waitUntil("ratings", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Jon Lo", text(row, R.id.name));
        assertEquals("On time, friendly", text(row, R.id.comment));
    }

    /** Reporting a problem opens an e-mail to support with the device and passenger. */
    @Test
    public void reportAProblem() throws Exception {
        passengerHere("1010", "Kim Oh");
        MainActivity main = settings(startApp());
        click(main, R.id.report);
        // The report starts a chooser, which carries the mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@taxiapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.about_report_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body names the passenger's server id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User: fb_1010"));
    }
}
