/*
 * Robolectric tests of the passenger's ways to find a driver: the nearby map and its tag filter,
 * the nearby list, search by name, and a driver profile with ratings, comments, calling, sharing
 * and photos. Taxi lines with members and comments are covered too, as is the offline phone list
 * used when the network fails. Drivers, rides, lines and comments are set up through BackendServer
 * or its HTTP API before the app starts. Each test then goes from ChooseRole into MainActivity
 * with from or search and polls with waitUntil, because pages fill in only after network replies.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.DriverCommentListFragment;
import org.welnedor.android.taxi.fragment.DriverFragment;
import org.welnedor.android.taxi.fragment.FeatureGroupsFragment;
import org.welnedor.android.taxi.fragment.MembersFragment;
import org.welnedor.android.taxi.fragment.NearbyDriverListFragment;
import org.welnedor.android.taxi.fragment.NearbyDriverMapFragment;
import org.welnedor.android.taxi.fragment.OfflineFragment;
import org.welnedor.android.taxi.fragment.OfflineServiceFragment;
import org.welnedor.stub.server.BackendServer;

import java.util.List;

public class FindDriverTest extends BookingSteps {
    /** Passenger raw rides with the driver (booked, driven, completed) and rates the driver, each app through the server's API. */
    static void ride(String did, String raw, int rank, String comment) throws Exception {
        JSONObject u = account("user", raw, "Rider " + raw);
        String tid = book(u.getString("id"), did, 0);
        // The driver moves the task through accept, arrived and complete in that order before the
        // passenger comments on it.
        for (String st : new String[]{"accept", "arrived", "complete"}) status(tid, "driver", st);
        // The JSON body is built by string concatenation, so comment must hold no quote or
        // backslash.
        post("/task/" + tid + "/driver_comment", u.getString("token"), "{\"rank\":" + rank + ",\"comment\":\"" + comment + "\"}");
    }

    static GoogleMap map(Fragment f) {
        // Tests check map(f) != null before using the map, because the map may not be ready when
        // the fragment first appears.
        return ((MapView) f.getChildFragmentManager().findFragmentById(R.id.content_frame).getView()).getMap();
    }

    /** Taps an item of the toolbar's menu. */
    void menu(MainActivity a, int id) {
        // Invalidating the menu and idling lets the toolbar rebuild its items for the current
        // page; the assertion fails at once if the item is absent rather than silently doing
        // nothing.
        a.invalidateOptionsMenu();
        idle(50);
        Toolbar bar = a.findViewById(R.id.toolbar);
        assertNotNull(bar.getMenu().findItem(id));
        bar.getMenu().performIdentifierAction(id, 0);
        idle(50);
    }

    /** How many texts shown under v begin with prefix. */
    static int texts(View v, String prefix) {
        // A TextView counts only while shown and starting with prefix; groups are walked
        // recursively, and any other view counts zero.
        if (v instanceof TextView) return v.isShown() && ((TextView) v).getText().toString().startsWith(prefix) ? 1 : 0;
        int n = 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += texts(((ViewGroup) v).getChildAt(i), prefix);
        return n;
    }

    /**
     * Starts the app, presses a home button and returns the MainActivity that press started.
     */
    MainActivity from(int button) {
        ChooseRole home = startApp();
        click(home, button);
        return follow(home);
    }

    MainActivity search(String name) {
        MainActivity main = from(R.id.search);
        type(main, R.id.edit_query, name);
        click(main, R.id.submit);
        return main;
    }

    @Test
    public void nearbyDriversOnMapFilteredByTag() {
        // Only the first driver has the tag, so after position 2 in the tag dialog is chosen, one
        // marker titled with that driver's name must remain.
        driverNear("201", "Pet Wang", LAT + 0.002, LNG, "pet-friendly");
        driverNear("202", "Plain Lee", LAT + 0.004, LNG);
        MainActivity main = from(R.id.passenger);
        NearbyDriverMapFragment f = (NearbyDriverMapFragment) fragment(main);
        waitUntil("two markers", () -> map(f) != null && map(f).markersForTest().size() == 2);
        click(main, R.id.relativeLayoutTagSpinnerContainer);
        ListView tags = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(android.R.id.list);
        tags.performItemClick(null, 2, 2);
        waitUntil("one marker", () -> map(f).markersForTest().size() == 1);
        List<Marker> ms = map(f).markersForTest();
        assertEquals("Pet Wang", ms.get(0).getTitle());
        // Tapping the marker's info window must open that driver's profile page.
        map(f).tapInfoWindowForTest(ms.get(0));
        assertEquals("Pet Wang", ((TextView) map(f).infoWindowForTest().findViewById(R.id.name)).getText().toString());
        waitUntil("profile", () -> fragment(main) instanceof DriverFragment);
    }

    @Test
    public void nearbyDriversAsList() {
        driverNear("203", "Near Chen", LAT + 0.001, LNG);
        MainActivity main = from(R.id.passenger);
        NearbyDriverMapFragment f = (NearbyDriverMapFragment) fragment(main);
        waitUntil("marker", () -> map(f) != null && map(f).markersForTest().size() == 1);
        // The toolbar item switches the map to the list, whose one row opens the profile.
        menu(main, R.id.nearby_list);
        assertTrue(fragment(main) instanceof NearbyDriverListFragment);
        assertEquals(1, list(main).getAdapter().getCount());
        openRow(main, DriverFragment.class);
        assertEquals("Near Chen", text(main, R.id.name));
    }

    @Test
    public void searchDriversByName() {
        driverNear("204", "Search Huang", LAT, LNG + 0.01);
        driverNear("205", "Other Wu", LAT, LNG + 0.02);
        // The query is lower case while the name is capitalised, so matching must ignore case, and
        // the second driver must not match.
        MainActivity main = search("huang");
        waitUntil("result", () -> list(main).getAdapter().getCount() == 1);
        openRow(main, DriverFragment.class);
        assertEquals("Search Huang", text(main, R.id.name));
    }

    @Test
    public void emptySearchIsRefused() {
        // An empty query is refused with the search hint toast and leaves the list empty.
        MainActivity main = search("");
        assertEquals(main.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(main).getAdapter().getCount());
    }

    @Test
    public void driverProfileWithRatingCommentsCallSharePhotos() throws Exception {
        String did = driverNear("206", "Album Tsai", LAT, LNG);
        // Two album photos are stored on the driver, so tapping the second thumbnail must show the
        // counter 2 / 2.
        call("PUT", "/driver/" + did, token("driver", "206", "Album Tsai"), "{\"photo\":{\"album\":[\"https://files.example/files/a.jpg\",\"https://files.example/files/b.jpg\"]}}");
        // Five ratings of 5 and five of 4 average 4.5, the value the profile must show; the ten
        // comments read "ride 0" to "ride 9".
        for (int i = 0; i < 10; i++) ride(did, "30" + i, i < 5 ? 5 : 4, "ride " + i);
        MainActivity main = search("Album");
        waitUntil("result", () -> list(main).getAdapter().getCount() == 1);
        openRow(main, DriverFragment.class);
        waitUntil("comments", () -> texts(main.findViewById(R.id.comment_layout), "ride ") == 10);
        assertEquals("4.5", text(main, R.id.textViewAvgRank));
        click(main, R.id.call);
        assertEquals("tel:0912206", shadowOf(main).getNextStartedActivity().getDataString());
        click(main, R.id.btn_share);
        // Sharing goes through a chooser, so the real share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://share.example/d/D"));
        click(main, R.id.img_title_1);
        FullscreenPhotoActivity photos = follow(main);
        // The photo counter is taken as the second child of the pager's parent.
        assertEquals("2 / 2", ((TextView) ((ViewGroup) photos.findViewById(R.id.pager).getParent()).getChildAt(1)).getText().toString());
        click(main, R.id.comment_more);
        waitUntil("all comments", () -> fragment(main) instanceof DriverCommentListFragment && list(main).getAdapter().getCount() >= 10);
    }

    @Test
    public void taxiLinesMembersAndComments() {
        String a = driverNear("207", "Line Kao", LAT + 0.01, LNG), b = driverNear("208", "Line Lin", LAT + 0.02, LNG);
        // Both drivers belong to the one line g1, placed at LAT + 0.01.
        BackendServer.addFeatureGroup("g1", "Airport Line", LAT + 0.01, LNG, a, b);
        post("/feature_group/g1/comments", token("user", "401", "Rider 401"), "{\"user\":\"fb_401\",\"rank\":4,\"comment\":\"line was on time\"}");
        // The server is down when the page opens, so the first load fails and shows the reload
        // button; after a restart, reload must fetch the one line.
        BackendServer.stop();
        MainActivity main = from(R.id.taxiline);
        waitUntil("network error", () -> main.findViewById(R.id.reloadButton).isShown());
        BackendServer.start();
        click(main, R.id.reloadButton);
        waitUntil("lines", () -> list(main).getAdapter().getCount() == 1);
        openRow(main, FeatureGroupsFragment.class);
        waitUntil("line comment", () -> texts(main.findViewById(R.id.comment_layout), "line was") == 1);
        assertEquals("Airport Line", text(main, R.id.name));
        click(main, R.id.member);
        waitUntil("members", () -> fragment(main) instanceof MembersFragment && list(main).getAdapter().getCount() == 2);
        // Members must be listed with driver a first.
        assertEquals(a, ((JSONObject) list(main).getAdapter().getItem(0)).optString("id"));
        // Going back must return to the line page with its comment still shown.
        main.getOnBackPressedDispatcher().onBackPressed();
        waitUntil("line page again", () -> fragment(main) instanceof FeatureGroupsFragment && texts(main.findViewById(R.id.comment_layout), "line was") == 1);
    }

    @Test
    public void offlinePhoneListWithoutNetwork() {
        // With no server at all, the offline list still has two entries, so that list comes from
        // data held by the app.
        BackendServer.stop();
        MainActivity main = from(R.id.taxiline);
        waitUntil("network error", () -> main.findViewById(R.id.offlineButton).isShown());
        click(main, R.id.offlineButton);
        assertTrue(fragment(main) instanceof OfflineFragment);
        assertEquals(2, list(main).getAdapter().getCount());
        openRow(main, OfflineServiceFragment.class);
        assertEquals("Taipei Radio Taxi", text(main, R.id.name));
        assertEquals("02-0000-0101", text(main, R.id.phone));
        assertTrue(text(main, R.id.note).startsWith("24-hour call centre"));
    }
}
