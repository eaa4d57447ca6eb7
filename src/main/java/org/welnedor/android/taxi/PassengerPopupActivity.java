/*
 * Turns a passenger push payload into a screen. showPopup parses "data", clears its notification
 * and puts the booking record in place first. It then either opens the received ratings or fetches
 * the task from the server and opens its rating or task screen over the record. The same path runs
 * for the first intent and for every later one delivered to this instance.
 */
package org.welnedor.android.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

/**
 * The passenger's full-screen pop-up: the passenger side opened by a push notification (or by
 * DialogPopupActivity), shown over the lock screen. Extra "data" is the push payload, with "type"
 * and "task" (a task id, or a task object with "id"):
 * - "complete": the rating screen of that ride;
 * - "USER_COMMENT" (a driver rated the passenger): the passenger's received ratings;
 * - anything else ("cancel", SPEEDY_USER_PICK_APPLY, SPEEDY_FCFW_ACCEPTED, ...): the task, as the
 *   booking record opens it (the drivers to pick from while a USER_PICK task is still new).
 * The booking record lies beneath, so Back leads there.
 */
public class PassengerPopupActivity extends MainActivity {

    private static final String TAG = PassengerPopupActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the pop-up show above the lock screen, wake the display and keep it on while shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // After recreation the fragments already shown are restored, so the payload is not
        // replayed.
        if (savedInstanceState == null) {
            showPopup(getIntent().getStringExtra("data"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent() in step with the payload now being shown, for code that reads it
        // later.
        setIntent(intent);
        super.onNewIntent(intent);
        showPopup(intent.getStringExtra("data"));
    }

    private void showPopup(String raw) {
        final JSONObject data;
        try {
            // A missing extra becomes an empty object: no type and no task, so only the booking
            // record opens.
            data = new JSONObject(raw == null ? "{}" : raw);
        } catch (JSONException e) {
            Log.d(TAG, "showPopup: " + e.getLocalizedMessage());
            // A payload that does not parse still leaves the passenger on the booking record.
            startBookingRecord(false);
            return;
        }
        // An accepted task is already handled by MainActivity (booking record and choose dialog).
        if ("accept".equals(data.optString("status"))) return;

        final String type = data.optString("type");
        // Clears the matching notification, since the pop-up replaces it.
        if (data.has("notifyId")) clearNotification(data.optInt("notifyId"));
        // Without a signed-in passenger a USER_COMMENT push falls through to the booking record.
        if ("USER_COMMENT".equals(type) && mTaxiApp.getUser_2() != null) {
            startPassengerCommentFragment(false);
            return;
        }
        // Opened before the request so it lies beneath whatever the response opens.
        startBookingRecord(false);

        JSONObject taskObj = data.optJSONObject("task");
        // "task" may be an object with "id" or a bare id; optString gives "" when neither is
        // there.
        String taskId = taskObj != null ? taskObj.optString("id") : data.optString("task");
        // No request is sent when signed out or when the payload names no task.
        if (mTaxiApp.getUser_2() == null || taskId.isEmpty()) return;

        aq.ajax(API.userTask(mTaxiApp.getUserId_2(), taskId), JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject task, AjaxStatus status) {
                // The response may come after the screen was closed, when fragments should not be
                // started.
                if (isFinishing()) return;
                JSONObject driver = task.optJSONObject("driver");
                // A "complete" task with no driver attached opens as an ordinary task item.
                if ("complete".equals(type) && driver != null) {
                    startCompleteCommentFragment(task.optString("id"), driver, data.optInt("notifyId"));
                } else {
                    openTaskItem(task);
                }
            }
        });
    }
}
