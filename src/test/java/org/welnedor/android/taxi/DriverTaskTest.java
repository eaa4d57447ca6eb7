/*
 * Robolectric tests that walk the driver app through whole task flows: booking alerts, accepting,
 * applying, rejecting, withdrawing, navigating, noting, cancelling, archiving and reservation
 * reminders. Each outcome is checked both on screen and in the records BackendServer holds. Every
 * test uses helpers inherited from DriverSteps. Most call online() before touching da, create
 * tasks with book or specified, then click views and poll with waitUntil, because server replies
 * arrive asynchronously. Assertions read the server side back through offer, task and status, so a
 * request the app stops sending fails a field check rather than only a screen check.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welnedor.android.taxi.fragment.*;
import org.welnedor.android.taxi.service.DriverServiceDaemon;
import org.welnedor.stub.server.BackendServer;

/** The driver's tasks, from the dashboard, against the server. */
public class DriverTaskTest extends DriverSteps {
    @Test
    public void dashboardShowsCountsAreaAndStore() throws Exception {
        // The booking exists before online(), so the dashboard must count it on its first load;
        // the expected text is the ticket label with "(1)" appended.
        book(true);
        online();
        waitUntil("open count", () -> text(R.id.text_task_new).equals(s(R.string.driver_dashboard_ticket) + "(1)"));
        assertTrue("unread mark", shown(R.id.img_notification_task_new));
        waitUntil("area", () -> text(R.id.text_driver_location_info).contains("Taipei"));
        click(da, R.id.btn_qrcode);
        screen(DriverStoreUnavailableFragment.class);
    }

    @Test
    public void offlineStopsTheDaemonAndTheAlerts() throws Exception {
        online();
        click(da, R.id.btn_power_off);
        // Polls the server record before checking the screen, so the power-off request is known to
        // have arrived.
        waitUntil("offline", () -> me().optBoolean("offline"));
        assertTrue(shown(R.id.layout_power_off));
        // Going offline must stop DriverServiceDaemon; getNextStoppedService takes the earliest
        // stop Robolectric recorded, so a different service stopped first would fail this line.
        assertEquals(DriverServiceDaemon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        book(false);
        // A booking made while offline must leave no push queued for did.
        assertTrue("no alert while offline", BackendServer.peekPushes(did).isEmpty());
        click(da, R.id.text_power_on);
        waitUntil("online", () -> !me().optBoolean("offline"));
        assertFalse(shown(R.id.layout_power_off));
        daemon();
    }

    @Test
    public void alertSwitchesKeepAvailableWhileOneIsOnAndRollBackOnFailure() throws Exception {
        online();
        Switch realtime = da.findViewById(R.id.switch_speedy_notification);
        // Turning off only the real-time switch leaves available true, because the reservation
        // switch is still on; only when both are off does available become false.
        realtime.setChecked(false);
        toast(R.string.real_time_task_notification_off);
        assertFalse(me().getBoolean("notify_realtime"));
        assertTrue(me().getBoolean("available"));
        ((Switch) da.findViewById(R.id.switch_reservation_notification)).setChecked(false);
        toast(R.string.reservation_task_notification_off);
        assertFalse(me().getBoolean("available"));
        // With the server stopped, turning real-time back on fails; after 1.5 s the switch must
        // have flipped back off and the server value must still be false. The server is restarted
        // first so that the reads below can reach it.
        BackendServer.stop();
        realtime.setChecked(true);
        idle(1500);
        BackendServer.start();
        assertFalse("rolled back", realtime.isChecked());
        assertFalse(me().getBoolean("notify_realtime"));
    }

    @Test
    public void newTaskAlertAcceptWithMeter() throws Exception {
        online();
        String tid = book(0, 0.085); // 9.5 km away: 12 minutes or more
        alert();
        screen(DriverNewTaskNotificationFragment.class);
        assertEquals("Amy Lin", text(R.id.text_user_name));
        click(da, R.id.accept);
        // The driver picks the 15-minutes-plus option, and the stored offer must carry
        // estimate_time 15; the ack and show timestamps are only checked to be set.
        tap(R.id.radio_15_minutes_plus);
        tap(R.id.btn_apply_meter);
        tap(R.id.btn_ok);
        toast(R.string.speedy_driver_user_pick_applied);
        JSONObject offer = offer(tid);
        assertEquals(15, offer.getInt("estimate_time"));
        assertTrue(offer.getLong("ack_at") > 0 && offer.getLong("show_at") > 0);
        screen(DriverDashboardFragment.class);
    }

    @Test
    public void rejectAnAlertAndASpecifiedBookingWhichNeedsAReason() throws Exception {
        online();
        String tid = book(false);
        alert();
        screen(DriverNewTaskNotificationFragment.class);
        // A plain alert is rejected with no reason asked, and the server records driver_reject_at.
        click(da, R.id.cancel);
        toast(R.string.driver_public_speedy_task_rejected);
        assertTrue(offer(tid).getLong("driver_reject_at") > 0);
        String sid = specified(0.2);
        alert();
        screen(DriverNewTaskNotificationFragment.class);
        // A specified booking cannot be rejected bare: OK with nothing selected only gives the
        // reason hint, and the busy choice is then stored as the last status message.
        click(da, R.id.cancel);
        tap(R.id.btn_ok);
        toast(R.string.cancel_task_reason_hint);
        tap(R.id.rbtn_busy);
        tap(R.id.btn_ok);
        toast(R.string.task_rejected);
        assertEquals("reject", status(sid));
        assertEquals(s(R.string.reason_busy), task(sid).getJSONObject("last_status_info").getString("msg"));
    }

    @Test
    public void openTasksSortedAndHidden() throws Exception {
        // far and near differ in their first book argument and in distance; default order puts
        // near first, and pickup-time order must put far first.
        String far = book(3, 0.03), near = book(5, 0.005);
        online();
        click(da, R.id.holder_task_new);
        rows(2);
        assertEquals(near, item(0).getString("id")); // newest first
        click(da, R.id.text_task_sort_method);
        popup(R.string.task_sort_pickup_time);
        assertEquals(s(R.string.task_sort_pickup_time), text(R.id.text_task_sort_method));
        assertEquals(far, item(0).getString("id"));
        row(0);
        screen(DriverReservationTaskInfoFragment.class);
        // Hiding far from its detail page returns to the open list, which must then hold only
        // near.
        menu(R.id.item_hide);
        ok();
        screen(DriverTaskOpenListFragment.class);
        rows(1);
        assertEquals(near, item(0).getString("id"));
    }

    @Test
    public void applyToAReservationCountsItAsApplying() throws Exception {
        String tid = book(true);
        online();
        first(R.id.holder_task_new);
        waitUntil("apply", () -> shown(R.id.driver_reply_linearlayout_reservation));
        // Applying takes the task out of the open list (rows(0)) and adds it to the dashboard's
        // applying count with an unread mark.
        click(da, R.id.apply);
        tap(R.id.btn_ok);
        toast(R.string.speedy_driver_user_pick_applied);
        assertTrue(offer(tid).getLong("driver_accept_at") > 0);
        rows(0);
        back();
        waitUntil("applying count", () -> text(R.id.text_applying).equals(s(R.string.driver_dashboard_apply) + "(1)"));
        assertTrue("unread mark", shown(R.id.img_notification_applying));
    }

    @Test
    public void appliedTasksWithdrawnOnlyAfterThreeSeconds() throws Exception {
        String tid = book(true);
        online();
        // The application is made through the API, so the task is already in the applying list
        // when the screen opens.
        apply(tid, did, dt());
        first(R.id.holder_applying);
        waitUntil("my offer", () -> text(R.id.status).equals(s(R.string.speedy_driver_user_pick_applied)));
        // A cancel inside the first three seconds only shows a hint; sleep(3100) waits past that
        // window, after which cancel asks for confirmation and the server records
        // driver_cancel_at.
        click(da, R.id.cancel);
        toast(R.string.cancel_apply_task_hint);
        sleep(3100);
        click(da, R.id.cancel);
        ok();
        toast(R.string.speedy_driver_applied_cancel_success);
        assertTrue(offer(tid).getLong("driver_cancel_at") > 0);
        screen(DriverTaskApplyListFragment.class);
        rows(0);
    }

    @Test
    public void navigateNoteArriveComplete() throws Exception {
        online();
        String tid = picked();
        first(R.id.holder_processing);
        screen(DriverTaskInfoFragment.class);
        click(da, R.id.btn_navigation_start);
        // Choosing the first navigation option must start an ACTION_VIEW intent whose data
        // contains destination= followed by LAT + 0.001, written as Java prints that double.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent maps = shadowOf(da).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().contains("destination=" + (LAT + 0.001)));
        menu(R.id.edit_task_note);
        type(da, R.id.edit_note, "gate B");
        type(da, R.id.edit_fare, "250");
        // The fare typed as text must be stored as the integer 250 under driver_extra.
        click(da, R.id.btn_save);
        screen(DriverTaskInfoFragment.class);
        assertEquals(250, task(tid).getJSONObject("driver_extra").getInt("fare"));
        // Arrive and finish each need a confirmation, moving the status to arrived and then
        // complete, and ending on the passenger comment page.
        click(da, R.id.arrived);
        ok();
        toast(R.string.task_arrived);
        assertEquals("arrived", status(tid));
        click(da, R.id.finish);
        ok();
        toast(R.string.task_completed);
        assertEquals("complete", status(tid));
        screen(CommentPassengerFragment.class);
    }

    @Test
    public void ongoingListShowsTheRideNote() throws Exception {
        online();
        picked();
        click(da, R.id.holder_processing);
        screen(DriverTaskOngoingListFragment.class);
        rows(1);
        // Asks the adapter directly for the row at getHeaderViewsCount(), so header rows are
        // skipped and the first task row is built without waiting for layout.
        View tag = list().getAdapter().getView(list().getHeaderViewsCount(), null, list()).findViewById(R.id.tag);
        assertEquals(View.VISIBLE, tag.getVisibility());
        assertEquals("two，bags", ((TextView) tag).getText().toString());
    }

    @Test
    public void cancelNeedsAReason() throws Exception {
        online();
        String tid = picked();
        first(R.id.holder_processing);
        // Cancelling needs a confirmation, then a reason: an empty submit only shows the hint, and
        // the typed reason becomes last_status_info.msg.
        click(da, R.id.cancel);
        tap(R.id.btn_ok);
        screen(DriverCancelTaskFragment.class);
        click(da, R.id.btn_submit);
        toast(R.string.cancel_task_reason_hint);
        type(da, R.id.editTextReason, "car broke down");
        click(da, R.id.btn_submit);
        ok();
        toast(R.string.task_canceled);
        assertEquals("car broke down", task(tid).getJSONObject("last_status_info").getString("msg"));
    }

    @Test
    public void historyAndArchive() throws Exception {
        online();
        String tid = picked();
        // The passenger cancels with a message, which the history entry's status must show.
        status(tid, "user", "cancel", "plans changed");
        first(R.id.holder_history);
        waitUntil("status", () -> text(R.id.status).contains("plans changed"));
        menu(R.id.archive);
        ok();
        toast(R.string.task_archive_done);
        // Archiving must empty the history on the server as well as in the list.
        assertEquals(0, call("GET", "/driver/" + did + "/task/history", dt(), null).getJSONArray("list").length());
        screen(DriverTaskHistoryListFragment.class);
        rows(0);
    }

    @Test
    public void reminderBeforeAPickedReservationAlsoAfterBoot() throws Exception {
        online();
        String tid = book(true);
        // The reminder is due one hour (3,600,000 ms) before the pickup time.
        long remind = task(tid).getJSONObject("pick_up").getLong("time") - 3600_000;
        apply(tid, did, dt());
        pick(tid, did, ut);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertThrows(AssertionError.class, () -> reminder(am)); // set only when the push comes
        alert();
        assertEquals(remind, reminder(am).getTriggerAtMs());
        am.cancel(reminder(am).operation); // the device restarts
        // The boot broadcast is limited to the app's package; afterwards the same trigger time
        // must be scheduled again, so the reminder survives the alarm being cleared.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(100);
        assertEquals(remind, reminder(am).getTriggerAtMs());
        // Firing the alarm posts the reminder; the last intent in its back stack must open
        // DriverActivity on the ongoing list showing this task.
        reminder(am).operation.send();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitUntil("reminder", () -> shadowOf(nm).getNotification(2) != null);
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals(s(R.string.driver_reservation_task_remind_title), title(n));
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        da = launch(DriverActivity.class, stack[stack.length - 1]);
        screen(DriverTaskOngoingListFragment.class);
        rows(1);
        assertEquals(tid, item(0).getString("id"));
    }

    @Test
    public void acceptedSpecifiedReservationIsRemindedAfterBootToo() throws Exception {
        online();
        // Same reminder rule for a specified booking, but here acceptance happens through the
        // alert and the detail page rather than the API.
        String sid = specified(5);
        long remind = task(sid).getJSONObject("pick_up").getLong("time") - 3600_000;
        alert();
        screen(DriverTaskOpenListFragment.class);
        row(0);
        waitUntil("accept", () -> shown(R.id.driver_reply_linearlayout_sepcify));
        click(da, R.id.accept);
        tap(R.id.btn_ok);
        waitUntil("accepted", () -> "accept".equals(status(sid)));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        am.cancel(reminder(am).operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(100);
        assertEquals(remind, reminder(am).getTriggerAtMs());
    }

    @Test
    public void myLocationOnTheMap() throws Exception {
        online();
        click(da, R.id.layout_driver_location);
        screen(LocationFragment.class);
        // The location page must show one marker with the camera on LAT/LNG within 1e-6, with
        // navigation and address search hidden; confirm returns to the dashboard.
        GoogleMap map = ((MapView) da.findViewById(R.id.map)).getMap();
        assertEquals(1, map.markersForTest().size());
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-6);
        assertFalse(da.findViewById(R.id.navigation).isShown() || da.findViewById(R.id.address_query).isShown());
        click(da, R.id.confirm);
        screen(DriverDashboardFragment.class);
    }
}
