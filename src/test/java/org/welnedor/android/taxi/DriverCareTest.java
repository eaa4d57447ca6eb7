/*
 * Drives the driver screens through what follows a trip: rating, replying to and reporting a
 * passenger, blocking and muting, chat with its templates, and system messages. Each test brings
 * the driver online and makes a trip on the test backend. It then acts on the screens and checks
 * the backend's stored records, so both sides of each flow are asserted. Muting needs 100 in
 * donations and templates need 500; each is tried first below that total, then again after home()
 * and donated(). Refusal toasts for missing input are checked before the valid input is entered.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.*;
import org.welnedor.stub.server.BackendServer;

/** The driver and the passenger, and messages. */
public class DriverCareTest extends DriverSteps {
    /**
     * Opens the first entry of the history list and requires the task detail screen; the rate,
     * report and block tests start from there after done().
     */
    void finishedTask() {
        first(R.id.holder_history);
        screen(DriverTaskInfoFragment.class);
    }

    @Test
    public void rateThePassengerALowRatingNeedsWords() throws Exception {
        online();
        String tid = done();
        finishedTask();
        click(da, R.id.comment_linearlayout);
        screen(CommentPassengerFragment.class);
        ((RatingBar) da.findViewById(R.id.ratingBar)).setRating(2);
        click(da, R.id.btn_submit);
        toast(R.string.service_rating_user_low_hint);
        type(da, R.id.editTextComment, "slammed the door");
        click(da, R.id.btn_submit);
        // ok() is needed between the second submit and the success toast.
        ok();
        toast(R.string.submit_rating_success);
        assertEquals(2, task(tid).getJSONObject("user_comment").getInt("rank"));
        // This is the only rating this passenger has, so the average is exactly 2.0, hence the
        // zero delta.
        assertEquals(2.0, user().getDouble("avg_rank"), 0);
    }

    @Test
    public void replyToThePassengersComment() throws Exception {
        online();
        String tid = done();
        // The passenger's comment is posted straight to the backend so the driver's task screen
        // has one to reply to; waitUntil covers its asynchronous load.
        post("/task/" + tid + "/driver_comment", ut, new JSONObject().put("rank", 5).put("comment", "smooth ride"));
        finishedTask();
        waitUntil("her comment", () -> text(R.id.comment_driver).equals("smooth ride"));
        click(da, R.id.reply_comment_edit);
        screen(CommentReplyPassengerFragment.class);
        // An empty reply is refused with a toast before anything is sent.
        click(da, R.id.btn_submit);
        toast(R.string.driver_reply_edit_empty_msg);
        type(da, R.id.editTextComment, "thank you");
        click(da, R.id.btn_submit);
        toast(R.string.driver_reply_submit_success);
        assertEquals("thank you", task(tid).getJSONObject("driver_comment").getString("reply_comment"));
    }

    @Test
    public void readThePassengersCommentsFromTheAlert() throws Exception {
        online();
        String tid = done();
        // The comment and the preference are stored before the new booking, so the alert for that
        // booking can already show them.
        post("/task/" + tid + "/user_comment", dt(), new JSONObject().put("rank", 4).put("comment", "on time"));
        call("PUT", "/user/" + uid, ut, new JSONObject().put("preference", "no smoking"));
        book(false);
        alert();
        // endsWith allows other text ahead of the preference in that field.
        waitUntil("her preference", () -> text(R.id.text_user_preference).endsWith("no smoking"));
        click(da, R.id.holder_user);
        screen(CommentListFragment.class);
        rows(1);
        assertEquals("no smoking", text(R.id.text_preference));
        assertEquals("on time", item(0).getString("comment"));
    }

    @Test
    public void reportThePassengerNeedsACategory() throws Exception {
        online();
        done();
        finishedTask();
        click(da, R.id.passenger_report_img);
        screen(ReportPassengerFragment.class);
        // Submitting with no category picked only shows a toast.
        click(da, R.id.btn_submit);
        toast(R.string.report_category);
        ((Spinner) da.findViewById(R.id.spinner_category)).setSelection(1); // no show
        click(da, R.id.btn_submit);
        toast(R.string.report_submit_success);
        assertEquals(1, user().getInt("no_show_count"));
    }

    @Test
    public void reportATaskIssueNeedsWords() throws Exception {
        online();
        String tid = book(false);
        alert();
        click(da, R.id.img_menu);
        popup(R.string.report_task);
        screen(ReportTaskFragment.class);
        click(da, R.id.btn_submit);
        toast(R.string.report_message_title);
        type(da, R.id.editTextReport, "pick-up is a no-stopping zone");
        click(da, R.id.btn_submit);
        toast(R.string.report_task_submit_success);
        // The issue record must hold both the typed words and the task id, which ties the report
        // to this booking.
        assertTrue(BackendServer.issues(uid).contains("no-stopping zone") && BackendServer.issues(uid).contains(tid));
    }

    @Test
    public void blockNeedsAReasonThenUnblock() throws Exception {
        online();
        done();
        finishedTask();
        click(da, R.id.text_block_passenger);
        screen(BlockPassengerFragment.class);
        // Blocking without a reason is refused with a warning toast.
        click(da, R.id.btn_submit);
        toast(R.string.dialog_add_blacklist_warning);
        type(da, R.id.editTextblock, "rude");
        click(da, R.id.btn_submit);
        toast(R.string.block_user_submit_success);
        assertEquals(1, user().getInt("blacklist_count"));
        // After blocking, the task info screen comes back; its link switches to the unblock text
        // and shows the stored reason.
        screen(DriverTaskInfoFragment.class);
        waitUntil("unblock link", () -> text(R.id.text_block_passenger).equals(s(R.string.unblock_user)));
        assertEquals("rude", text(R.id.block_reason));
        click(da, R.id.text_block_passenger);
        ok();
        toast(R.string.unblock_user_submit_success);
        // Unblocking, answered with ok(), takes the count from 1 back to 0.
        assertEquals(0, user().getInt("blacklist_count"));
    }

    @Test
    public void mutingAPassengerNeedsDonationsOf100() throws Exception {
        online();
        book(false);
        alert();
        // Below 100 in donations, the mute option raises a dialog whose confirm opens the donation
        // menu instead of muting.
        click(da, R.id.img_menu);
        popup(R.string.block_passenger_task_notification);
        ok(); // donate
        screen(DonateMenuFragment.class);
        home();
        donated(100);
        book(false);
        alert();
        click(da, R.id.img_menu);
        popup(R.string.block_passenger_task_notification);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_block_reason)).setText("asks for detours");
        ok();
        toast(R.string.block_notification_submit_success);
        // A third booking by the muted passenger must leave no pending push, as peekPushes shows.
        book(false);
        assertTrue("no alert from a muted passenger", BackendServer.peekPushes(did).isEmpty());
    }

    @Test
    public void chatWithThePassenger() throws Exception {
        online();
        String tid = picked();
        chat();
        // Sending an empty message only shows a hint.
        click(da, R.id.btn_send);
        toast(R.string.message_input_empty_hint);
        type(da, R.id.edit_message, "I am at the east gate");
        click(da, R.id.btn_send);
        // The sent message is checked through the backend's message list for the task, which must
        // hold exactly one entry.
        waitUntil("sent", () -> call("GET", "/task/" + tid + "/message", ut, null).optJSONArray("list").length() == 1);
        post("/user/" + uid + "/task/" + tid + "/message", ut, new JSONObject().put("message", "coming"));
        alert();
        // Once the passenger's reply arrives, the chat lists both messages in the order they were
        // sent.
        waitUntil("her answer", () -> rows() == 2);
        assertEquals("I am at the east gate", item(0).getString("message"));
        assertEquals("coming", item(1).getString("message"));
    }

    /**
     * Opens the chat of the first in-progress task, passes the confirmation tap, and requires the
     * chat screen. The template test calls it twice because home() leaves the chat.
     */
    void chat() {
        first(R.id.holder_processing);
        click(da, R.id.btn_message);
        tap(R.id.btn_ok);
        screen(DriverMessageChatFragment.class);
    }

    @Test
    public void messageTemplatesNeedDonationsOf500() throws Exception {
        online();
        picked();
        chat();
        click(da, R.id.btn_message_template);
        // Below 500 in donations, adding a template shows the unavailable screen.
        menu(R.id.menu_add);
        screen(DriverMessageTemplateUnavailableFragment.class);
        home();
        donated(500);
        chat();
        click(da, R.id.btn_message_template);
        menu(R.id.menu_add);
        type(da, R.id.edit_message, "Arriving in 5 minutes");
        click(da, R.id.btn_save);
        screen(DriverMessageTemplateListFragment.class);
        // Picking the saved template returns to the chat with its text placed in the input, not
        // sent.
        row(0);
        screen(DriverMessageChatFragment.class);
        assertEquals("Arriving in 5 minutes", text(R.id.edit_message));
    }

    @Test
    public void templateAddedAfterTheListFailedToLoad() throws Exception {
        online();
        picked();
        donated(500);
        // One template exists on the backend before the list is first opened.
        post("/driver/" + did + "/message_template", dt(), new JSONObject().put("message", "On my way"));
        chat();
        // Waits for the chat to finish loading, so the only request hit by the stop below is the
        // template list's.
        waitUntil("messages", () -> !da.findViewById(R.id.progressContainer).isShown());
        BackendServer.stop();
        // The toast count taken before the failure lets the wait below detect a new error toast.
        int toasts = ShadowToast.shownToastCount();
        click(da, R.id.btn_message_template);
        screen(DriverMessageTemplateListFragment.class);
        waitUntil("list failed", () -> ShadowToast.shownToastCount() > toasts);
        BackendServer.start();
        menu(R.id.menu_add);
        type(da, R.id.edit_message, "Arriving in 5 minutes");
        click(da, R.id.btn_save);
        screen(DriverMessageTemplateListFragment.class);
        // Two rows: the template stored before the failure and the new one, so saving reloads the
        // whole list.
        rows(2);
    }

    @Test
    public void systemMessageAndTheUnreadMark() throws Exception {
        // The system message is queued before going online, so the dashboard already shows the
        // unread badge.
        BackendServer.addSystemMessage("fb_2001", "NOTICE", "Road works on Zhongshan Rd tonight");
        online();
        assertEquals(R.drawable.btn_servicecenter_badge, serviceCenterIcon());
        alert();
        // The message arrives as a notification; opening its content intent leads to the system
        // message list.
        da = open(notification("Road works on Zhongshan Rd tonight").contentIntent);
        screen(DriverSystemMessageListFragment.class);
        rows(1);
        back();
        // Viewing the list marks the message read, so the plain icon returns.
        assertEquals(R.drawable.btn_servicecenter, serviceCenterIcon());
    }

    int serviceCenterIcon() {
        screen(DriverDashboardFragment.class);
        // Index 1 of getCompoundDrawables() is the top drawable; its shadow tells which drawable
        // resource it was created from.
        return shadowOf(((TextView) da.findViewById(R.id.text_service_center)).getCompoundDrawables()[1]).getCreatedFromResId();
    }
}
