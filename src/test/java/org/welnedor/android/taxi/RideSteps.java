package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.PassengerTaskListFragment;
import org.welnedor.stub.server.BackendServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A signed-in passenger's steps from the home screen, and the driver's side on the server. */
public abstract class RideSteps extends DeviceTest {
    static final String CARD = "email=amy%40mail.example&creditcard=4000221111111111&exp=3012&cvc=123";
    String uid, ut, did, dt;
    MainActivity main;

    /** Amy (signed in on this device) and Ben, a driver 1.1 km north of the device. */
    void people() throws Exception {
        uid = passengerHere("1001", "Amy Lin");
        ut = taxi.getUserToken();
        dt = post(V5 + "/driver/login", null, new JSONObject().put("provider", "fb").put("id", "2001").put("token", "t")).getString("token");
        did = post(V5 + "/driver/signup", dt, new JSONObject().put("name", "Ben Chen").put("plate", "ABC-2001").put("phone", "0922000111")).getString("id");
        moveDriver(LAT + 0.01);
    }

    void moveDriver(double lat) throws Exception {
        BackendServer.locationDatagram(new JSONObject().put("id", did).put("loc", new JSONObject().put("lat", lat).put("lng", LNG)).toString());
    }

    /** Amy books Ben from the device to Taipei 101, pick-up in `min` minutes; then Ben sets the statuses. */
    String ride(int min, String... statuses) throws Exception {
        JSONObject to = new JSONObject().put("text", "Taipei 101").put("loc", new JSONObject().put("lat", 25.034).put("lng", 121.5645));
        String tid = post("https://api.example/task", null, new JSONObject().put("user", uid).put("driver", did).put("to", to)
                .put("pick_up", new JSONObject().put("time", System.currentTimeMillis() + min * 60_000L).put("text", "Taipei Main Station")
                        .put("loc", new JSONObject().put("lat", LAT).put("lng", LNG)))).getString("id");
        for (String s : statuses) status(tid, "driver", s);
        BackendServer.takePushes(uid);
        return tid;
    }

    /** Ben's donations reached the in-app payment threshold and his store takes payments. */
    void shop() throws Exception {
        post("/driver/" + did + "/donate/atm", dt, new JSONObject().put("amount", 300));
        BackendServer.settlePendingDonations(did);
        store(did, dt);
    }

    /** A home-screen button opens its page. */
    void home(int button) {
        ChooseRole home = startApp();
        click(home, button);
        main = follow(home);
    }

    /** The booking record, then the task's detail. */
    void open(String tid) {
        if (main == null || !(fragment(main) instanceof PassengerTaskListFragment)) home(R.id.booking_record);
        waitUntil("task " + tid, () -> row(tid) >= 0);
        list().performItemClick(null, row(tid), 0);
        idle(100);
    }

    int row(String tid) {
        ListView l = list();
        for (int i = 0; l != null && fragment(main) instanceof PassengerTaskListFragment && i < l.getCount(); i++) {
            if (tid.equals(((JSONObject) l.getItemAtPosition(i)).optString("id"))) return i;
        }
        return -1;
    }

    ListView list() { return main.findViewById(android.R.id.list); }

    <T> T screen(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(fragment(main)));
        return type.cast(fragment(main));
    }

    void menu(int id) {
        main.invalidateOptionsMenu();
        idle(50);
        Menu m = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(m.findItem(id));
        m.performIdentifierAction(id, 0); // the screen acts, then passes it on
        idle(100);
    }

    /** Taps a view of the dialog fragment tagged "dialog". */
    void inDialog(int id) {
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(id).performClick();
        idle(100);
    }

    /** Taps a view (an option of the payment sheet, a button) of the dialog shown last. */
    void sheet(int id) {
        View v = dialog().findViewById(id);
        assertTrue(v.isShown());
        v.performClick();
        idle(100);
    }

    /** Picks a row of the list dialog shown last. */
    void pick(int row) {
        Dialog d = dialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : ((androidx.appcompat.app.AlertDialog) d).getListView())
                .performItemClick(null, row, 0);
        idle(100);
    }

    /** Taps the item of the open pop-up menu (a window of its own) with this title. */
    void popupItem(String title) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            ListView l = menuList(wm.getRootView(name));
            for (int i = 0; l != null && i < l.getCount(); i++) {
                if (title.equals(String.valueOf(((android.view.MenuItem) l.getItemAtPosition(i)).getTitle()))) {
                    l.performItemClick(null, i, 0);
                    idle(100);
                    return;
                }
            }
        }
        fail("no pop-up item " + title);
    }

    static ListView menuList(View v) {
        if (v instanceof ListView && ((ListView) v).getCount() > 0 && ((ListView) v).getItemAtPosition(0) instanceof android.view.MenuItem) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = menuList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The page in the WebView, as a browser shows it: loaded with the app's headers; the person sends its form (if any); its script calls the app's bridge. */
    void webPage(String form) throws Exception {
        WebView wv = main.findViewById(R.id.wv);
        String url = shadowOf(wv).getLastLoadedUrl();
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        String html = fetch(url, shadowOf(wv).getLastAdditionalHttpHeaders(), null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        if (form != null) html = fetch(url, Map.of("Content-Type", "application/x-www-form-urlencoded"), form);
        fromPage(wv, html);
        idle(100);
    }

    static String fetch(String url, Map<String, String> headers, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(c::setRequestProperty);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(url, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** On a pay screen: the amount, pay, then OK on the summary. */
    void pay(String amount) {
        type(R.id.edit_pay, amount);
        tap(R.id.btn_pay);
        sheet(R.id.btn_ok);
    }

    /** Waits for an alert with this title; returns its message. */
    String alert(String title) {
        waitUntil(title, () -> dialog() instanceof android.app.AlertDialog && title.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog()).getTitle())));
        return message(dialog());
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String message(Dialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }

    void tap(int id) { click(main, id); }

    void type(int id, String text) { type(main, id, text); }

    void ok() { clickDialog(android.content.DialogInterface.BUTTON_POSITIVE); }

    String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }

    boolean shown(int id) { return main.findViewById(id) != null && main.findViewById(id).isShown(); }

    String s(int id, Object... args) { return app.getString(id, args); }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    Intent started() { return shadowOf(main).getNextStartedActivity(); }

    JSONObject task(String tid) { return call("GET", "/user/" + uid + "/task/" + tid, ut, null); }

    /** A list the server holds for Amy (favorites, addresses, blacklist, payment, ...). */
    org.json.JSONArray mine(String what) throws Exception { return call("GET", "/user/" + uid + "/" + what, ut, null).getJSONArray("list"); }
}
