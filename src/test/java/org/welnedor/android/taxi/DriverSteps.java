/*
 * Base class for driver-side tests. It holds a signed-in driver and a passenger account created on
 * demand, and its helpers book, apply for, pick and finish rides on the stub server. Other helpers
 * read server state and work the driver screens. online() fills da and did and passenger() fills
 * uid and ut, so online() must run before any step that uses the driver. Server reads send the
 * driver's token for the driver's own record and the passenger's token for user and task data.
 * Screen helpers poll with waitUntil or idle for a fixed time after each tap so that posted UI
 * work runs.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.welnedor.android.taxi.fragment.DriverDashboardFragment;
import org.welnedor.android.taxi.service.DriverServiceDaemon;
import org.welnedor.stub.server.BackendServer;

/** A signed-in driver's steps on the driver screens; the passenger, Amy, books through the server. */
public abstract class DriverSteps extends DeviceTest {
    /**
     * da and did are null until online() runs, and uid and ut are null until passenger() runs.
     */
    DriverActivity da;
    String did, uid, ut;

    @Before
    public void plugged() { // a device has a battery state
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    /**
     * Read on every call because each sign-in replaces the token.
     */
    String dt() { return taxi.getDriverToken(); }

    JSONObject me() { return call("GET", "/driver/private/" + did, dt(), null); }

    JSONObject user() { return call("GET", "/user/" + uid, ut, null); }

    JSONObject task(String tid) { return call("GET", "/task/" + tid, ut, null); }

    /**
     * optString returns "" when the task has no last_status, so compare against expected statuses
     * and not null.
     */
    String status(String tid) { return task(tid).optString("last_status"); }

    /**
     * The driver's acceptance record for the task, read with the passenger's token.
     */
    JSONObject offer(String tid) { return call("GET", "/task/" + tid + "/acceptance/" + did, ut, null); }

    void passenger() throws Exception {
        // Creates the passenger once per test instance, and later bookings reuse the same account.
        if (uid != null) return;
        JSONObject a = account("user", "1001", "Amy Lin");
        uid = a.getString("id");
        ut = a.getString("token");
    }

    /** Amy books `hours` ahead (0: a ride now), `dlat` degrees north of the driver. */
    String book(double hours, double dlat) throws Exception {
        passenger();
        // For example, hours = 2.5 gives now + 9,000,000 ms. hours = 0 gives now + 300,000 ms,
        // five minutes ahead, and sets reservation to false.
        long t = System.currentTimeMillis() + (hours > 0 ? (long) (hours * 3600_000) : 300_000);
        // Posted without a token. The pickup is dlat degrees north of the driver's LAT at the same
        // LNG, and the id is read from the nested task object.
        return post("https://api.example/speedy_task", null, new JSONObject().put("type", "USER_PICK").put("user", uid).put("reservation", hours > 0)
                .put("note", "two bags").put("pick_up", new JSONObject().put("time", t).put("text", "Taipei Main Station").put("loc", loc(LAT + dlat, LNG)))
                .put("to", new JSONObject().put("text", "Taipei 101").put("loc", loc(25.034, 121.5645)))).getJSONObject("task").getString("id");
    }

    /**
     * true books 3 hours ahead as a reservation and false books a ride now, both 0.001 degrees
     * north.
     */
    String book(boolean reservation) throws Exception { return book(reservation ? 3 : 0, 0.001); }

    /** Amy books this driver, `hours` ahead (a reservation beyond one hour). */
    String specified(double hours) throws Exception {
        passenger();
        // reservation is true only above one hour, so 0.5 is not a reservation and 2 is. Unlike
        // book, there is no minimum lead time, and the id is read from the top level.
        return post("https://api.example/task", null, new JSONObject().put("driver", did).put("user", uid).put("reservation", hours > 1).put("pick_up",
                new JSONObject().put("time", System.currentTimeMillis() + (long) (hours * 3600_000)).put("text", "Songshan Airport").put("loc", loc(25.063, 121.552)))).getString("id");
    }

    static JSONObject loc(double lat, double lng) throws Exception { return new JSONObject().put("lat", lat).put("lng", lng); }

    /** A ride now that Amy gave to this driver (he applied, she picked him). */
    String picked() throws Exception {
        // The driver applies with its token and the passenger picks with hers. Clearing the
        // driver's queued pushes means a later alert() delivers only newer ones.
        String tid = book(false);
        apply(tid, did, dt());
        pick(tid, did, ut);
        BackendServer.takePushes(did);
        return tid;
    }

    /** A ride of this driver's, finished. */
    String done() throws Exception {
        String tid = picked();
        // The driver first reports arrival and then completion, so the task ends finished.
        status(tid, "driver", "arrived");
        status(tid, "driver", "complete");
        return tid;
    }

    /** Ben signs in and is online: the host runs the location daemon the app started, which reports the device's fix. */
    void online() {
        // daemon() must come right after sign-in, because it looks for the service start the
        // sign-in caused.
        da = signInDriver("2001", "Ben Chen");
        did = taxi.getDriverId();
        daemon();
    }

    void daemon() {
        Intent svc = null;
        // Drains the whole started-service queue and keeps the last daemon intent. Other starts
        // are discarded.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (String.valueOf(i.getComponent()).contains("DriverServiceDaemon")) svc = i;
        assertNotNull("no location daemon", svc);
        // Robolectric does not run started services, so the service is built from the app's own
        // intent and given onCreate and onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(DriverServiceDaemon.class, svc).create().startCommand(0, 1);
        long acked = DriverServiceDaemon.lastAckTime;
        setLocation(LAT, LNG);
        // The ack time is recorded before the fix is set, so success needs a newer ack and the
        // server's stored latitude equal to LAT.
        waitUntil("location answered", () -> DriverServiceDaemon.lastAckTime > acked && me().optJSONObject("loc").optDouble("lat") == LAT);
    }

    /** FCM delivers the driver's pushes; a screen the app opens for one comes up in the running driver app. */
    void alert() {
        deliver(did);
        // Activities started for the pushes are handed to the running da as new intents instead of
        // launching a fresh activity.
        for (Intent i; (i = nextStarted()) != null; ) if (String.valueOf(i.getComponent()).contains(".DriverActivity")) newIntent(da, i);
        idle(300);
    }

    /** The driver donated at an ATM and paid; the plan screen brings the new total into the app. */
    void donated(int amount) throws Exception {
        // The donation is posted and then settled on the stub. Opening the plan screen makes the
        // app fetch the total, which must equal amount, so this assumes no earlier donations.
        post("/driver/" + did + "/donate/atm", dt(), new JSONObject().put("amount", amount));
        BackendServer.settlePendingDonations(did);
        click(da, R.id.text_vip);
        waitUntil("plan", () -> taxi.getDonateSum() == amount);
        back();
    }

    static ScheduledAlarm reminder(AlarmManager am) {
        // Alarms without a PendingIntent are skipped, and the first one aimed at
        // DriverAlarmReceiver is returned.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation != null && String.valueOf(shadowOf(a.operation).getSavedIntent().getComponent()).contains("DriverAlarmReceiver")) return a;
        }
        throw new AssertionError("no reminder alarm");
    }

    <T> T screen(Class<T> type) {
        // Waits for the current fragment to become the given type, then returns it already cast.
        waitUntil(type.getSimpleName(), () -> type.isInstance(fragment(da)));
        return type.cast(fragment(da));
    }

    String s(int id) { return app.getString(id); }

    String text(int id) { return ((TextView) da.findViewById(id)).getText().toString(); }

    boolean shown(int id) { return da.findViewById(id).getVisibility() == View.VISIBLE; }

    void toast(int id) { waitUntil(s(id), () -> s(id).equals(ShadowToast.getTextOfLatestToast())); }

    ListView list() { return da.findViewById(android.R.id.list); }

    /**
     * Counts data rows only, without header and footer views. It returns -1 when no list is on
     * screen, which differs from an empty list's 0.
     */
    int rows() { ListView l = list(); return l == null ? -1 : l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount(); }

    void rows(int n) { waitUntil(n + " rows", () -> rows() == n); }

    /**
     * p is a data position, so the header count is added to get the adapter position.
     */
    JSONObject item(int p) { return (JSONObject) list().getItemAtPosition(list().getHeaderViewsCount() + p); }

    void row(int p) {
        // Waits until row p exists, which means rows() > p, before clicking at its adapter
        // position.
        waitUntil("row " + p, () -> rows() > p);
        list().performItemClick(null, list().getHeaderViewsCount() + p, 0);
        idle(100);
    }

    /** Taps a view of the dialog shown last. */
    void tap(int id) {
        // Searches only the latest dialog. The assertion names the missing resource entry.
        View v = ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull("not in the dialog: " + app.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle(100);
    }

    void ok() { clickDialog(android.content.DialogInterface.BUTTON_POSITIVE); }

    /** A list of the dashboard, then its first row. */
    void first(int holder) {
        click(da, holder);
        row(0);
    }

    void back() {
        // Going through the dispatcher runs fragment back callbacks the way a real back press
        // does.
        da.getOnBackPressedDispatcher().onBackPressed();
        idle(100);
    }

    void home() {
        // At most 8 presses so that a screen which never returns to the dashboard cannot loop
        // forever. screen() then fails if the dashboard was not reached.
        for (int i = 0; i < 8 && !(fragment(da) instanceof DriverDashboardFragment); i++) back();
        screen(DriverDashboardFragment.class);
    }

    /** Taps an item of the toolbar's options menu. */
    void menu(int id) {
        idle(100);
        Menu m = ((Toolbar) da.findViewById(R.id.toolbar)).getMenu();
        assertNotNull("no menu item " + app.getResources().getResourceEntryName(id), m.findItem(id));
        // performIdentifierAction dispatches the item as if it had been tapped, after the
        // assertion confirms that it exists.
        m.performIdentifierAction(id, 0);
        idle(100);
    }

    /** Taps the item titled `title` of the popup menu on screen. */
    void popup(int title) {
        // Popup menus live in their own windows, so every window root held by the window manager
        // is searched. The first MenuItem whose title matches is clicked.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(da.getWindowManager())).getViews()) {
            ListView l = listIn(root);
            for (int i = 0; l != null && i < l.getCount(); i++) {
                Object o = l.getItemAtPosition(i);
                if (o instanceof MenuItem && s(title).contentEquals(((MenuItem) o).getTitle())) {
                    l.performItemClick(null, i, i);
                    idle(100);
                    return;
                }
            }
        }
        fail("no popup item " + s(title));
    }

    /**
     * Depth-first search that counts the root itself and returns the first ListView found, or
     * null. popup therefore examines only one list per window.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }
}
