/*
 * Drives pushes from the stub backend to this device and checks where each one surfaces: a
 * notification, a pop-up activity, a screen or an alarm, or nothing at all. Each test starts from
 * one signed-in role through startApp, driverHere or passengerHere. It then makes the server queue
 * pushes through bookings, status changes, messages and payments, delivers them to an account id
 * or topic, and asserts the outcome. BackendServer.takePushes drains pushes queued by setup steps,
 * so the next deliver count covers only the step under test. The taxi flags set by
 * setCanNotifyNewTask and setOnTopMessageTaskId are shared state that decides whether a push may
 * open a pop-up.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.welnedor.android.taxi.fragment.DriverSystemMessageListFragment;
import org.welnedor.android.taxi.fragment.PassengerCommentListFragment;
import org.welnedor.stub.host.ShadowFirebaseMessaging;
import org.welnedor.stub.server.BackendServer;

/** Each push reaches its notification, pop-up or screen; stale or misdirected ones are dropped. */
public class PushTest extends DeviceTest {

    @Test
    public void systemMessageTopicOpensTheNewsOnHome() {
        startApp();
        // The topic subscription must already exist after start-up, because a push sent to
        // /topics/SYSTEM_MESSAGE only reaches subscribed devices.
        assertTrue(ShadowFirebaseMessaging.isSubscribed("SYSTEM_MESSAGE"));
        BackendServer.adminPush("/topics/SYSTEM_MESSAGE", "SYSTEM_MESSAGE", "Service paused on Sunday night");
        // Delivery here is by topic name, not by account id, so it works before anyone signs in.
        assertEquals(1, deliver("/topics/SYSTEM_MESSAGE"));
        follow(open(notification(app.getString(R.string.notification_system_title)).contentIntent)); // FindTaxi passes it on to ChooseRole
        // The news text comes back as the message of a plain dialog on the home screen.
        assertEquals("Service paused on Sunday night", dialogText(android.R.id.message));
    }

    @Test
    public void driverNoticesOpenTheDriverSide() throws Exception {
        // The notice is addressed to the account while no driver is signed in on the device.
        BackendServer.addSystemMessage("fb_2001", "NOTICE", "nobody is signed in");
        assertEquals(1, deliver("fb_2001"));
        // The push was delivered, yet no notification carries its text, so notices for a
        // signed-out driver are dropped.
        assertEquals(0, count("nobody"));
        String did = driverHere("2001", "Ben Chen");
        start(new Intent(app, DriverActivity.class));
        assertTrue(ShadowFirebaseMessaging.isSubscribed("DRIVER_SYSTEM_MESSAGE"));
        // Three pushes follow: a system notice, then two admin pushes of different types.
        BackendServer.addSystemMessage(did, "NOTICE", "Your licence photo was approved");
        BackendServer.adminPush(did, "ADMIN", "Please update your plate photo");
        BackendServer.adminPush(did, "APP_UPDATE", "Version 9 is out");
        JSONObject amy = account("user", "1001", "Amy Lin");
        // Amy enters Ben's referral code, which makes the server queue a fourth push for Ben; that
        // is why four are delivered below.
        String code = new JSONObject(BackendServer.record("driver", did)).getString("referral_code");
        call("PUT", "/user/" + amy.getString("id"), amy.getString("token"), new JSONObject().put("referral_code", code));
        assertEquals(4, deliver(did));
        // The system notice opens the driver's message list; the admin, update and referral pushes
        // open dialogs instead.
        assertTrue(fragment(open(notification("licence photo").contentIntent)) instanceof DriverSystemMessageListFragment);
        // Each pair holds a fragment of the notification text and the expected start of the
        // dialog's message.
        String[][] dialogs = {{"plate photo", "Please update your plate photo"}, {"Version 9", "Version 9 is out"}, {"referral code", "Amy Lin joined"}};
        for (String[] d : dialogs) {
            open(notification(d[0]).contentIntent);
            assertTrue(dialogText(android.R.id.message).startsWith(d[1]));
        }
    }

    @Test
    public void newBookingsReachTheDriverUnlessStale() throws Exception {
        String did = driverHere("2001", "Ben Chen");
        JSONObject amy = account("user", "1001", "Amy Lin");
        String uid = amy.getString("id");
        // Both bookings are open (no driver); the second has a negative offset, which the test
        // treats as a pick-up already past.
        String tid = book(uid, null, 5), stale = book(uid, null, -1);
        assertEquals(2, deliver(did));
        for (String t : new String[]{tid, stale}) {
            // The server records an acknowledgement from this driver for both tasks, so the stale
            // one is received and acked even though it is not shown.
            waitUntil("ack", () -> !call("GET", "/task/" + t + "/acceptance/" + did, amy.optString("token"), null).isNull("ack_at"));
        }
        String newTask = app.getString(R.string.notification_new_task_title);
        // Only one new-task notification exists: the stale booking produced none.
        assertEquals(1, count(newTask));
        assertTrue(text(notification(newTask)).contains("Amy Lin"));
        // Exactly one activity starts, DriverActivity, and its "data" extra names the fresh task;
        // the next check proves the stale one started nothing.
        Intent shown = nextStarted();
        assertEquals(DriverActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(tid, new JSONObject(shown.getStringExtra("data")).getString("task"));
        assertNull(nextStarted());
        String mine = book(uid, did, 30); // a booking of this driver: a status push "new"
        book(uid, did, -1);
        assertEquals(2, deliver(did));
        JSONObject data = new JSONObject(nextStarted().getStringExtra("data"));
        assertEquals("NEW", data.getString("type"));
        // The task in the status push is the upcoming booking; the past one (offset -1) again
        // starts nothing.
        assertEquals(mine, data.getString("task"));
        assertNull(nextStarted());
        taxi.setCanNotifyNewTask(false); // a dialog that must stay on top is showing
        book(uid, did, 30);
        book(uid, null, 5);
        assertEquals(2, deliver(did));
        // With the flag off, neither push may start an activity over the dialog.
        assertNull(nextStarted());
        // The open booking still adds a new-task notification, so the count rises from 1 to 2.
        assertEquals(2, count(newTask));
    }

    @Test
    public void applyOutcomesPopUpForTheDriver() throws Exception {
        String did = driverHere("2001", "Ben Chen"), dt = taxi.getDriverToken();
        JSONObject amy = account("user", "1001", "Amy Lin"), cal = account("driver", "2002", "Cal Wu");
        String uid = amy.getString("id"), ut = amy.getString("token"), d2 = cal.getString("id");
        // tid has its pick-up two hours out, which leaves room for a reminder one hour before it;
        // lost is contested by a second driver.
        String tid = book(uid, null, 120), lost = book(uid, null, 5);
        apply(tid, did, dt);
        apply(lost, did, dt);
        apply(lost, d2, cal.getString("token"));
        // Drains the pushes caused by the applications, so the next deliver counts only Amy's
        // pick.
        BackendServer.takePushes(did);
        pick(tid, did, ut);
        assertEquals(1, deliver(did));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        long pickUp = call("GET", "/task/" + tid, ut, null).getJSONObject("pick_up").getLong("time");
        // The reminder is set one hour (3,600,000 ms) before pick-up: a pick-up at time T gives an
        // alarm at T − 3,600,000.
        assertEquals(pickUp - 3_600_000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        // Being picked opens a pop-up showing the passenger's name; its OK leads to DriverActivity
        // and the task-info fragment tagged "callinfo".
        DialogPopupActivity popup = start(nextStarted());
        assertTrue(dialogText(R.id.text_task_info).contains("Amy Lin"));
        clickInDialog(R.id.btn_ok);
        DriverActivity da = follow(popup);
        waitUntil("task info", () -> "callinfo".equals(fragment(da).getTag()));
        status(tid, "user", "cancel", null);
        assertEquals(1, deliver(did));
        // The passenger's cancellation removes the pick-up reminder.
        assertNull(shadowOf(am).getNextScheduledAlarm());
        popup = start(nextStarted());
        assertEquals(app.getString(R.string.speedy_task_dialog_title_apply_cancel), dialogText(R.id.text_title));
        clickInDialog(R.id.btn_ok);
        // OK on the cancel pop-up starts an activity carrying the task id as "taskId".
        assertEquals(tid, shadowOf(popup).getNextStartedActivity().getStringExtra("taskId"));
        // Amy picks the other driver for lost, so Ben gets the apply-failed pop-up; its OK only
        // finishes the pop-up.
        pick(lost, d2, ut);
        assertEquals(1, deliver(did));
        popup = start(nextStarted());
        assertEquals(app.getString(R.string.speedy_driver_apply_fail), dialogText(R.id.text_title));
        clickInDialog(R.id.btn_ok);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void passengerMessageAndPaymentPopUpForTheDriver() throws Exception {
        String did = driverHere("2001", "Ben Chen");
        JSONObject amy = account("user", "1001", "Amy Lin");
        String uid = amy.getString("id"), ut = amy.getString("token");
        // A booking assigned to Ben that he accepts; the accept pushes are drained so only chat
        // and payment pushes are counted.
        String tid = book(uid, did, 30);
        status(tid, "driver", "accept", null);
        BackendServer.takePushes(did);
        post("/user/" + uid + "/task/" + tid + "/message", ut, new JSONObject().put("message", "I am at gate 2"));
        assertEquals(1, deliver(did));
        // The chat message becomes a notification and also a pop-up titled with the passenger's
        // name.
        assertEquals(1, count("I am at gate 2"));
        DialogPopupActivity popup = start(nextStarted());
        assertEquals("Amy Lin", dialogText(R.id.text_title));
        clickInDialog(R.id.btn_ok);
        DriverActivity da = follow(popup);
        waitUntil("chat", () -> "message".equals(fragment(da).getTag()));
        // The id ends in "_driver", so it names the driver's chat for this task.
        taxi.setOnTopMessageTaskId(tid + "_driver"); // the chat is in front
        post("/user/" + uid + "/task/" + tid + "/message", ut, new JSONObject().put("message", "Here now"));
        assertEquals(1, deliver(did));
        // With that chat in front, the message arrives but opens no pop-up.
        assertNull(nextStarted());
        // Payments go through the driver's store, so it has to be set up before Amy can pay.
        store(did, taxi.getDriverToken());
        post("/task/" + tid + "/pay_google", ut, new JSONObject().put("amount", 300).put("token", "gpay-1"));
        assertEquals(1, deliver(did));
        popup = start(nextStarted());
        // The payment pop-up shows the payer and the amount, 300; its positive button opens the
        // paid task by "taskId".
        assertEquals("Amy Lin", dialogText(R.id.text_user_info));
        assertEquals("300", dialogText(R.id.text_amount));
        clickInDialog(android.R.id.button1);
        assertEquals(tid, shadowOf(popup).getNextStartedActivity().getStringExtra("taskId"));
        post("/driver/" + did + "/pay_google", ut, new JSONObject().put("user", uid).put("amount", 120).put("token", "gpay-2")); // a hail, no booking
        assertEquals(1, deliver(did));
        popup = start(nextStarted());
        assertEquals("120", dialogText(R.id.text_amount));
        clickInDialog(android.R.id.button1);
        // A payment with no booking behind it has no task to open, so the positive button only
        // closes the pop-up.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void passengerFollowsTheRideByNotifications() throws Exception {
        String uid = passengerHere("1001", "Amy Lin");
        JSONObject ben = account("driver", "2001", "Ben Chen");
        String did = ben.getString("id");
        // Two bookings with Ben: tid is taken through a whole ride, and other is accepted and then
        // cancelled.
        String tid = book(uid, did, 30), other = book(uid, did, 60);
        status(tid, "driver", "accept", null);
        assertEquals(1, deliver(uid));
        MainActivity main = open(notification(app.getString(R.string.notification_title_accept)).contentIntent);
        // The accept notification opens MainActivity on the "booking_record" page.
        assertEquals("booking_record", main.getIntent().getStringExtra("page"));
        status(tid, "driver", "arrived", null);
        assertEquals(1, deliver(uid));
        DialogPopupActivity popup = open(notification("Ben Chen has arrived").contentIntent);
        // The arrival notification opens a pop-up with Ben's plate; its positive button leads to
        // the task info tagged "callinfo".
        assertEquals("ABC-2001", dialogText(R.id.text_plate));
        clickInDialog(android.R.id.button1);
        PassengerPopupActivity pp = follow(popup);
        waitUntil("task", () -> "callinfo".equals(fragment(pp).getTag()));
        status(tid, "driver", "complete", null);
        assertEquals(1, deliver(uid));
        // Completion pushes the passenger both to the booking record and a notification that opens
        // the rating screen, tagged "comment".
        assertEquals("booking_record", nextStarted().getStringExtra("page"));
        PassengerPopupActivity rate = open(notification("Ride with Ben Chen completed").contentIntent);
        waitUntil("rating", () -> "comment".equals(fragment(rate).getTag()));
        // Ben's rating of Amy reaches her as a notification that opens her list of comments.
        post("/task/" + tid + "/user_comment", ben.getString("token"), new JSONObject().put("rank", 5).put("comment", "Lovely passenger"));
        assertEquals(1, deliver(uid));
        assertTrue(fragment(open(notification("Lovely passenger").contentIntent)) instanceof PassengerCommentListFragment);
        status(other, "driver", "accept", null);
        status(other, "driver", "cancel", "Flat tyre");
        // Accept and cancel give two pushes; the cancel notification names the driver and carries
        // the reason given.
        assertEquals(2, deliver(uid));
        Notification n = notification("Ben Chen cancelled");
        assertTrue(text(n).contains("Flat tyre"));
        PassengerPopupActivity cancelled = open(n.contentIntent);
        waitUntil("task", () -> "callinfo".equals(fragment(cancelled).getTag()));
    }

    @Test
    public void passengerHearsOffersMessagesAndRefunds() throws Exception {
        String uid = passengerHere("1001", "Amy Lin"), ut = taxi.getUserToken();
        JSONObject ben = account("driver", "2001", "Ben Chen");
        // online(...) gives back the driver id, and Ben has to be online before he can answer an
        // open booking.
        String did = online(ben.getString("id")), dt = ben.getString("token");
        String tid = book(uid, null, 5);
        apply(tid, did, dt);
        assertEquals(1, deliver(uid));
        PassengerPopupActivity pp = open(notification(app.getString(R.string.notification_speedy_new_driver_response)).contentIntent);
        // Ben's offer notification opens the list of drivers who answered, tagged
        // "speedy_acceptance_list".
        waitUntil("offers", () -> "speedy_acceptance_list".equals(fragment(pp).getTag()));
        pick(tid, did, ut);
        post("/driver/" + did + "/task/" + tid + "/message", dt, new JSONObject().put("message", "Two minutes away"));
        // The id ends in "_user", so it names the passenger's chat for this task.
        taxi.setOnTopMessageTaskId(tid + "_user"); // the chat is in front
        assertEquals(1, deliver(uid));
        // With that chat in front, the message is delivered but no "Message from" notification
        // appears.
        assertEquals(0, count("Message from"));
        taxi.clearOnTopMessageTaskId();
        post("/driver/" + did + "/task/" + tid + "/message", dt, new JSONObject().put("message", "At the door"));
        assertEquals(1, deliver(uid));
        ChooseRole home = open(notification("Message from Ben Chen").contentIntent);
        // The message notification opens ChooseRole, which forwards to the booking record page.
        assertEquals("booking_record", shadowOf(home).getNextStartedActivity().getStringExtra("page"));
        store(did, dt);
        String pay = post("/task/" + tid + "/pay_google", ut, new JSONObject().put("amount", 250).put("token", "gpay-1")).getString("id");
        post("/driver/" + did + "/payment/" + pay + "/refund", dt, "{}");
        assertEquals(1, deliver(uid));
        // The refund notification text is built from the driver's name and the refunded amount,
        // here "Ben Chen" and "250".
        home = open(notification(app.getString(R.string.notification_refund_msg, "Ben Chen", "250")).contentIntent);
        assertEquals("booking_record", shadowOf(home).getNextStartedActivity().getStringExtra("page"));
    }
}
