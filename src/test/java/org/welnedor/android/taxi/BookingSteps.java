/*
 * Test helpers that drive a passenger's booking screens under Robolectric and check the results on
 * the stub backend. Other drivers are made by direct API calls plus a location datagram, while
 * this device's passenger signs in through the screens in open(). The screen steps chain as open,
 * then route, startOnMap with endTyped or endSearched, then submit, then answer or sentTo. Each
 * step waits for the next expected fragment or dialog before it clicks, so they must be called in
 * that order on the same MainActivity. speedy() joins them into the full speedy-booking flow that
 * several tests start from.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.AutocompleteConfirmFragment;
import org.welnedor.android.taxi.fragment.BookingAddressEditFragment;
import org.welnedor.android.taxi.fragment.BookingFragment;
import org.welnedor.android.taxi.fragment.BookingLocationPickerAreaFragment;
import org.welnedor.android.taxi.fragment.SpeedyAcceptanceListFragment;
import org.welnedor.stub.host.ShadowGeocoderPlaces;
import org.welnedor.stub.server.BackendServer;

import java.util.Arrays;
import java.util.Locale;

/** A passenger's steps to find drivers and book rides. The drivers around are other people's phones: their apps reach the server through its API. */
abstract class BookingSteps extends DeviceTest {
    /**
     * Server ids are "fb_" plus the raw id, as driverNear builds them, so this must match the raw
     * id "601" that open() signs in with.
     */
    static final String ME = "fb_601";
    /**
     * Set by open() or by a test directly; tests return to it after finishing a later activity.
     */
    ChooseRole home;

    /** Another phone's driver app signs in and up and sends its location; returns the driver's id. */
    static String driverNear(String raw, String name, double lat, double lng, String... tags) {
        // The order matters: account logs in and signs up and yields the token, the PUT uses that
        // token to set phone and tags, and the datagram places the driver so nearby searches can
        // match it. For example, raw "501" gives id "fb_501" and phone "0912501". Any checked
        // failure is rethrown as an AssertionError, so callers need no throws clause.
        try {
            JSONObject a = account("driver", raw, name);
            // The varargs tags become a JSON array, which is empty when none are given.
            call("PUT", "/driver/fb_" + raw, a.getString("token"), new JSONObject().put("phone", "0912" + raw).put("tag", new JSONArray(Arrays.asList(tags))));
            BackendServer.locationDatagram(new JSONObject().put("id", "fb_" + raw).put("loc", new JSONObject().put("lat", lat).put("lng", lng)).toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return "fb_" + raw;
    }

    static String token(String role, String raw, String name) {
        try {
            // Runs account again for the same raw id and keeps only the token, so a test can act
            // as a driver that driverNear already made.
            return account(role, raw, name).getString("token");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The token the app kept when the passenger signed in through the screens.
     */
    String userToken() { return ((TaxiApp) app).getUserToken(); }

    /**
     * A bare array answer reaches here as {list} because call wraps it; optJSONArray gives null if
     * the key is absent.
     */
    JSONArray myTasks() { return call("GET", "/user/" + ME + "/task/history", userToken(), null).optJSONArray("list"); }

    /**
     * Treats the first history entry as the latest task; optJSONObject gives null on an empty
     * history.
     */
    JSONObject lastTask() { return myTasks().optJSONObject(0); }

    /** A field of a JSON object by its dotted path, as text. */
    static String at(JSONObject o, String path) {
        // split takes a regex, hence the escaped dot. For example, "pick_up.text" becomes
        // ["pick_up","text"]: the loop descends into pick_up and the last key is read.
        String[] p = path.split("\\.");
        for (int i = 0; i < p.length - 1; i++) o = o.optJSONObject(p[i]);
        // optString turns numbers and booleans into text, which is why tests compare "true" or
        // "25.034". A missing last key gives "", but a missing middle object leaves o null and
        // throws.
        return o.optString(p[p.length - 1]);
    }

    /**
     * Kept as text so tests can search it with contains, or compare it to "[]" to mean nothing was
     * sent.
     */
    static String pushes(String to) { return BackendServer.peekPushes(to).toString(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Casts the current fragment, so this throws ClassCastException when the screen shown is not a
     * ListFragment.
     */
    ListView list(MainActivity main) { return ((ListFragment) fragment(main)).getListView(); }

    /** Taps the first row of the list shown and waits for the screen it opens. */
    void openRow(MainActivity main, Class<?> next) {
        list(main).performItemClick(null, 0, 0);
        waitUntil(next.getSimpleName(), () -> next.isInstance(fragment(main)));
    }

    /** A verified passenger taps a button of the home screen. */
    MainActivity open(int button) {
        home = signInVerifiedPassenger("601", "Pat Chen", "0912345678");
        click(home, button);
        return follow(home);
    }

    /** Picks row i of the list dialog shown last. */
    void pick(int i) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog may be the AndroidX or the platform AlertDialog; they share no type with
        // getListView, so each is cast on its own.
        ListView l = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        l.performItemClick(null, i, 0);
        // Lets the work posted by the click run before the next step.
        idle(50);
    }

    /** Presses a view of the dialog fragment shown under tag "dialog". */
    void inDialog(MainActivity main, int id) {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no dialog fragment", f);
        f.getDialog().findViewById(id).performClick();
        idle(50);
    }

    /** The pick-up picked on the map where the device is, then a detail address typed in. */
    void startOnMap(MainActivity main, String detail) {
        // pick(0) takes the first option of the start menu, which opens the map picker.
        click(main, R.id.startMap);
        pick(0);
        waitUntil("map picker", () -> fragment(main) instanceof BookingLocationPickerAreaFragment);
        // Confirm is pressed only once the area text is filled, meaning the device location has
        // been resolved.
        waitUntil("area", () -> ((TextView) main.findViewById(R.id.text_area)).length() > 0);
        click(main, R.id.confirm);
        waitUntil("address edit", () -> fragment(main) instanceof BookingAddressEditFragment);
        type(main, R.id.edit_detail_address, detail);
        click(main, R.id.confirm);
        waitUntil("booking form", () -> fragment(main) instanceof BookingFragment);
    }

    /** The destination typed in by hand. */
    void endTyped(MainActivity main, String text) {
        click(main, R.id.endMap);
        // The third row of the destination menu opens a text-input dialog.
        pick(2);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_input)).setText(text);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The typed destination carries no coordinates, so a fare estimate cannot be made from this
     * route, as fareEstimate shows.
     */
    void route(MainActivity main) {
        startOnMap(main, "No. 3, Zhongshan Rd");
        endTyped(main, "Taipei 101");
    }

    /** The destination found with the place search (the Places screen, answered by the device's geocoder), confirmed on its map. */
    void endSearched(MainActivity main, String query) {
        // The Address is set on the stubbed geocoder before the search screen opens, so the search
        // finds exactly this place and its coordinates.
        Address place = new Address(Locale.US);
        place.setFeatureName("Taipei 101");
        place.setAddressLine(0, "No. 7, Section 5, Xinyi Road, Taipei");
        place.setLatitude(25.034);
        place.setLongitude(121.5645);
        ShadowGeocoderPlaces.setPlaces(place);
        click(main, R.id.endMap);
        pick(3);
        Activity search = follow(main);
        // The search form is reached by position: the first child of the content view holds the
        // EditText at index 0 and the search button at index 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(query);
        form.getChildAt(1).performClick();
        idle(50);
        // Control goes back to main once the search activity is done, and the chosen place then
        // shows on its confirm map.
        returnTo(main, search);
        waitUntil("place on its map", () -> fragment(main) instanceof AutocompleteConfirmFragment);
        assertEquals("Taipei 101", text(main, R.id.text_name));
        click(main, R.id.confirm);
        waitUntil("booking form", () -> fragment(main) instanceof BookingFragment);
    }

    /** Submit, OK on the summary, OK on the first-booking hint when shown; returns the summary's pick-up line. */
    String submit(MainActivity main) {
        click(main, R.id.submit);
        // The pick-up line is read before OK is pressed, because OK closes the summary dialog.
        String from = ((TextView) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.location)).getText().toString();
        inDialog(main, R.id.btn_ok);
        // When the latest dialog has no btn_submit, there is no first-booking hint and nothing
        // more is pressed.
        View hint = ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit);
        if (hint != null) assertTrue(hint.performClick());
        idle(50);
        return from;
    }

    /** The message of the server's answer dialog. */
    String answer() {
        // Waits because the answer dialog appears only after the server has replied.
        waitUntil("answer", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void sentTo(MainActivity main, int drivers) {
        // The expected text is the formatted string with the driver count, for example 1 for a
        // single nearby driver.
        assertEquals(main.getString(R.string.speedy_booking_sent_dialog_message_has_drivers, drivers), answer());
    }

    void pickTime(MainActivity main) {
        click(main, R.id.time);
        // Accepts whatever time the picker offers.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick());
        idle(50);
    }

    /** Submitting is refused with this toast, and nothing reaches the server. */
    void refused(MainActivity main, int toast) {
        click(main, R.id.submit);
        assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast());
        // An empty history shows the refusal happened on the device before any request was sent.
        assertEquals(0, myTasks().length());
    }

    /** A speedy booking that reaches the driver nearby; ends on the screen of the offers. */
    MainActivity speedy() {
        // 0.002 degrees north of the device, close enough to be matched, as sentTo(main, 1) later
        // confirms.
        driverNear("501", "Fast Lee", LAT + 0.002, LNG);
        MainActivity main = open(R.id.speedy);
        route(main);
        type(main, R.id.note, "Two bags");
        type(main, R.id.pickup_note, "Gate 2");
        type(main, R.id.extra, "50");
        main.findViewById(R.id.rbtn_meter).performClick();
        // The summary's line joins the typed detail, the area from the map, and the pick-up note
        // in parentheses.
        assertEquals(main.getString(R.string.task_log_item_from, "No. 3, Zhongshan Rd, Taipei City Datong District(Gate 2)"), submit(main));
        sentTo(main, 1);
        assertTrue(pushes("fb_501").contains("SPEEDY_NEW"));
        // The positive button of the answer dialog leads to the list of offers.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fragment(main) instanceof SpeedyAcceptanceListFragment);
        return main;
    }
}
