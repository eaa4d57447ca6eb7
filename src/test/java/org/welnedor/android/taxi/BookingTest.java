/*
 * Drives the passenger's booking flows end to end against the stub BackendServer: speedy booking
 * and its driver offers, choosing or cancelling, booking a chosen driver, reservations (plain and
 * airport), taxi lines, favourite drivers, rebooking a past task, the start and end pickers, the
 * fare estimate and the booking form's refusals. Each test works the screens through the AppTest
 * and BookingSteps helpers, then checks both what the app shows and what reached the server: the
 * stored task and the pushes each driver got. The last two tests cover a booking made while signed
 * out or unverified, which is replayed once login or the phone check is done.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.DriverFragment;
import org.welnedor.android.taxi.fragment.FareEstimateFragment;
import org.welnedor.android.taxi.fragment.FavLocationListFragment;
import org.welnedor.android.taxi.fragment.FavoriteInstantBookingFragment;
import org.welnedor.android.taxi.fragment.FeatureGroupsFragment;
import org.welnedor.android.taxi.fragment.HistoryListFragment;
import org.welnedor.android.taxi.fragment.NormalBookingFragment;
import org.welnedor.android.taxi.fragment.PassengerTaskInfoFragment;
import org.welnedor.android.taxi.fragment.PassengerTaskOnGoingFragment;
import org.welnedor.android.taxi.fragment.ReservationAirportFragment;
import org.welnedor.android.taxi.fragment.ReservationFragment;
import org.welnedor.android.taxi.fragment.SpeedyAcceptanceListFragment;
import org.welnedor.android.taxi.fragment.SpeedyBookingFragment;
import org.welnedor.android.taxi.fragment.SpeedyChooseDriverFragment;
import org.welnedor.stub.server.BackendServer;

import java.util.concurrent.TimeUnit;

public class BookingTest extends BookingSteps {
    @Test
    public void speedyBookingReachesNearbyDrivers() {
        // The checks below compare the stored task with what the helper typed, including the notes
        // for the trip and the pick-up, an extra of 50 and no proposed driver.
        MainActivity main = speedy();
        JSONObject t = lastTask();
        assertEquals("No. 3, Zhongshan Rd, Taipei City Datong District", at(t, "pick_up.text"));
        assertEquals("Taipei 101", at(t, "to.text"));
        assertEquals("USER_PICK", at(t, "type"));
        assertEquals("Two bags", at(t, "note"));
        assertEquals("Gate 2", at(t, "pick_up.note"));
        assertEquals(50, Double.parseDouble(at(t, "extra")), 0);
        assertEquals("", at(t, "reservation_detail.driver_propose"));
        // The status line is formatted with the counts 1, 0 and 0, so the test only goes on once
        // the first request for offers has come back.
        waitUntil("offers asked", () -> text(main, R.id.status).equals(main.getString(R.string.speedy_acceptance_list_status, 1, 0, 0)));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // asked again every 10 s, but not while the person is away
        // Pausing and stopping the activity must halt the polling: ten seconds of looper time pass
        // while away, and the request count has to stay the same.
        awayFrom(main, () -> {
            long asked = asks();
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertEquals(asked, asks());
        });
    }

    /**
     * Each request for offers is counted by its log entry, found by the fragment's tag and the
     * exact message "getAcceptDriverList"; the check at 431 depends on the fragment logging one
     * entry per request.
     */
    private static long asks() {
        return ShadowLog.getLogsForTag(SpeedyAcceptanceListFragment.TAG).stream().filter(l -> l.msg.equals("getAcceptDriverList")).count();
    }

    @Test
    public void chooseDriverAmongOffers() {
        MainActivity main = speedy();
        String tid = at(lastTask(), "id");
        // The driver applies as "fb_501" with a token for raw id "501"; the checks at the end look
        // for pushes under that same "fb_501".
        apply(tid, "fb_501", token("driver", "501", "Fast Lee"));
        deliver(ME);
        ListView offers = list(main);
        waitUntil("offer", () -> offers.getAdapter().getCount() == 1);
        // With a null convertView the adapter builds a fresh first row, and clicking its detail
        // text opens the screen for choosing that driver.
        offers.getAdapter().getView(0, null, offers).findViewById(R.id.text_detail).performClick();
        assertTrue(fragment(main) instanceof SpeedyChooseDriverFragment);
        click(main, R.id.accept);
        // The confirm button is looked up inside the latest dialog, because that button lives in
        // the dialog and not in the activity.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick());
        waitUntil("ride screen", () -> fragment(main) instanceof PassengerTaskOnGoingFragment);
        // Accepting the offer moves the task to "user_pick_accept", and the chosen driver is told
        // through a SPEEDY_APPLY_SUCCESS push.
        assertEquals("user_pick_accept", at(lastTask(), "last_status"));
        assertTrue(pushes("fb_501").contains("SPEEDY_APPLY_SUCCESS"));
    }

    @Test
    public void cancelWhileWaitingForOffers() {
        MainActivity main = speedy();
        click(main, R.id.cancel);
        // Pressing OK before a reason is picked must be refused with the reason hint toast; the
        // dialog stays open for the next two steps.
        inDialog(main, R.id.btn_ok);
        assertEquals(main.getString(R.string.cancel_task_reason_hint), ShadowToast.getTextOfLatestToast());
        // Once a reason is picked, its text is stored on the task as the cancel message, which is
        // checked at 465.
        inDialog(main, R.id.rbtn_plan_changed);
        inDialog(main, R.id.btn_ok);
        waitUntil("cancelled", () -> "cancel".equals(at(lastTask(), "last_status")));
        assertEquals(main.getString(R.string.reason_plan_changed), at(lastTask(), "last_status_info.msg"));
    }

    @Test
    public void bookChosenDriver() {
        // The driver is placed 0.003 degrees of latitude north, about 0.003 × 111 km ≈ 333 m away,
        // which is near enough for the search to find one row.
        driverNear("502", "Chosen Wu", LAT + 0.003, LNG);
        MainActivity main = open(R.id.search);
        type(main, R.id.edit_query, "Chosen");
        click(main, R.id.submit);
        waitUntil("found", () -> list(main).getAdapter().getCount() == 1);
        openRow(main, DriverFragment.class);
        click(main, R.id.booking);
        assertTrue(fragment(main) instanceof NormalBookingFragment);
        startOnMap(main, "No. 5, Civic Blvd");
        endTyped(main, "Songshan Airport");
        // Start and end are already set, so the missing time is the only thing left to refuse.
        refused(main, R.string.booking_empty_time);
        pickTime(main);
        submit(main);
        assertEquals(main.getString(R.string.booking_submited_dialog_message), answer());
        assertEquals("SPECIFIED", at(lastTask(), "type"));
        assertEquals("fb_502", at(lastTask(), "driver.id"));
        // For a booking aimed at one driver, the push that driver gets carries the new task with
        // "status":"new".
        assertTrue(pushes("fb_502").contains("\"status\":\"new\""));
    }

    @Test
    public void reservation() {
        // At 0.05 degrees (about 5.6 km) the driver is further away than in the instant bookings,
        // yet the reservation push still reaches fb_503.
        driverNear("503", "Later Lin", LAT + 0.05, LNG);
        MainActivity main = open(R.id.reservation);
        assertTrue(fragment(main) instanceof ReservationFragment);
        route(main);
        refused(main, R.string.booking_empty_time);
        pickTime(main);
        submit(main);
        waitUntil("offers", () -> fragment(main) instanceof SpeedyAcceptanceListFragment);
        assertEquals("true", at(lastTask(), "reservation"));
        assertTrue(pushes("fb_503").contains("\"reservation\":true"));
    }

    @Test
    public void airportReservation() {
        // The driver is about 1.1 km away (0.01 degrees of latitude).
        driverNear("504", "Air Ho", LAT + 0.01, LNG);
        MainActivity main = open(R.id.reservation_airport);
        assertTrue(fragment(main) instanceof ReservationAirportFragment);
        // With pick-up chosen, the airport is the start and the start spinner shows; switching to
        // drop-off puts the airport at the end, so the start is then set on the map.
        main.findViewById(R.id.rbtn_pick_up).performClick();
        assertTrue(main.findViewById(R.id.spinner_start).isShown());
        main.findViewById(R.id.rbtn_drop_off).performClick();
        startOnMap(main, "No. 1, Ketagalan Blvd");
        pickTime(main);
        // The end spinner's default entry is refused with airport_default; entry 3 is the one that
        // ends up as "Taipei Songshan Airport" at 517.
        refused(main, R.string.airport_default);
        ((Spinner) main.findViewById(R.id.spinner_end)).setSelection(3);
        submit(main);
        waitUntil("offers", () -> fragment(main) instanceof SpeedyAcceptanceListFragment);
        assertEquals("Taipei Songshan Airport", at(lastTask(), "to.text"));
        assertEquals("true", at(lastTask(), "reservation_detail.airport"));
        assertTrue(pushes("fb_504").contains("\"airport\":true"));
    }

    @Test
    public void bookWithinTaxiLine() {
        // Both drivers are equally close, but only the first is a member of line g1, so the push
        // check at 539 tells the line's filter apart from mere distance.
        String member = driverNear("505", "Line Member", LAT + 0.002, LNG);
        driverNear("506", "Not Member", LAT + 0.002, LNG + 0.001);
        BackendServer.addFeatureGroup("g1", "Airport Line", LAT + 0.01, LNG, member);
        MainActivity main = open(R.id.taxiline);
        waitUntil("lines", () -> list(main).getAdapter().getCount() == 1);
        // The list must still hold one row after the page is opened again, so a second load
        // replaces the rows and does not add to them; two rows would make waitUntil time out after
        // 10 s.
        newIntent(main, new Intent(app, MainActivity.class).putExtra("page", "nearby_taxiline")); // opened anew, the location known
        waitUntil("lines again", () -> list(main).getAdapter().getCount() == 1);
        openRow(main, FeatureGroupsFragment.class);
        click(main, R.id.booking);
        pick(0);
        assertTrue(fragment(main) instanceof SpeedyBookingFragment);
        route(main);
        submit(main);
        sentTo(main, 1);
        assertEquals("g1", at(lastTask(), "taxiline"));
        // An empty JSON array means no push reached the driver outside the line.
        assertEquals("[]", pushes("fb_506"));
    }

    @Test
    public void bookAmongFavouriteDrivers() {
        String fav = driverNear("507", "Fav Tseng", LAT + 0.002, LNG);
        driverNear("508", "Other Kuo", LAT + 0.002, LNG + 0.001);
        // The favourite list belongs to a signed-in passenger, so this test signs in with a
        // verified phone before the server is given the favourite.
        home = signInVerifiedPassenger("601", "Pat Chen", "0912345678");
        post("/user/" + ME + "/favorites", userToken(), "{\"driver\":\"" + fav + "\"}");
        click(home, R.id.favorite);
        MainActivity main = follow(home);
        click(main, R.id.booking);
        pick(0);
        assertTrue(fragment(main) instanceof FavoriteInstantBookingFragment);
        route(main);
        submit(main);
        sentTo(main, 1);
        assertTrue(pushes(fav).contains("SPEEDY_NEW"));
        assertEquals("[]", pushes("fb_508"));
    }

    @Test
    public void rebookPastTask() throws Exception {
        driverNear("509", "Again Yu", LAT + 0.002, LNG);
        home = signInVerifiedPassenger("601", "Pat Chen", "0912345678");
        // The past task is created straight on the server with no token, its destination typed by
        // hand with no coordinates (0, 0).
        String past = at(post("https://api.example/speedy_task", null, "{\"user\":\"" + ME + "\",\"pick_up\":{\"text\":\"Old Home\",\"method\":\"map-edit\",\"loc\":{\"lat\":"
                + LAT + ",\"lng\":" + LNG + "}},\"to\":{\"text\":\"Old Office\",\"method\":\"manually\",\"loc\":{\"lat\":0,\"lng\":0}}}"), "task.id");
        // Cancelled by the passenger, the task is no longer ongoing and counts as past in the
        // booking record.
        status(past, "user", "cancel");
        click(home, R.id.booking_record);
        MainActivity main = follow(home);
        // The adapter can still be null while the record loads, so it is checked before its count.
        waitUntil("past task", () -> list(main).getAdapter() != null && list(main).getAdapter().getCount() == 1);
        openRow(main, PassengerTaskInfoFragment.class);
        waitUntil("rebooking button", () -> main.findViewById(R.id.btn_rebooking).isShown());
        click(main, R.id.btn_rebooking);
        pick(0);
        assertTrue(fragment(main) instanceof SpeedyBookingFragment);
        submit(main);
        sentTo(main, 1);
        JSONObject again = lastTask();
        assertNotEquals(past, at(again, "id"));
        assertEquals("Old Home", at(again, "pick_up.text"));
        assertEquals("Old Office", at(again, "to.text"));
    }

    @Test
    public void destinationFromPlaceSearch() {
        driverNear("510", "Place Pan", LAT + 0.002, LNG);
        MainActivity main = open(R.id.speedy);
        startOnMap(main, "No. 3, Zhongshan Rd");
        endSearched(main, "101");
        // After the place search the end shows the place name and its address; the checks at 592
        // and 593 then require the task to record the autocomplete method and the place's
        // latitude.
        assertEquals("Taipei 101, No. 7, Section 5, Xinyi Road, Taipei", text(main, R.id.end));
        submit(main);
        sentTo(main, 1);
        assertEquals("google-autocomplete", at(lastTask(), "to.method"));
        assertEquals("25.034", at(lastTask(), "to.loc.lat"));
    }

    @Test
    public void addressesFromFavouritesAndHistory() {
        // The first booking leaves an ongoing task and puts its pick-up into the history, which
        // the end picker offers at 611.
        MainActivity first = speedy();
        post("/user/" + ME + "/addresses", userToken(), "[{\"name\":\"Office\",\"text\":\"No. 9, Office Rd\",\"loc\":{\"lat\":25.06,\"lng\":121.52}}]");
        first.finish();
        returnTo(home, first);
        waitUntil("ongoing task badge", () -> home.findViewById(R.id.ongoing_count).isShown());
        // An ongoing task makes the reservation button ask first; the positive button goes on to
        // the reservation screen.
        click(home, R.id.reservation);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        MainActivity main = follow(home);
        click(main, R.id.startMap);
        // The second option of the start picker lists favourite addresses, where the one address
        // posted at 599 is the only row.
        pick(1);
        waitUntil("favourites", () -> fragment(main) instanceof FavLocationListFragment && list(main).getAdapter().getCount() == 1);
        openRow(main, ReservationFragment.class);
        click(main, R.id.endMap);
        pick(1);
        waitUntil("history", () -> fragment(main) instanceof HistoryListFragment && list(main).getAdapter().getCount() == 1);
        openRow(main, ReservationFragment.class);
        // The start comes from the favourite posted at 599, and the end from the first booking's
        // pick-up in the history, the same text checked at 419.
        assertEquals("No. 9, Office Rd", text(main, R.id.start));
        assertEquals("No. 3, Zhongshan Rd, Taipei City Datong District", text(main, R.id.end));
    }

    @Test
    public void fareEstimate() throws Exception {
        MainActivity main = open(R.id.speedy);
        startOnMap(main, "No. 3, Zhongshan Rd");
        endTyped(main, "Taipei 101");
        // A typed destination has no coordinates, so no estimate is possible until a searched
        // place gives it a location.
        assertTrue(main.findViewById(R.id.text_can_not_estimate).isShown());
        assertEquals(main.getString(R.string.estimate_info_error_destination_no_location), text(main, R.id.text_can_not_estimate));
        endSearched(main, "Taipei 101");
        waitUntil("estimate", () -> main.findViewById(R.id.layout_estimate_result).isShown());
        // The server is asked for the same route's distance in metres, the value the detail screen
        // is expected to show.
        int meters = call("GET", "/routes_estimate?from=" + LAT + "," + LNG + "&to=25.034,121.5645", null, null).getInt("distance");
        click(main, R.id.text_estimate_detail);
        assertTrue(fragment(main) instanceof FareEstimateFragment);
        // The metres become kilometres with at most one decimal: 4321 m gives 4.321 and is shown
        // as "4.3".
        assertTrue(text(main, R.id.duration_distance).contains(new java.text.DecimalFormat("#.#").format(meters / 1000.0)));
    }

    @Test
    public void speedyBookingRefusals() {
        MainActivity main = open(R.id.speedy);
        // Refusals come in form order: a missing start first, then a missing end, and only with
        // both set is the lack of a nearby driver reported (no driver is placed in this test).
        refused(main, R.string.booking_empty_start);
        startOnMap(main, "No. 3, Zhongshan Rd");
        refused(main, R.string.booking_empty_end);
        endTyped(main, "Taipei 101");
        refused(main, R.string.speedy_booking_no_driver_match);
    }

    @Test
    public void loginGateReplaysSpeedyBookingFromMap() {
        home = startApp();
        click(home, R.id.passenger);
        MainActivity main = follow(home);
        // The tag picker is a dialog fragment tagged "dialog"; item 2 in its list is the
        // pet-friendly tag checked at 656.
        click(main, R.id.relativeLayoutTagSpinnerContainer);
        ListView tags = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(android.R.id.list);
        tags.performItemClick(null, 2, 2);
        click(main, R.id.booking);
        // Booking while signed out opens the login page, so registration happens inside the same
        // activity that holds the half-made booking.
        registerPassenger(main, "601", "Pat Chen");
        click(main, R.id.btn_skip);
        verifyPhone(main, follow(main), "0912345678");
        // After login and the phone check, the booking made before is replayed, and the tag chosen
        // before login is kept.
        waitUntil("speedy booking", () -> fragment(main) instanceof SpeedyBookingFragment);
        assertEquals(main.getString(R.string.tag_pet_friendly), text(main, R.id.text_tag));
    }

    @Test
    public void phoneGateReplaysReservation() {
        // Signed in without a verified phone, so the reservation has to pass through the phone
        // check first.
        home = signInPassenger("601", "Pat Chen");
        click(home, R.id.reservation);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        MainActivity main = follow(home);
        // The reservation flow starts the phone check from the new activity; once the phone is
        // verified, the reservation screen opens without a second tap.
        verifyPhone(main, follow(main), "0912345678");
        waitUntil("reservation", () -> fragment(main) instanceof ReservationFragment);
    }
}
