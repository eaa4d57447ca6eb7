/*
 * Serves as the shared base screen for the passenger side: almost every public method builds one
 * fragment and hands it to the inherited startFragment with a fixed tag and a back-stack flag. A
 * few methods decide which fragment to show from a task's type or last status, and two fetch a
 * task from the server by id before deciding. The current task is kept in mTask so the screens
 * opened later can read it back through getTask. The class also runs two counters in the "rating"
 * preferences that decide when to invite the user to rate or share the app, and a two-request flow
 * that reads the saved addresses, appends one and posts the whole list back.
 */
package org.welnedor.android.taxi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.callback.AddToFavLocationCallback;
import org.welnedor.android.taxi.dialog.DialogUtil;
import org.welnedor.android.taxi.fragment.BlockDriverFragment;
import org.welnedor.android.taxi.fragment.CommentFeatureGroupFragment;
import org.welnedor.android.taxi.fragment.CommentFragment;
import org.welnedor.android.taxi.fragment.DriverCommentListFragment;
import org.welnedor.android.taxi.fragment.DriverFragment;
import org.welnedor.android.taxi.fragment.DriverMapFragment;
import org.welnedor.android.taxi.fragment.DriverTracerFragment;
import org.welnedor.android.taxi.fragment.FareEstimateFragment;
import org.welnedor.android.taxi.fragment.FavLocationInfoFragment;
import org.welnedor.android.taxi.fragment.FavLocationListFragment;
import org.welnedor.android.taxi.fragment.FeatureGroupsFragment;
import org.welnedor.android.taxi.fragment.HistoryListFragment;
import org.welnedor.android.taxi.fragment.InviteRatingShareFragment;
import org.welnedor.android.taxi.fragment.MembersFragment;
import org.welnedor.android.taxi.fragment.MessageChatFragment;
import org.welnedor.android.taxi.fragment.NearbyDriverListFragment;
import org.welnedor.android.taxi.fragment.NetPromoterScoreFragment;
import org.welnedor.android.taxi.fragment.NormalBookingFragment;
import org.welnedor.android.taxi.fragment.PassengerCreditCard3DWebFragment;
import org.welnedor.android.taxi.fragment.PassengerCreditCardAuthorizationFragment;
import org.welnedor.android.taxi.fragment.PassengerCreditCardAuthorizationWebFragment;
import org.welnedor.android.taxi.fragment.PassengerCreditCardSettingFragment;
import org.welnedor.android.taxi.fragment.PassengerDirectCreditCardAuthorizationFragment;
import org.welnedor.android.taxi.fragment.PassengerDirectGooglePaymentFragment;
import org.welnedor.android.taxi.fragment.PassengerDirectPaymentFragment;
import org.welnedor.android.taxi.fragment.PassengerPaymentFragment;
import org.welnedor.android.taxi.fragment.PassengerPaymentGooglePayFragment;
import org.welnedor.android.taxi.fragment.PassengerPaymentHistoryListFragment;
import org.welnedor.android.taxi.fragment.PassengerTaskInfoFragment;
import org.welnedor.android.taxi.fragment.PassengerTaskNoteFragment;
import org.welnedor.android.taxi.fragment.PassengerTaskOnGoingFragment;
import org.welnedor.android.taxi.fragment.ReservationFragment;
import org.welnedor.android.taxi.fragment.SearchFragment;
import org.welnedor.android.taxi.fragment.SpeedyAcceptanceListFragment;
import org.welnedor.android.taxi.fragment.SpeedyBookingFragment;
import org.welnedor.android.taxi.fragment.SpeedyChooseDriverFragment;
import org.welnedor.android.taxi.fragment.TaskPaymentHistoryListFragment;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

/**
 * 乘客 Activity
 */
public abstract class PassengerActivity extends BaseActivity {

    /**
     * Log tag for every Log call in this class, taken from the simple class name.
     */
    private static final String TAG = PassengerActivity.class.getSimpleName();

    /**
     * Fragment tag for the ongoing-task page, passed to startFragment by
     * startPassengerTaskOnGoingFragment; it is public so other code can look the page up by the
     * same tag.
     */
    public static final String PAGE_ONGOING_TASK = "ongoing_task";

    /**
     * Keys of the two counters kept in the "rating" preferences: checkRated increments
     * INVITE_RATING_COUNT, checkInviteShared increments INVITE_SHARED_COUNT, and the neutral
     * buttons of the two invite dialogs reset them.
     */
    public static final String INVITE_SHARED_COUNT = "inviteSharedCount1";
    public static final String INVITE_RATING_COUNT = "inviteRatingCount";

    /**
     * Last task chosen for display. It is set by startCallInfoFragment,
     * startSpeedyUserPickFragment and speedyChooseDriver, and returned by getTask, so it stays
     * null until one of those runs.
     */
    protected JSONObject mTask;
    /**
     * AQuery instance behind every ajax request in this class; it is created in onCreate, so the
     * network methods work only after onCreate has run.
     */
    AQuery aq;

    /**
     * Creates aq before registerGCM so that aq is already set when the subclass and its fragments
     * start making calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aq = new AQuery(this);
        registerGCM();
    }

    /**
     * Registers the user for push messages only when the device has usable Play Services and a
     * user id is present; a logged-out user is skipped here.
     */
    private void registerGCM() {
        // Check device for Play Services APK
        if (checkPlayServices() == true) {
            // 載入完成後, 通知 GCM 伺服器
            if (mTaxiApp.getUserId_2() != null)
                mTaxiApp.registerUserGCM();
        } else {
            // No registration is attempted on this path, so this device gets no push messages for
            // this session.
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Each concrete passenger screen must say what happens once a driver has been chosen.
     */
    public abstract void onChooseDriverSuccess();
    // 轉接車中或車到 Fragment
    public void startDriverFragment(JSONObject order, boolean showWaiting, boolean showNewDialog) {
        // Both overloads use the "driver" tag and are added to the back stack, so Back returns to
        // the screen that opened the driver page.
        startFragment(DriverFragment.newInstance(order, showWaiting, showNewDialog), "driver", true);
    }

    // 轉接車中或車到 Fragment
    public void startDriverFragment(JSONObject order) {
        startFragment(DriverFragment.newInstance(order), "driver", true);
    }

    /**
     * Opens the list of nearby drivers around the given location and keeps it on the back stack.
     */
    public void startNearbyDriverListFragment(JSONArray drivers, Location loction) {
        startFragment(NearbyDriverListFragment.newInstance(drivers, loction), "nearby_list", true);
    }

    /**
     * Clearing the user is delegated entirely to the application object.
     */
    @Override
    void clearUser() {
        mTaxiApp.clearUser();
    }

    /**
     * Opened with false as the back-stack flag, unlike most screens here.
     */
    public void startNetPromoterScoreFragment() {
        startFragment(NetPromoterScoreFragment.newInstance(), "net_promoter_score", false);
    }

    /**
     * Also passes false as the back-stack flag; the promoter string goes straight to the fragment.
     */
    public void startInviteRatingShareFragment(String promoter) {
        startFragment(InviteRatingShareFragment.newInstance(promoter), "invite_rating_share", false);
    }

    public void startFeatureGroupsFragment(JSONObject driver) {
        startFragment(FeatureGroupsFragment.newInstance(driver), "feature_groups", true);
    }

    public void startMembersFragment(JSONObject featureGroups) {
        startFragment(MembersFragment.newInstance(featureGroups), "members", true);
    }

    /**
     * Two overloads open the same "message" page, one keyed by a user id and one by a whole task.
     */
    public void startMessageChatFragment(String userId) {
        startFragment(MessageChatFragment.newInstance(userId), "message", true);
    }

    public void startMessageChatFragment(JSONObject task) {
        startFragment(MessageChatFragment.newInstance(task), "message", true);
    }

    /**
     * The three CommentFragment starters all share the "comment" tag and differ only in whether a
     * driver or a price is passed along.
     */
    public void startCommentFragment(String pref, JSONObject order) {
        startFragment(CommentFragment.newInstance(pref, order), "comment", true);
    }

    public void startCommentFeatureGroupFragment(String featureGroupId) {
        startFragment(CommentFeatureGroupFragment.newInstance(featureGroupId), "comment_feature_group", true);
    }

    public void startTaskNoteFragment(JSONObject task) {
        startFragment(PassengerTaskNoteFragment.newInstance(task), "task_note", true);
    }

    public void startCommentFragment(String pref, JSONObject driver, JSONObject order) {
        startFragment(CommentFragment.newInstance(pref, driver, order), "comment", true);
    }

    public void startCompleteCommentFragment(String pref, JSONObject order, int price) {
        startFragment(CommentFragment.newInstance(pref, order, price), "comment", true);
    }

    /**
     * Opens the passenger's payment history as a page on the back stack.
     */
    public void startPaymentHistoryListFragment() {
        startFragment(PassengerPaymentHistoryListFragment.newInstance(), "payment_history", true);
    }

    public void startTaskPaymentHistoryListFragment(String taksId) {
        startFragment(TaskPaymentHistoryListFragment.newInstance(taksId), "task_payment_history", true);
    }

    public void startCreditCardSettingFragment() {
        startFragment(PassengerCreditCardSettingFragment.newInstance(), "credit_card_setting", true);
    }

    public void startCreditCardAuthorizationFragment() {
        startFragment(PassengerCreditCardAuthorizationFragment.newInstance(), "credit_card_auth", true);
    }

    /**
     * Reuses the notification-settings dialog layout and relabels its title, message and two
     * buttons for an expired credit card.
     */
    public void showCreditCardExpDialog(){
        View layout = getLayoutInflater().inflate(R.layout.dialog_notification_request_setting, null);
        AQuery aqw = new AQuery(layout);
        // The dialog is created before the click listeners are attached so that both listeners can
        // close this same instance d.
        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this,R.style.MaterialAlertDialog_rounded).setView(layout);
        final AlertDialog d = builder.create();

        aqw.id(R.id.text_title).text(R.string.dialog_credit_catd_exp_title);
        aqw.id(R.id.text_msg).text(R.string.dialog_credit_catd_exp_msg);
        // "Reset" closes the dialog first and then opens the credit-card settings page.
        aqw.id(R.id.btn_ok).text(R.string.reset).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                startCreditCardSettingFragment();
            }
        });
        // Cancel only closes the dialog; nothing is stored.
        aqw.id(R.id.btn_cancel).text(R.string.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });

        d.show();
    }

    /**
     * Shows a confirmation dialog first; the authorization web page opens only when the start
     * button is tapped, and dismissing the dialog any other way opens nothing.
     */
    public void startPassengerCreditCardAuthorizationWebFragment() {
        // 初始動作
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_credit_card_auth_title)
                .setMessage(R.string.dialog_credit_card_auth_msg)
                .setPositiveButton(R.string.start_auth, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startFragment(
                                PassengerCreditCardAuthorizationWebFragment.newInstance(),
                                "credit_card_auth_web", true
                        );
                    }
                })
                .create().show();
    }

    /**
     * Same confirmation flow with the payment message text; the task and the setDefaultCreditCard
     * flag are captured as finals and passed to the web page once the user confirms.
     */
    public void startPassengerCreditCardAuthorizationWebFragment(final JSONObject task,
                                                                 final boolean setDefaultCreditCard) {
        // 初始動作
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_credit_card_auth_title)
                .setMessage(R.string.dialog_credit_card_auth_pay_msg)
                .setPositiveButton(R.string.start_auth, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startFragment(
                            PassengerCreditCardAuthorizationWebFragment.newInstance(task, setDefaultCreditCard),
                            "credit_card_auth_web", true
                        );
                    }
                })
                .create().show();
    }

    /**
     * The three rebooking starters all use the "booking" tag, so whichever ran last is the page
     * found under that tag; only the two speedy and reservation variants let the caller choose the
     * back-stack flag.
     */
    public void startSpeedyReBookingFragment(JSONObject origin, boolean backStack) {
        startFragment(SpeedyBookingFragment.newInstance(origin), "booking", backStack);
    }

    public void startReservationReBookingFragment(JSONObject origin, boolean backStack) {
        startFragment(ReservationFragment.newInstance(origin), "booking", backStack);
    }

    public void startReBookingFragment(String group, JSONObject origin) {
        startFragment(NormalBookingFragment.newInstanceGroup(group, origin), "booking", true);
    }

    /**
     * Opens the card's 3-D verification page at the given url; withOpenPayJS is passed through to
     * the fragment unchanged.
     */
    public void startPassengerCreditCard3DWebFragment(String url, boolean withOpenPayJS) {
        startFragment(
            PassengerCreditCard3DWebFragment.newInstance(url, withOpenPayJS),
            "credit_card_3d_web", true
        );
    }

    /**
     * Opens the card authorization page for an existing card under the same "credit_card_auth" tag
     * as the no-argument starter.
     */
    public void PassengerCreditCardAuthorizationFragment(JSONObject creditCard) {
        startFragment(PassengerCreditCardAuthorizationFragment.newInstance(creditCard), "credit_card_auth", true);
    }

    /**
     * The payment starters reuse the "payment" tag whether or not a credit card is passed; the
     * Google Pay variants use tags of their own.
     */
    public void startPaymentFragment(JSONObject task) {
        startFragment(PassengerPaymentFragment.newInstance(task), "payment", true);
    }

    public void startPaymentGooglePayFragment(JSONObject task) {
        startFragment(PassengerPaymentGooglePayFragment.newInstance(task), "payment_google", true);
    }

    public void startPaymentFragment(JSONObject task, JSONObject creditCard) {
        startFragment(PassengerPaymentFragment.newInstance(task, creditCard), "payment", true);
    }

    /**
     * Direct-payment card authorization also reuses the "credit_card_auth" tag.
     */
    public void PassengerDirectCreditCardAuthorizationFragment(JSONObject task) {
        startFragment(PassengerDirectCreditCardAuthorizationFragment.newInstance(task), "credit_card_auth", true);
    }

    public void startDirectPaymentFragment(JSONObject task) {
        startFragment(PassengerDirectPaymentFragment.newInstance(task), "payment", true);
    }

    public void startDirectGooglePaymentFragment(JSONObject task) {
        startFragment(PassengerDirectGooglePaymentFragment.newInstance(task), "direct_google_payment", true);
    }

    public void startDirectPaymentFragment(JSONObject task, JSONObject creditCard) {
        startFragment(PassengerDirectPaymentFragment.newInstance(task, creditCard), "payment", true);
    }

    // 乘客訂單資訊 Fragment 或直接車到 Fragment
    public void startCallInfoFragment(JSONObject task, boolean backStack) {
        // The task is stored before the status is parsed, so getTask returns it even when parsing
        // fails below.
        this.mTask = task;

        try {
            // getString throws when "last_status" is missing; the catch then only prints the trace
            // and no page is opened.
            String task_type = task.getString("last_status");
            // Accepted states ("accept", "user_pick_accept", "fcfw_accept") may go straight to the
            // ongoing page; for example a status of "new" opens the info page instead.
            if (task_type.equals("accept")
                    || task_type.equals("user_pick_accept")
                    || task_type.equals("fcfw_accept")
            ) {
                openTask(task, backStack);
            } else {
                startPassengerTaskInfoFragment(task, backStack);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void startPassengerTaskInfoFragment(JSONObject task, boolean backStack) {
        startFragment(PassengerTaskInfoFragment.newInstance(task), "callinfo", backStack);
    }

    /**
     * For an accepted task the ongoing page is shown only when TaskUtil says the pickup time is
     * near; otherwise the plain info page is used.
     */
    public void openTask(JSONObject task, boolean backStack) {
        if (TaskUtil.isPickupTimeIsComing(task)) {
            startPassengerTaskOnGoingFragment(task, backStack);
        } else {
            startPassengerTaskInfoFragment(task, backStack);
        }
    }

    public void startPassengerTaskOnGoingFragment(JSONObject task, boolean backStack) {
        startFragment(PassengerTaskOnGoingFragment.newInstance(task), PAGE_ONGOING_TASK, backStack);
    }

    /**
     * Stores the task and opens the list of drivers who accepted a user-pick request.
     */
    public void startSpeedyUserPickFragment(JSONObject task, boolean backStack) {
        this.mTask = task;

        startFragment(SpeedyAcceptanceListFragment.newInstance(task),
                "speedy_acceptance_list", backStack);
    }

    /**
     * haveReservation is passed as the back-stack flag, so the search page is stacked only when
     * the user already has a reservation.
     */
    public void startSearchFragment(boolean haveReservation) {
        startFragment(SearchFragment.newInstance(), "search", haveReservation);
    }

    /**
     * Shows a driver on the map at the given coordinates, together with the route array.
     */
    public void startDriverMapFragment(String _id, double lat, double lng, JSONArray route) {
        startFragment(DriverMapFragment.newInstance(_id, lat, lng, route), "driver_map", true);
    }

    /**
     * optString returns an empty string for a missing "type", so an unknown or missing type opens
     * nothing.
     */
    public void openTaskItem(JSONObject task) {
        String type = task.optString("type");

        // SPECIFIED and FCFW tasks take the same path through the status check in
        // startCallInfoFragment.
        if (type.equals("SPECIFIED")) {
            startCallInfoFragment(task, true);

        } else if (type.equals("FCFW")) {
            startCallInfoFragment(task, true);

        } else if (type.equals("USER_PICK")) {
            // A user-pick task still in its NEW state shows the acceptance list so the passenger
            // can pick a driver; any later state falls back to the status-based page.
            if (CallInfo.getLatestStatusObject(task).isNEW()) {
                startSpeedyUserPickFragment(task, true);

            } else {
                startCallInfoFragment(task, true);
            }

        }
    }

    /**
     * Loads the task by id and then opens pages for the given type; the request needs aq, so
     * onCreate must have run first.
     */
    public void openTaskAndPageByType(final String taskId, final String type) {
        Log.d(TAG, "openTaskAndPageByType");

        final String url = API.userTask(mTaxiApp.getUserId_2(), taskId);
        aq.ajax(url, null, JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onPostLoading() {
                // The override only calls the superclass; any shared post-load work stays in
                // ApiCallbackV4.
                super.onPostLoading();
            }

            @Override
            public void onSuccess(String url, JSONObject task, AjaxStatus status) {
                // The task page is pushed first and the type-specific page goes on top of it, so
                // Back from the chat or the refund history lands on the task.
                startCallInfoFragment(task, true);
                // "MESSAGE" opens the task chat and "REFUND" opens that task's payment history;
                // any other type shows only the task page.
                if (type.equals("MESSAGE")) {
                    startMessageChatFragment(task);

                } else if (type.equals("REFUND")) {
                    startTaskPaymentHistoryListFragment(taskId);

                }
            }
        });
    }

    /**
     * Same fetch as openTaskAndPageByType, but it opens only the status-based task page.
     */
    public void openTaskById(final String taskId) {
        Log.d(TAG, "openTaskById");

        final String url = API.userTask(mTaxiApp.getUserId_2(), taskId);
        aq.ajax(url, null, JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onPostLoading() {
                super.onPostLoading();
            }

            @Override
            public void onSuccess(String url, JSONObject task, AjaxStatus status) {
                startCallInfoFragment(task, true);
            }
        });
    }

    /**
     * Returns null until a task has been stored by one of the three setters.
     */
    public JSONObject getTask() {
        return this.mTask;
    }

    /**
     * Stores the task before opening the driver chooser, which itself receives only driverHeart;
     * the task stays readable through getTask.
     */
    public void speedyChooseDriver(JSONObject driverHeart, JSONObject task) {
        this.mTask = task;

        startFragment(SpeedyChooseDriverFragment.newInstance(driverHeart), "speedy_choose_driver", true);
    }

    public void startDriverCommentListFragment(String driverId) {
        startFragment(DriverCommentListFragment.newInstance(driverId), "driver_comment_list", true);
    }

    /**
     * The request code passed in is forwarded to the history list unchanged.
     */
    public void startHistoryListFragment(int NOTE_REQUEST) {
        startFragment(HistoryListFragment.newInstance(NOTE_REQUEST), "history", true);
    }

    /**
     * The history page opened to pick a favourite uses the same "history" tag as the request-code
     * variant.
     */
    public void startHistoryListFragmentPickFav() {
        startFragment(HistoryListFragment.newInstancePickFav(), "history", true);
    }

    /**
     * Both favourite-location list starters share the "fav_location" tag.
     */
    public void startFavLocationListFragment(int NOTE_REQUEST) {
        startFragment(FavLocationListFragment.newInstance(NOTE_REQUEST), "fav_location", true);
    }

    public void startFavLocationListFragmentEdit() {
        startFragment(FavLocationListFragment.newEditInstance(), "fav_location", true);
    }

    /**
     * Add and edit both pass the full address array; edit also passes the position of the entry
     * being changed.
     */
    public void startAddFavLocation(JSONArray addresses) {
        startFragment(FavLocationInfoFragment.newAddInstance(addresses), "fav_location_info", true);
    }

    public void startEditFavLocation(JSONArray addresses, int position) {
        startFragment(FavLocationInfoFragment.newEditInstance(addresses, position), "fav_location_info", true);
    }

    /**
     * Shows the fare estimate under the "price" tag.
     */
    public void startFareEstimateFragment(JSONObject estimate) {
        startFragment(FareEstimateFragment.newInstance(estimate), "price", true);
    }

    /**
     * The caller decides whether the block-driver page goes on the back stack; measurementId is
     * passed along unchanged.
     */
    public void startBlockDriverFragment(String driver, String measurementId, boolean backStack) {
        startFragment(BlockDriverFragment.newInstance(driver, measurementId), "block_driver", backStack);
    }

    /**
     * Only the "driver" object of the choose response is shown; optJSONObject returns null when
     * that key is missing.
     */
    public void showChooseSuccessDialog(JSONObject chooseResponse) {
        JSONObject driver = chooseResponse.optJSONObject("driver");
        DialogUtil.getChooseSuccessDialog(this, driver,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Two overloads open the driver tracer, and one of them also passes the user's own location.
     */
    public void startDriverTracerFragment(double lat, double lng, String driverId) {
        startFragment(DriverTracerFragment.newInstance(lat, lng, driverId), "driver_tracer", true);
    }

    public void startDriverTracerFragment(Location userLocation, double lat, double lng, String driverId) {
        startFragment(DriverTracerFragment.newInstance(userLocation, lat, lng, driverId), "driver_tracer", true);
    }

    /**
     * Both invite counters live in the private "rating" preferences file.
     */
    private SharedPreferences getRatedPreference() {
        return this.getSharedPreferences("rating", Context.MODE_PRIVATE);
    }

    /**
     * Every call raises the counter and commits it, and only the first call returns true: starting
     * from 0 the first call stores 1 and returns true, the next stores 2 and returns false. The
     * rating dialog's neutral button resets it to 0, so the next call returns true again.
     */
    public boolean checkRated() {
        int inviteCount = getRatedPreference().getInt(INVITE_RATING_COUNT, 0) + 1;
        getRatedPreference().edit().putInt(INVITE_RATING_COUNT, inviteCount).commit();
        return inviteCount == 1;
    }

    /**
     * True only on the call that stores 3: calls 1 and 2 return false and call 3 returns true. The
     * share dialog's neutral button sets the counter back to 2, so the very next call reaches 3
     * again; calls after the yes or no buttons return false.
     */
    public boolean checkInviteShared() {
        int inviteCount = getRatedPreference().getInt(INVITE_SHARED_COUNT, 0) + 1;
        getRatedPreference().edit().putInt(INVITE_SHARED_COUNT, inviteCount).commit();
        return inviteCount == 3;
    }

    /**
     * The dialog cannot be dismissed by Back or an outside tap, so one of the three buttons must
     * be chosen.
     */
    public void showRatingAppDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rating_app_title)
                .setMessage(R.string.rating_app_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // "Yes" opens the app's store listing in whatever app handles a VIEW
                        // intent.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.welnedor.android.taxi"));
                        startActivity(marketIntent);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" leaves the counter as it is, so checkRated will not return true
                        // again.
                        dialog.cancel();
                    }
                })
                .setNeutralButton(R.string.rating_app_wait, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" resets the counter to 0 so that the next checkRated call returns
                        // true and this dialog can be shown again.
                        getRatedPreference().edit().putInt(INVITE_RATING_COUNT, 0).commit();
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /**
     * Each of the three buttons sends an analytics event under category "User" and action "Share
     * App", told apart by its label.
     */
    public void showInviteShareAppDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.share_app_title)
                .setMessage(R.string.share_app_message)
                .setCancelable(false)
                .setPositiveButton(R.string.share_app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Shares a fixed link as plain text through the system chooser.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://share.example/share/android");
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.service_share)));
                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Share App")
                                .setLabel("Share");
                        mTaxiApp.getTracker().send(builder.build());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Share App")
                                .setLabel("Cancel");
                        mTaxiApp.getTracker().send(builder.build());
                    }
                })
                .setNeutralButton(R.string.rating_app_wait, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the counter to 2 so that the next checkInviteShared call returns
                        // true again.
                        getRatedPreference().edit().putInt(INVITE_SHARED_COUNT, 2).commit();
                        dialog.cancel();
                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Share App")
                                .setLabel("Next time");
                        mTaxiApp.getTracker().send(builder.build());
                    }
                })
                .create().show();
    }

    /**
     * Both coordinates being exactly 0 is treated as having no location, so only a toast is shown
     * and no dialog opens.
     */
    public void showAddToFavLocationDialog(final String addr, final double lat, final double lng, final String note,
            final AddToFavLocationCallback callback) {
        if (lat == 0 && lng == 0) {
            Toast.makeText(this, getString(R.string.add_to_fav_need_geo_location), Toast.LENGTH_LONG).show();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.add_to_fav_title);

            // Set up the input
            final EditText input = new EditText(this);
            input.setHint(R.string.add_to_fav_message);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty name saves nothing and only shows a toast; the typed name is not
                    // kept.
                    String name = input.getEditableText().toString();
                    if (!name.isEmpty()) {
                        try {
                            // The new entry is built as name, text and a loc object with lat and
                            // lng; a note is added only when it is non-empty.
                            JSONObject address = new JSONObject()
                                    .put("name", name)
                                    .put("text", addr)
                                    .put("loc", new JSONObject()
                                        .put("lat", lat)
                                        .put("lng", lng));

                            if (note != null && !note.isEmpty()) {
                                address.put("note", note);
                            }
                            // Starts the read-append-write sequence with the finished address.
                            getFavLocation(address, callback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(PassengerActivity.this, getString(R.string.add_to_fav_need_name), Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        }
    }

    /**
     * Despite its name, this reads every saved address, appends the new one and hands the whole
     * list to postFavLocation, so the server gets back the full list rather than a single entry.
     * There is no check for an address already in the list, so saving the same place twice stores
     * it twice.
     */
    private void getFavLocation(final JSONObject address, final AddToFavLocationCallback callback) {
        // The progress dialog is closed in onPostLoading, and postFavLocation opens its own.
        showTransmittingDialog();

        String url = API.format("https://api.example/api/v4/user/{0}/addresses", mTaxiApp.getUserId_2());
        aq.ajax(url, null, JSONArray.class, new ArrayApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONArray allAddresses, AjaxStatus status) {
                try {
                    Log.d(TAG, allAddresses.toString(2));
                    // JSONArray.put appends to and returns the same array, so data is the fetched
                    // list with the new address last.
                    JSONArray data = allAddresses.put(address);
                    postFavLocation(data, callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                dismissTransmittingDialog();
            }
        });
    }

    /**
     * Sends the complete address list as request parameters; on success it shows a toast and calls
     * the callback, which is used without a null check, so a caller must pass one.
     */
    public void postFavLocation(final JSONArray data, final AddToFavLocationCallback callback) {
        final String url = API.format("https://api.example/api/v4/user/{0}/addresses", mTaxiApp.getUserId_2());

        showTransmittingDialog();
        Log.d(TAG, "postFavLocation data:" + data.toString());
        // The reply is parsed as a JSONObject and is only logged apart from the success toast.
        aq.ajax(url, HttpUtil.toParams(data), JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject result, AjaxStatus status) {
                try {
                    Log.d(TAG, result.toString(2));
                    Toast.makeText(PassengerActivity.this,
                            R.string.add_to_fav_success,
                            Toast.LENGTH_SHORT)
                            .show();
                    callback.onAddToFavLocationFinished();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                dismissTransmittingDialog();
            }
        });
    }

    /**
     * Overrides BaseActivity's role hook with the fixed value 2 for every passenger screen.
     */
    @Override
    int getRole() {
        return 2;
    }
}
