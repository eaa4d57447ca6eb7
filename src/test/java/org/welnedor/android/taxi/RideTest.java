/*
 * Passenger UI tests built on RideSteps. Each test calls people(), usually creates a ride, goes in
 * from the home screen and acts on the UI. It then checks the screen and the server's record
 * through task(), mine() or call(). The network-error tests stop BackendServer before a list loads
 * and start it again before tapping reload. Pushes are delivered to Amy's id and opened through
 * their notifications, as a person would.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.welnedor.android.taxi.fragment.*;
import org.welnedor.stub.server.BackendServer;

import java.util.List;

/** Areas E, G, H and I: the passenger's rides, favourites, ratings and chat, from the home screen. */
public class RideTest extends RideSteps {
    void info(String tid) {
        open(tid);
        // Waits until the detail fragment is in front, so the views looked up next exist.
        screen(PassengerTaskInfoFragment.class);
    }

    GoogleMap map() { return ((MapView) main.findViewById(R.id.map)).getMap(); }

    /**
     * Sharing goes through a chooser, so the shared text is the EXTRA_TEXT of the intent wrapped
     * inside it.
     */
    String shared() { return started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT); }

    /**
     * The comment is typed before submitting; an empty string tests the rule for low ratings.
     */
    void rate(int stars, String comment) {
        ((RatingBar) main.findViewById(R.id.ratingBar)).setRating(stars);
        type(R.id.editTextComment, comment);
        tap(R.id.btn_submit);
    }

    @Test
    public void bookingRecordListsTasksAndRetriesAfterANetworkError() throws Exception {
        people();
        // One finished ride and one accepted ride, so the record holds exactly two tasks.
        ride(120, "accept", "arrived", "complete");
        String open = ride(180, "accept");
        // With the server down the list load fails, showing the error text and the reload button.
        BackendServer.stop();
        home(R.id.booking_record);
        waitUntil("error", () -> shown(R.id.reloadButton));
        assertEquals(s(R.string.task_list_network_error), text(R.id.emptyTipText));
        BackendServer.start();
        tap(R.id.reloadButton);
        waitUntil("two tasks", () -> list().getCount() == 2);
        // Row 0 is built through the adapter, so the driver name is checked as it would be drawn.
        assertEquals("Ben Chen", ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.driver_name)).getText());
        info(open);
        assertEquals(s(R.string.user_task_info_status_driver_accept), text(R.id.status));
    }

    @Test
    public void taskDetailSharesRoutesCallsFavesCancelsAndArchives() throws Exception {
        people();
        String tid = ride(120, "accept");
        info(tid);
        menu(R.id.share_task);
        // The shared text is the task's public link, ending in the task id.
        assertEquals("https://findtaxi.example/t/" + tid, shared());
        tap(R.id.route_planning);
        // Route planning starts from the pick-up, which ride() puts at the device's LAT and LNG.
        assertTrue(started().getDataString().startsWith("https://www.google.com/maps/dir/?api=1&origin=" + LAT + "," + LNG));
        tap(R.id.btn_phone);
        // The dial intent uses the phone number Ben gave at signup.
        assertEquals("tel:0922000111", started().getDataString());
        tap(R.id.btn_fav);
        ok();
        waitUntil("faved", () -> text(R.id.btn_fav).equals(s(R.string.faved)));
        assertEquals(did, mine("favorites").getJSONObject(0).getJSONObject("driver").getString("id"));
        tap(R.id.btn_cancel_task);
        inDialog(R.id.btn_ok);
        // OK with no reason chosen only shows the hint; the dialog stays open for the next taps.
        assertEquals(s(R.string.cancel_task_reason_hint), toast());
        inDialog(R.id.rbtn_plan_changed);
        inDialog(R.id.btn_ok);
        // The chosen reason's text is stored on the task as last_status_info.msg.
        waitUntil("cancelled", () -> s(R.string.reason_plan_changed).equals(task(tid).optJSONObject("last_status_info").optString("msg")));
        info(tid);
        menu(R.id.archive);
        ok();
        screen(PassengerTaskListFragment.class);
        assertEquals(s(R.string.task_archive_done), toast());
        // Archiving removes the cancelled task from the history.
        assertEquals(0, mine("task/history").length());
    }

    @Test
    public void ongoingTaskShowsTheDriverOnTheMap() throws Exception {
        people();
        open(ride(10, "accept"));
        // An accepted ride that is soon due opens the ongoing-task screen, not the detail screen.
        assertEquals("ongoing_task", screen(PassengerTaskOnGoingFragment.class).getTag());
        // Ben is 0.01 degree north, so a camera centre beyond LAT + 0.005 shows the map has moved
        // to him.
        waitUntil("driver located", () -> map().getCameraPosition().target.latitude > LAT + 0.005 && shown(R.id.distanceHolder));
        assertEquals(2, map().markersForTest().size());
        assertEquals("ABC-2001", ((TextView) map().infoWindowForTest().findViewById(R.id.text_plate)).getText());
        // 0.01 degree of latitude is about 1.11 km, shown as "1.1".
        assertEquals("1.1", text(R.id.distance));
        tap(R.id.text_detail);
        screen(PassengerTaskInfoFragment.class);
    }

    @Test
    public void followingTheDriverOnItsOwnMap() throws Exception {
        people();
        open(ride(10, "accept"));
        screen(PassengerTaskOnGoingFragment.class);
        waitUntil("distance", () -> shown(R.id.distanceHolder));
        tap(R.id.distanceHolder);
        screen(DriverTracerFragment.class);
        waitUntil("driver", () -> map().getCameraPosition().target.latitude > LAT + 0.005);
        // Ben moves to 0.002 degree north, about 0.22 km, so after refresh the centre falls below
        // the LAT + 0.005 mark.
        moveDriver(LAT + 0.002);
        menu(R.id.refresh);
        waitUntil("moved", () -> map().getCameraPosition().target.latitude < LAT + 0.005);
        assertTrue(toast().startsWith(s(R.string.task_driver_distance_hint)));
    }

    @Test
    public void noteAndFareAreSavedOnTheTask() throws Exception {
        people();
        String tid = ride(120, "accept");
        info(tid);
        menu(R.id.edit_task_note);
        screen(PassengerTaskNoteFragment.class);
        type(R.id.edit_note, "two bags");
        type(R.id.edit_fare, "350");
        tap(R.id.btn_save);
        screen(PassengerTaskInfoFragment.class);
        JSONObject extra = task(tid).getJSONObject("user_extra");
        assertEquals("two bags", extra.getString("note"));
        // The fare is stored as a number, though it was typed as text.
        assertEquals(350, extra.getInt("fare"));
        waitUntil("shown", () -> shown(R.id.layout_fare_note));
        // The fare line is the formatted fare string, then ", " and the note.
        assertEquals(s(R.string.fare_and_note_info, "350") + ", two bags", text(R.id.text_fare_note));
    }

    @Test
    public void aMessagePushOpensTheTaskAndItsChat() throws Exception {
        people();
        String tid = ride(120, "accept");
        post("/driver/" + did + "/task/" + tid + "/message", dt, new JSONObject().put("message", "Running late"));
        assertEquals(1, deliver(uid));
        main = follow(open(notification("Running late").contentIntent));
        screen(MessageChatFragment.class);
        waitUntil("message", () -> list().getCount() == 1);
        // Popping the chat reveals the task detail underneath, whose "item" argument holds the
        // task's JSON.
        main.getSupportFragmentManager().popBackStack();
        assertTrue(screen(PassengerTaskInfoFragment.class).getArguments().getString("item").contains("\"id\":\"" + tid + "\""));
    }

    @Test
    public void chatWithTheDriver() throws Exception {
        people();
        String tid = ride(120, "accept");
        info(tid);
        waitUntil("message button", () -> shown(R.id.holder_message));
        tap(R.id.btn_message);
        screen(MessageChatFragment.class);
        assertEquals("Ben Chen", main.getSupportActionBar().getTitle());
        tap(R.id.btn_send);
        // Sending an empty message only shows a hint; the list stays empty.
        assertEquals(s(R.string.message_input_empty_hint), toast());
        type(R.id.edit_message, "I am at gate 2");
        tap(R.id.btn_send);
        waitUntil("sent", () -> list().getCount() == 1 && text(R.id.edit_message).isEmpty());
        assertEquals("I am at gate 2", call("GET", "/task/" + tid + "/message", ut, null).getJSONArray("list").getJSONObject(0).getString("message"));
        post("/driver/" + did + "/task/" + tid + "/message", dt, new JSONObject().put("message", "Two minutes"));
        assertEquals(1, deliver(uid));
        waitUntil("reply", () -> list().getCount() == 2);
        assertEquals("Two minutes", ((JSONObject) list().getItemAtPosition(1)).optString("message"));
        // While the chat is open, the reply is added to the list and no notification is posted.
        assertTrue("no notification while chatting", notifications().isEmpty());
    }

    // ---- favourites

    @Test
    public void favouriteDriversNearestFirst() throws Exception {
        people();
        String cal = account("driver", "2002", "Cal Wu").getString("id");
        // Cal is 0.03 degree north, about 3.3 km, which is farther than Ben at about 1.1 km.
        BackendServer.locationDatagram(new JSONObject().put("id", cal).put("loc", new JSONObject().put("lat", LAT + 0.03).put("lng", LNG)).toString());
        String dee = account("driver", "2003", "Dee Ko").getString("id"); // never located
        for (String d : new String[]{cal, dee, did}) post("/user/" + uid + "/favorites", ut, new JSONObject().put("driver", d));
        BackendServer.stop();
        home(R.id.favorite);
        screen(FavFragment.class);
        waitUntil("error", () -> shown(R.id.reloadButton));
        BackendServer.start();
        tap(R.id.reloadButton);
        // Three favourites load after the reload; Dee, who has no location, is listed last.
        waitUntil("three", () -> list().getCount() == 3);
        assertEquals("Dee Ko", ((TextView) list().getAdapter().getView(2, null, list()).findViewById(R.id.name)).getText());
        list().performItemClick(null, 0, 0);
        screen(DriverFragment.class);
        // Row 0 is the nearest favourite, Ben.
        waitUntil("nearest", () -> text(R.id.name).equals("Ben Chen"));
    }

    @Test
    public void addAndRemoveAFavouriteDriver() throws Exception {
        people();
        home(R.id.search);
        type(R.id.edit_query, "Ben");
        tap(R.id.submit);
        waitUntil("result", () -> list() != null && list().getCount() == 1);
        list().performItemClick(null, 0, 0);
        screen(DriverFragment.class);
        waitUntil("fav button", () -> text(R.id.btn_fav).equals(s(R.string.driver_add_fav)));
        tap(R.id.btn_fav);
        ok();
        // Confirming adds the favourite: the button turns to remove and the count reads 1.
        waitUntil("faved", () -> text(R.id.btn_fav).equals(s(R.string.driver_remove_fav)) && text(R.id.fav_count).equals("1"));
        assertEquals(1, mine("favorites").length());
        tap(R.id.btn_fav);
        waitUntil("removed", () -> text(R.id.fav_count).equals("0"));
        assertEquals(s(R.string.driver_remove_fav_success), toast());
        assertEquals(0, mine("favorites").length());
    }

    @Test
    public void manageFavouriteAddresses() throws Exception {
        people();
        home(R.id.setting);
        tap(R.id.fav_address_edit);
        screen(FavLocationListFragment.class);
        menu(R.id.menu_add_fav_addr);
        screen(FavLocationInfoFragment.class);
        tap(R.id.btn_save);
        // Saving without a name is refused with a toast.
        assertEquals(s(R.string.add_to_fav_need_name), toast());
        type(R.id.edit_name, "Home");
        tap(R.id.edit_text);
        pick(0); // on the map
        screen(BookingLocationPickerAreaFragment.class);
        waitUntil("area", () -> text(R.id.text_area).length() > 0);
        tap(R.id.confirm);
        screen(BookingAddressEditFragment.class);
        type(R.id.edit_detail_address, "No. 3, Zhongshan Rd");
        tap(R.id.confirm);
        screen(FavLocationInfoFragment.class);
        assertTrue(text(R.id.edit_text).startsWith("No. 3, Zhongshan Rd"));
        tap(R.id.btn_save);
        screen(FavLocationListFragment.class);
        JSONObject home = mine("addresses").getJSONObject(0);
        assertEquals("Home", home.getString("name"));
        // The area picker starts at the device, so the saved point is within 0.001 degree of LAT.
        assertEquals(LAT, home.getJSONObject("loc").getDouble("lat"), 0.001);
        waitUntil("listed", () -> list().getCount() == 1);
        // The row's more button opens a pop-up menu, whose delete item asks for confirmation.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.img_more).performClick();
        popupItem(s(R.string.dialog_del_fav_item));
        ok();
        waitUntil("deleted", () -> s(R.string.del_from_fav_success).equals(toast()));
        assertEquals(0, mine("addresses").length());
    }

    @Test
    public void saveATaskAddressAsAFavourite() throws Exception {
        people();
        info(ride(120, "accept"));
        // The first pass leaves the name empty and is refused; the second saves it as "Station".
        for (String name : new String[]{"", "Station"}) {
            tap(R.id.startContainer);
            pick(1); // add to favourites
            ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
            ok();
            if (name.isEmpty()) assertEquals(s(R.string.add_to_fav_need_name), toast());
        }
        waitUntil("saved", () -> s(R.string.add_to_fav_success).equals(toast()));
        JSONObject a = mine("addresses").getJSONObject(0);
        assertEquals("Station", a.getString("name"));
        // The address saved is the task's pick-up text.
        assertEquals("Taipei Main Station", a.getString("text"));
        // The refused attempt saved nothing, so only one address exists.
        assertEquals(1, mine("addresses").length());
    }

    // ---- ratings, reports, blocking, NPS

    @Test
    public void completeTheRideThenRateTheDriver() throws Exception {
        people();
        String tid = ride(120, "accept", "arrived");
        app.getSharedPreferences("rating", 0).edit().putInt(PassengerActivity.INVITE_SHARED_COUNT, 2).commit(); // two rides rated before
        info(tid);
        menu(R.id.complete_task);
        ok();
        screen(CommentFragment.class);
        assertEquals("complete", task(tid).getString("last_status"));
        // Two stars with no comment is refused with a hint.
        rate(2, "");
        assertEquals(s(R.string.service_rating_low_hint), toast());
        rate(5, "Smooth ride");
        ok();
        waitUntil("rated", () -> s(R.string.submit_rating_success).equals(toast()));
        JSONObject c = task(tid).getJSONObject("driver_comment");
        assertEquals(5, c.getInt("rank"));
        assertEquals("Smooth ride", c.getString("comment"));
        List<Dialog> prompts = ShadowDialog.getShownDialogs();
        // The app-rating prompt is shown second to last and the share prompt last, so the OK below
        // answers the share prompt.
        assertEquals(s(R.string.rating_app_message), message(prompts.get(prompts.size() - 2)));
        assertEquals(s(R.string.share_app_message), message(prompts.get(prompts.size() - 1)));
        ok();
        assertEquals("https://share.example/share/android", shared());
        // Clearing main makes open() start again from the home screen.
        main = null;
        info(tid);
        waitUntil("edit button", () -> shown(R.id.comment_edit));
        tap(R.id.comment_edit);
        screen(CommentFragment.class);
        rate(4, "Fine ride");
        ok();
        // Editing replaces the rating on the same task; the rank reads 4.
        waitUntil("edited", () -> task(tid).optJSONObject("driver_comment").optInt("rank") == 4);
    }

    @Test
    public void rateATaxiLine() throws Exception {
        people();
        // The taxi line is placed 0.01 degree north of the device and includes Ben.
        BackendServer.addFeatureGroup("g1", "Airport Line", LAT + 0.01, LNG, did);
        home(R.id.taxiline);
        waitUntil("lines", () -> list() != null && list().getCount() == 1);
        list().performItemClick(null, 0, 0);
        screen(FeatureGroupsFragment.class);
        tap(R.id.comment);
        screen(CommentFeatureGroupFragment.class);
        rate(4, "Always on time");
        ok();
        screen(FeatureGroupsFragment.class);
        JSONObject c = call("GET", "/feature_group/g1/comments", null, null).getJSONArray("list").getJSONObject(0);
        assertEquals(4, c.getInt("rank"));
        assertEquals("Always on time", c.getString("comment"));
    }

    @Test
    public void reportTheDriver() throws Exception {
        people();
        info(ride(120, "accept"));
        tap(R.id.driver_report_img);
        screen(ReportDriverFragment.class);
        tap(R.id.btn_submit);
        // Submitting with no category is refused with a toast.
        assertEquals(s(R.string.report_category), toast());
        android.widget.Spinner category = main.findViewById(R.id.spinner_category);
        category.setSelection(4); // other, with no text
        tap(R.id.btn_submit);
        assertEquals(s(R.string.report_message_title), toast());
        category.setSelection(1); // no show
        tap(R.id.btn_submit);
        screen(PassengerTaskInfoFragment.class);
        assertEquals(s(R.string.report_submit_success), toast());
        // A no-show report raises the driver's no_show_count to 1.
        assertEquals(1, call("GET", "/driver/" + did, null, null).getInt("no_show_count"));
    }

    @Test
    public void blockThenUnblockTheDriver() throws Exception {
        people();
        info(ride(120, "accept"));
        tap(R.id.driver_blacklist);
        screen(BlockDriverFragment.class);
        tap(R.id.btn_submit);
        // A block needs a reason; submitting without one only shows a warning.
        assertEquals(s(R.string.dialog_add_blacklist_warning), toast());
        type(R.id.editTextblock, "Rude");
        tap(R.id.btn_submit);
        screen(PassengerTaskInfoFragment.class);
        assertEquals(did, mine("blacklist").getJSONObject(0).getJSONObject("driver").getString("id"));
        assertEquals("Rude", text(R.id.block_reason));
        // The detail screen then shows the reason, and the button switches to unblock.
        assertEquals(s(R.string.unblock_driver), text(R.id.driver_blacklist));
        tap(R.id.driver_blacklist);
        ok();
        waitUntil("unblocked", () -> s(R.string.block_driver).equals(text(R.id.driver_blacklist)));
        assertEquals(0, mine("blacklist").length());
    }

    @Test
    public void afterARideTheScoreSurveyThenTheStoreReview() throws Exception {
        people();
        String tid = ride(120, "accept");
        info(tid);
        tap(R.id.btn_cancel_task);
        inDialog(R.id.rbtn_plan_changed);
        inDialog(R.id.btn_ok);
        waitUntil("cancelled", () -> "cancel".equals(task(tid).optString("last_status")));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm();
        // Cancelling the ride schedules the score survey for a later time.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        alarm.operation.send(); // the alarm goes off
        idle(100);
        main = follow(open(notification(s(R.string.invite_score_title)).contentIntent));
        screen(NetPromoterScoreFragment.class);
        tap(R.id.btn_complete);
        // Finishing the survey without a score is refused with a hint.
        assertEquals(s(R.string.select_score_hint), toast());
        main.findViewById(R.id.radio_9).performClick();
        type(R.id.edit_reason, "Quick pick-ups");
        tap(R.id.btn_complete);
        screen(InviteRatingShareFragment.class);
        tap(R.id.btn_rating);
        waitUntil("store", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The rating button opens the store page of this app's package.
        assertEquals("https://play.google.com/store/apps/details?id=org.welnedor.android.taxi", started().getDataString());
        JSONObject score = new JSONArray(BackendServer.scores(uid)).getJSONObject(0);
        assertEquals(9, score.getInt("score"));
        assertEquals("Quick pick-ups", score.getString("reason"));
        // The server keeps the score, the reason and that a store review was asked for.
        assertTrue(score.getBoolean("review"));
    }
}
