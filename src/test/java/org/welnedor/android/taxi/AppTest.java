package org.welnedor.android.taxi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.welnedor.android.taxi.fragment.PhoneValidatedFragment;
import org.welnedor.stub.server.BackendServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Base of the app's tests: the replacement server, a device with location, and a person's steps. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures decode as on a device
public abstract class AppTest {
    protected static final double LAT = 25.0478, LNG = 121.5170;
    protected Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private static int pictures; // picked so far, see pickPicture

    @Before
    public void startDevice() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        setLocation(LAT, LNG);
    }

    @After
    public void stopActivities() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // an activity that finished itself is already gone
            }
        }
    }

    protected void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** Runs the main looper while the app's network calls come back, for about ms milliseconds. */
    protected void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            sleep(10);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** The page's script calls the app's bridge, as `html` says; a WebView makes the call on its own thread, not on the main one. */
    protected static void fromPage(WebView wv, String html) throws Exception {
        Matcher m = Pattern.compile("Android\\.(\\w+)\\('(.*)'\\);").matcher(html);
        assertTrue(html, m.find());
        Object bridge = shadowOf(wv).getJavascriptInterface("Android");
        FutureTask<?> task = new FutureTask<>(() -> bridge.getClass().getMethod(m.group(1), String.class)
                .invoke(bridge, m.group(2).replace("\\'", "'").replace("<\\/", "</").replace("\\\\", "\\")));
        new Thread(task).start();
        task.get();
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        idle(50);
        return c.get();
    }

    protected ChooseRole startApp() {
        return launch(ChooseRole.class, new Intent(app, ChooseRole.class));
    }

    /** Opens the activity that `from` started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, next);
        try {
            return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands an intent to a running activity, as Android does for FLAG_ACTIVITY_SINGLE_TOP (pause, onNewIntent, resume). */
    protected void newIntent(Activity activity, Intent intent) {
        for (ActivityController<?> c : started) {
            if (c.get() == activity) {
                c.newIntent(intent);
                idle(50);
                return;
            }
        }
        throw new AssertionError("not started by this test: " + activity);
    }

    protected void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        idle(50);
    }

    /** The person leaves `activity` for another app (paused, stopped); `meanwhile` happens; then they come back to it. */
    protected void awayFrom(Activity activity, Runnable meanwhile) {
        for (ActivityController<?> c : started) {
            if (c.get() == activity) {
                c.pause().stop();
                idle(50);
                meanwhile.run();
                c.restart().resume();
                idle(50);
                return;
            }
        }
        throw new AssertionError("not started by this test: " + activity);
    }

    /** `child` has finished: its result goes to `parent` (if it asked for one), which comes to the front again. */
    protected void returnTo(Activity parent, Activity child) {
        assertTrue(child + " is still open", child.isFinishing());
        try {
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started with startActivity: no result to deliver
        }
        for (ActivityController<?> c : started) if (c.get() == parent && !parent.isFinishing()) c.pause().resume();
        idle(50);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    protected void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        View b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        assertTrue(b.performClick());
        idle(50);
    }

    /** A new passenger signs in with the home screen's login button and registers; then backs out of the phone check. Ends on the home screen. */
    protected ChooseRole signInPassenger(String rawId, String name) {
        ChooseRole home = startApp();
        click(home, R.id.btn_passenger_login);
        MainActivity main = follow(home);
        registerPassenger(main, rawId, name);
        click(main, R.id.btn_skip);
        PhoneValidateActivity pv = follow(main);
        pv.getOnBackPressedDispatcher().onBackPressed();
        returnTo(main, pv);
        returnTo(home, main);
        return home;
    }

    /** As signInPassenger, then the phone (local form, e.g. 0912345678) is verified with the code the server sent by SMS. */
    protected ChooseRole signInVerifiedPassenger(String rawId, String name, String phone) {
        ChooseRole home = startApp();
        click(home, R.id.btn_passenger_login);
        MainActivity main = follow(home);
        registerPassenger(main, rawId, name);
        click(main, R.id.btn_skip);
        verifyPhone(main, follow(main), phone);
        returnTo(home, main);
        return home;
    }

    /** On the phone check that `main` opened: the phone (local form 09...) gets the code the server sent by SMS; back to `main`. */
    protected void verifyPhone(MainActivity main, PhoneValidateActivity pv, String phone) {
        requestSmsCode(pv, phone);
        type(pv, R.id.edit_validate_code, BackendServer.lastSmsCode("+886" + phone.substring(1)));
        click(pv, R.id.btn_validate);
        waitUntil("phone validated", () -> fragment(pv) instanceof PhoneValidatedFragment);
        click(pv, R.id.btn_next);
        returnTo(main, pv);
    }

    /** From the login page: a new passenger signs in, agrees and fills the form; ends on the referral code screen. */
    protected void registerPassenger(MainActivity main, String rawId, String name) {
        LoginManager.setPersonForTest(rawId, name);
        click(main, R.id.layout_login_action);
        waitUntil("agreement", () -> main.findViewById(R.id.wv) != null);
        WebView wv = main.findViewById(R.id.wv);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        click(main, R.id.agree);
        type(main, R.id.email, rawId + "@mail.example");
        click(main, R.id.submit);
        waitUntil("referral", () -> main.findViewById(R.id.edit_referral_code) != null);
    }

    /** On the phone check: enters the number, confirms it and waits for the code screen. */
    protected void requestSmsCode(Activity pv, String phone) {
        type(pv, R.id.phone, phone);
        click(pv, R.id.btn_next);
        clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        waitUntil("code screen", () -> pv.findViewById(R.id.edit_validate_code) != null);
    }

    /** A new driver signs in from the home screen's driver button: guide, terms, phone check, registration. Ends on the dashboard. */
    protected DriverActivity signInDriver(String rawId, String name) {
        DriverActivity da = registerDriver(rawId, name);
        type(da, R.id.email, rawId + "@mail.example");
        click(da, R.id.btn_next);
        android.widget.ListView services = da.findViewById(android.R.id.list);
        services.performItemClick(null, services.getCount() - 1, 0); // the "next" row
        idle(50);
        click(da, R.id.btn_next); // no album photos
        for (int id : new int[]{R.id.img_license, R.id.img_car_photo, R.id.img_id_card_front, R.id.img_id_card_back}) pickPicture(da, id);
        fillLicence(da, rawId, name);
        click(da, R.id.btn_submit);
        waitUntil("registered", da::isFinishing);
        DriverActivity done = follow(da);
        click(done, R.id.btn_ok); // registration submitted
        click(done, R.id.btn_skip); // driver store invitation
        assertTrue(fragment(done) instanceof org.welnedor.android.taxi.fragment.DriverDashboardFragment);
        return done;
    }

    /** The licence page's details (pictures aside). */
    protected void fillLicence(DriverActivity da, String rawId, String name) {
        type(da, R.id.edit_license_id, "L" + rawId);
        type(da, R.id.edit_license_name, name);
        type(da, R.id.edit_id_card_no, "A123456789");
        type(da, R.id.plate, "TX-" + rawId);
        ((android.widget.Spinner) da.findViewById(R.id.spinner_model)).setSelection(1);
        type(da, R.id.seats, "4");
    }

    /** The driver button, past the first-run guide (battery whitelist skipped) when it shows; ends on the driver login. */
    protected DriverActivity openDriverSide() {
        ChooseRole home = startApp();
        click(home, R.id.driver);
        DriverActivity da = follow(home);
        if (!(fragment(da) instanceof org.welnedor.android.taxi.fragment.DriverGuideFragment)) return da;
        click(da, R.id.btn_next);
        click(da, R.id.btn_next);
        clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        click(da, R.id.btn_next);
        return follow(da);
    }

    /** A new driver signs in, agrees to the terms and verifies a phone; ends on the registration's profile page. */
    protected DriverActivity registerDriver(String rawId, String name) {
        DriverActivity da = openDriverSide();
        LoginManager.setPersonForTest(rawId, name);
        click(da, R.id.layout_login_action);
        waitUntil("terms", () -> da.findViewById(R.id.agree) != null);
        WebView wv = da.findViewById(R.id.wv);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        click(da, R.id.agree);
        verifyDriverPhone(da, String.format("09%08d", Math.floorMod(rawId.hashCode(), 100000000)));
        return da;
    }

    /** On the phone check that `da` opened: the phone (local form 09...) gets the code the server sent by SMS; back to `da`. */
    protected void verifyDriverPhone(DriverActivity da, String phone) {
        DriverPhoneValidateActivity pv = follow(da);
        requestSmsCode(pv, phone);
        type(pv, R.id.edit_validate_code, BackendServer.lastSmsCode("+886" + phone.substring(1)));
        click(pv, R.id.btn_validate);
        waitUntil("phone validated", () -> pv.findViewById(R.id.text_phone_validated_msg) != null);
        click(pv, R.id.btn_next);
        returnTo(da, pv);
    }

    /** Taps a picture slot, chooses the gallery and picks a picture; waits while it is processed and uploaded (two progress dialogs). */
    protected void pickPicture(Activity activity, int slot) {
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(activity, slot);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickPicture(activity);
        waitUntil("upload", () -> ShadowDialog.getShownDialogs().size() >= dialogs + 3 && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The app asked for a picture (ACTION_GET_CONTENT): a small JPEG from the gallery is picked, then the service the app starts for it runs. */
    protected void pickPicture(Activity activity) {
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(Intent.ACTION_GET_CONTENT.equals(ask.getAction()));
        java.io.File jpeg = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                "IMG_" + System.nanoTime() + ".jpg");
        jpeg.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Eight white or black bands spell the pick's number, so the app's scaling, watermark and JPEG keep two picks apart.
        int number = ++pictures;
        for (int y = 0; y < 48; y++) if ((number >> (y / 6) & 1) != 0) for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFFFFFF);
        try {
            javax.imageio.ImageIO.write(image, "jpg", jpeg);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(jpeg)));
        Intent service = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (i.getComponent() != null) service = i;
        assertNotNull("no service started for the picture", service);
        try {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle(50);
    }

    protected Fragment fragment(FragmentActivity activity) {
        idle(20);
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
