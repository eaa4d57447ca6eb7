/*
 * Receives Firebase Cloud Messaging pushes for a taxi app used by passengers and drivers, and
 * turns each data payload into notifications, popup activities, EventBus events, alarms or server
 * acknowledgements. handleNow parses the payload's "data" string into the shared data field and
 * branches on its "type". Untyped payloads go through handleStatusUpdate, which fills the role,
 * status and task-detail fields that the title and body builders then read. Most senders post to
 * the "SYSTEM_HIGH_CUSTOM" channel with a PendingIntent into an app activity. One-hour pickup
 * reminders are kept in "driver_alarm" preferences so removeAlarm can rebuild and cancel them.
 */
package org.welnedor.android.taxi.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.ChooseRole;
import org.welnedor.android.taxi.DialogPopupActivity;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.FindTaxi;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerPopupActivity;
import org.welnedor.android.taxi.PhoneValidateActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.AOTPEvent;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.event.UpdateDriverMessageEvent;
import org.welnedor.android.taxi.event.UpdateMessageEvent;
import org.welnedor.android.taxi.manager.MyRingtoneManager;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.receiver.DriverAlarmReceiver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

import timber.log.Timber;

/**
 * Per-message state lives in instance fields rather than parameters, so the handlers below rely on
 * handleNow and handleStatusUpdate having set those fields for the current message. Nothing resets
 * them between messages.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Parsed payload of the message being handled, set at the start of handleNow. Most handlers
     * read it, and some add keys to it or to objects nested in it, so later steps for the same
     * message see those keys.
     */
    private JSONObject data;
    /**
     * role through note are filled by handleStatusUpdate and extractTaskInfo. Each status branch
     * overwrites only the fields its own templates read, so the other fields can still hold values
     * from an earlier message.
     */
    private String role;
    private String status;
    private String msg;
    private String name;
    private String plate;
    private String phone;
    /**
     * Pickup time in epoch milliseconds, taken from task.pick_up.time. It keeps its previous
     * value, initially 0, when the task has no pick_up object.
     */
    private long time;
    private String note;
    /**
     * Set once per message in handleNow. showNotification posts under it, and
     * sendDriverCompleteNotification also uses it as the request code and as an extra, so all
     * three refer to the same notification.
     */
    private int notifyId;
    private static final int SCREEN_ON_TIMEOUT = 10*1000; // 10 seconds
    private NotificationManager mNotificationManager;
    /**
     * dtf formats dates other than today with both date and time. dtfToday formats only the time,
     * and getDateString wraps its result in the task_date_today string.
     */
    private DateFormat dtf = DateFormat.getDateTimeInstance();
    private DateFormat dtfToday = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    private TaxiApp mTaxiApp;
    private MyRingtoneManager myRingtoneManager;

    /**
     * Caches the application object. onNewToken and every notification builder here read mTaxiApp,
     * including for the sound URI, and the platform runs onCreate before any message or token
     * callback.
     */
    public void onCreate() {
        super.onCreate();
        mTaxiApp = (TaxiApp) getApplication();
        myRingtoneManager = new MyRingtoneManager(getApplicationContext());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        if (from.contains("/topics/")) {
            String topic = from.split("/topics/")[1];
        }
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "remoteMessage:" + remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // handleNow uses only the "data" entry of this map. A message carrying both payload
            // kinds runs this branch and then the notification branch below.
            handleNow(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Notification payloads go through sendNotification, which posts under the fixed ID 0,
            // so each one replaces the previous one.
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    /*
    * Called when the FCM token is refreshed.
    */
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token");

        // The instance registration check runs before the new token is sent to the user and driver
        // profiles.
        mTaxiApp.checkAndRegisterInstance();
        updateProfileFCMToken(token);
    }

    private void updateProfileFCMToken(String token) {
        // The two checks are independent, so a device signed in both as user and as driver
        // registers the token once for each.
        if (mTaxiApp.getUserId_2() != null) {
            mTaxiApp.registerUserGCM(token);
        }
        if (mTaxiApp.getDriverId() != null) {
            mTaxiApp.registerDriverGCM(token);
        }
    }

    /**
     * Parses the data payload and dispatches it by its type.
     */
    private void handleNow(Map<String, String> remoteMessage) {
        Timber.d("handleNow");
        try {
            // The "data" entry must hold a JSON object string. A parse failure throws
            // JSONException, which the catch at the end receives, and the message is then dropped
            // with only a stack trace.
            data = new JSONObject(remoteMessage.get("data"));
            Timber.i("Data: %s", data.toString(2));

            // Casting the millisecond clock to int keeps only its low 32 bits; for example
            // 4294967297 becomes 1. The value therefore differs between messages handled in
            // different milliseconds.
            notifyId = (int) System.currentTimeMillis();

            // Payloads without "type" are task status updates keyed by "status" and "role", and
            // they take the separate handleStatusUpdate path.
            if (!data.has("type")) {
                handleStatusUpdate();
                return;
            }
            // A type matched by none of the branches below is ignored, and so is
            // DRIVER_SYSTEM_MESSAGE when no driver is signed in, because it does not start with
            // SPEEDY.
            String type = data.optString("type");
            if(type.equals("PASS_AOTP_VALIDATION")) {
                sendPhoneValidatedView(data);
                return;
            } else if(type.equals("REFERRAL_USER_NOTICE")) {
                sendReferralUserNoticeDialog(data);
                return;
            } else if(type.equals("PAYMENT_SUCCESS") || type.equals("HAIL_PAYMENT_SUCCESS")) {//型態命名不要怪怪的，要有點意義
                sendPaymentSuccessNotification(data);
                return;
            } else if(type.equals("APP_UPDATE")) {
                sendAppUpdateNotification(data.optString("msg"));
                return;
            } else if(type.equals("SYSTEM_MESSAGE")) {
                // A SYSTEM_MESSAGE without a payload object, or whose payload type is not MESSAGE,
                // REFUND or USER_COMMENT, is shown as a generic system notification.
                JSONObject payload = data.optJSONObject("payload");
                if(payload != null) {
                    if (payload.optString("type").equals("MESSAGE")) {
                        // isNull is true both for a missing key and for JSON null. A chat payload
                        // without driver_name therefore goes to sendUserMessageToDriver, and one
                        // that carries a name goes to sendDriverMessageToUser.
                        if (payload.isNull("driver_name")) {
                            sendUserMessageToDriver(data);
                        } else {
                            sendDriverMessageToUser();
                        }
                        return;
                    } else if (payload.optString("type").equals("REFUND")) {
                        sendRefundNotification(data);
                        return;
                    } else if (payload.optString("type").equals("USER_COMMENT")) {
                        sendUserCommentNotification();
                        return;
                    } else {
                        sendSystemMessageNotification(data);
                        return;
                    }
                }else{
                    sendSystemMessageNotification(data);
                    return;
                }
            } else if(type.equals("ADMIN")) {
                sendAdminMessageNotification(data);
                return;
            } else if(type.equals("DRIVER_SYSTEM_MESSAGE") && isDriverLogin()) {
                sendAdminMessageNotification(data);
                return;
            } else if(type.startsWith("SPEEDY")) {
                // The two user-facing types need a signed-in user, through
                // sendUserSpeedyTaskNotification. The three driver-facing types need a driver who
                // is signed in and not offline.
                if (type.equals("SPEEDY_FCFW_ACCEPTED")) {
                    sendUserSpeedyTaskNotification(data, getString(R.string.notification_speedy_driver_accept_order));
                } else if (type.equals("SPEEDY_USER_PICK_APPLY")) {
                    sendUserSpeedyTaskNotification(data, getString(R.string.notification_speedy_new_driver_response));
                } else if (type.equals("SPEEDY_NEW")) {
                    // Immediate orders, airport reservations and other reservations differ only in
                    // the message text passed on.
                    boolean reservation = data.optBoolean("reservation");
                    if(!reservation){
                        sendDriverSpeedyTaskNotification(data, getString(R.string.notification_speedy_new_order_nearby));
                    }else{
                        boolean airport = data.optBoolean("airport");
                        if(airport){
                            sendDriverSpeedyTaskNotification(data, getString(R.string.notification_reservation_airport_new_order));
                        }else {
                            sendDriverSpeedyTaskNotification(data, getString(R.string.notification_reservation_new_order));
                        }
                    }
                    // The acknowledgement goes out for every SPEEDY_NEW, even when no notification
                    // or popup follows because the driver is offline or the pickup time has
                    // passed. Any JSONException it throws lands in this method's catch.
                    sendAck(data.optString("task"));
                } else if (type.equals("SPEEDY_APPLY_SUCCESS")) {
                    sendDriverSpeedyTaskNotification(data, getString(R.string.notification_speedy_apply_success));
                } else if (type.equals("SPEEDY_APPLY_FAIL")) {
                    // cancel only switches the text from the apply_failed string to the
                    // user_cancel string; both cases follow the same path.
                    boolean cancel = data.optBoolean("cancel");
                    if (cancel) {
                        sendDriverSpeedyTaskNotification(data, getString(R.string.notification_speedy_user_cancel));
                    } else {
                        sendDriverSpeedyTaskNotification(data, getString(R.string.notification_speedy_apply_failed));
                    }
                }
                EventBus.getDefault().post(new TaskStatusChangeEvent(data));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendPhoneValidatedView(JSONObject data) {
        TaxiApp app = (TaxiApp) getApplication();
        // When the phone validation screen is on top, it receives the payload as an AOTPEvent.
        // Otherwise a notification opens PhoneValidateActivity with the payload.
        boolean isUIThreadStarted = app.isAOTPOnTop();
        // The method acts only when the payload's user_id equals the stored user id. A payload
        // with a different user_id or none at all changes nothing.
        if(!data.isNull("user_id") && data.optString("user_id").equals(mTaxiApp.getUserId_2())) {
            mTaxiApp.setPassengerPhoneValidated(true);
            mTaxiApp.setPhone(data.optString("phone"));
            if(isUIThreadStarted) {
                EventBus.getDefault().post(new AOTPEvent(data));
            }else {
                Intent intent = new Intent(this, PhoneValidateActivity.class);
                intent.putExtra("data", data.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A clock-derived request code gives each notification its own PendingIntent
                // instead of reusing one whose Intent matches. FLAG_ONE_SHOT lets it fire only
                // once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                showNotification(getString(R.string.app_name), getString(R.string.notification_aotp_validate_success), pendingIntent);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and notification ID 0 are fixed, so each plain notification replaces the
        // previous one and reuses the same PendingIntent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id comes from a string resource. On Android 8.0 and later the channel is
        // created before posting, and calling createNotificationChannel again for an existing id
        // is allowed.
        String channelId = getString(R.string.channel_name);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle("呼叫小黃")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(mTaxiApp.getNotificationSoundUri())
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts an empty JSON body to the API.driverAck endpoint for the task and the signed-in driver
     * id. On success it logs the reply and records a "booking" analytics event, with the driver in
     * custom dimension 1 and the task in dimension 2. It is declared to throw JSONException, which
     * handleNow catches.
     */
    private void sendAck(String task) throws JSONException {
        final TaxiApp taxiApp = (TaxiApp) getApplication();
        // The driver id is read once and captured by the callback, so the analytics event names
        // the driver who was signed in when the request was sent.
        final String driver = taxiApp.getDriverId();
        AQuery aq = new AQuery(this);
        aq.ajax(API.driverAck(task, driver), HttpUtil.toParams(new JSONObject()), JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {

                    // toString(2) can throw JSONException, which is why the success body sits in a
                    // try block.
                    Log.d(TAG, json.toString(2));

                    taxiApp.getDriverTracker().send( new HitBuilders.EventBuilder()
                            .setCategory("booking")
                            .setAction("ack ")
                            .setCustomDimension(1, driver)
                            .setCustomDimension(2, task)
                            .build());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendUserSpeedyTaskNotification(JSONObject data, String msg) {
        if (isUserLogin()) {
            // With driverClass false, sendSpeedyTaskNotification always takes its notification
            // branch, never the popup branch. Without a signed-in user nothing is shown at all.
            sendSpeedyTaskNotification(data, msg, PassengerPopupActivity.class, false);
        }
    }
    private boolean isUserLogin() {
        TaxiApp app = (TaxiApp) getApplication();
        return (app.getUser_2()) != null;
    }

    private void sendDriverSpeedyTaskNotification(JSONObject data, String msg) {
        if (isDriverLoginAndNotOffline()) {
            // A driver who is signed in but marked offline gets nothing here. driverClass true
            // lets these calls reach the popup branch.
            sendSpeedyTaskNotification(data, msg, DriverActivity.class, true);
        }
    }

    private boolean isDriverLoginAndNotOffline() {
        TaxiApp app = (TaxiApp) getApplication();
        Driver driver = app.getDriver();
        return (driver!=null && !driver.isOffline());
    }

    /**
     * Unlike isDriverLoginAndNotOffline, this ignores the offline flag. It gates
     * DRIVER_SYSTEM_MESSAGE in handleNow.
     */
    private boolean isDriverLogin() {
        TaxiApp app = (TaxiApp) getApplication();
        Driver driver = app.getDriver();
        return (driver!=null);
    }

    private void handleStatusUpdate() {
        // optString returns an empty string for a missing key, so role and status are never null
        // here and the status.equals calls below cannot throw.
        role = data.optString("role");
        status = data.optString("status");
        // msg is overwritten only when the key is present and not null. Otherwise it keeps the
        // value from an earlier message or from sendReferralUserNoticeDialog, and the reject and
        // cancel templates then show that text.
        if (!data.isNull("msg")) {
            msg = data.optString("msg");
        }

        // This must run after status and role are set, because they decide whose details it
        // copies.
        extractTaskInfo(data.optJSONObject("task"));

        // A new task whose pickup time has passed, or one that arrives while the app does not
        // allow new-task alerts, is dropped here. The early return also skips the score prompt,
        // the event post and the screen wake-up below.
        if (status.equals("new")) {
            if (isSpecifyBookingExpire(data) || !((TaxiApp)getApplication()).canNotifyNewTask()) {
                return;
            }
            startSpecifyNewTaskActivity();
        } else if (status.equals("arrived")) {
            sendDriverArrivedNotification();
        } else {
            String title = getMessageTitle();
            String body = getMessageBody();
            String detailedBody = getDetailedMessageBody();

            sendTaskStatusChangeNotification(title, body, detailedBody);
        }


        // Schedules the net promoter score prompt only when the status is complete or cancel and
        // the role is anything other than "user", an empty role included.
        if (taskFinishByDriver()) {
        	((TaxiApp) getApplication()).setNetPromoterScoreNotification();
        }

        // Posted for every status that gets this far. For "arrived" the nested task object already
        // carries the keys that sendDriverArrivedNotification added.
        EventBus.getDefault().post(new TaskStatusChangeEvent(data));

        // Wakes the screen for SCREEN_ON_TIMEOUT whichever branch ran above.
        turnOnScreen(SCREEN_ON_TIMEOUT);
    }

    private void sendDriverMessageToUser() {
        JSONObject payload = data.optJSONObject("payload");
        String taskId = payload.optString("task");
        // The on-top id is compared with the task id plus "_user", while sendUserMessageToDriver
        // compares with "_driver". For task 42, an open screen registered as "42_user" gets the
        // message as an UpdateMessageEvent and no notification is posted.
        String visibleAcvitityTaskId = ((TaxiApp)getApplication()).getOnTopMessageTaskId();
        if ((visibleAcvitityTaskId != null ) && visibleAcvitityTaskId.equals(taskId+"_user")) {
            EventBus.getDefault().post(new UpdateMessageEvent(payload));
        } else {
            Intent taskIntent = new Intent(this, ChooseRole.class);
            taskIntent.putExtra("taskId", payload.optString("task"));
            taskIntent.putExtra("type", payload.optString("type"));
            taskIntent.putExtra("data", payload.toString());
            taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            taskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), taskIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            // The title holds the shortened driver_name and the body the chat text from
            // payload.message. A tap opens ChooseRole with the task id, type and payload.
            showNotification(getString(R.string.notification_message_driver_title, TaxiUtil.getShortName(data.optJSONObject("payload").optString("driver_name"))), payload.optString("message"), pendingIntent);
        }
    }
    private void sendDriverArrivedNotification() {
        Intent intent = new Intent(this, DialogPopupActivity.class);
        try {
            // optJSONObject returns the object stored inside data, so adding "task" (copied from
            // id) and "type" here also changes data. The TaskStatusChangeEvent posted later in
            // handleStatusUpdate therefore carries both keys.
            JSONObject taskObj = data.optJSONObject("task");
            taskObj.put("task", taskObj.optString("id"));
            taskObj.put("type", "arrived");
            intent.putExtra("data", taskObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The title names the driver in short form and the body shows the plate, both read from
        // task.driver.
        showNotification(getString(R.string.notification_arrived_title, TaxiUtil.getShortName(data.optJSONObject("task").optJSONObject("driver").optString("name"))), getString(R.string.notification_arrived_msg, data.optJSONObject("task").optJSONObject("driver").optString("plate")), pendingIntent);
    }

    private void sendUserCommentNotification() {
        Intent intent = new Intent(this, PassengerPopupActivity.class);
        try {
            // getJSONObject and getString throw when payload or its task key is missing. The catch
            // then leaves the extra unset, but the notification is still shown.
            intent.putExtra("data", new JSONObject().putOpt("type", "USER_COMMENT").putOpt("task", data.getJSONObject("payload").getString("task")).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The server's msg becomes the title and the content text is empty.
        showNotification(data.optString("msg"),"", pendingIntent);
    }

    private void sendDriverCancelNotification() {
        Intent intent = new Intent(this, PassengerPopupActivity.class);
        try {
            // The popup receives only type "cancel" and the task id, not the whole payload.
            intent.putExtra("data", new JSONObject().putOpt("type", "cancel").putOpt("task", data.getJSONObject("task").getString("id")).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String plate = data.optJSONObject("task").optJSONObject("driver").optString("plate");
        // The date comes from task.pick_up_time through TimeDateFormat, and optLong gives 0 when
        // that key is absent.
        String date = TimeDateFormat.getTaskDate(this, data.optJSONObject("task").optLong("pick_up_time"));
        // reason is the message's own msg key, so it is empty when the payload has none, unlike
        // the msg field used by the templates.
        String reason = data.optString("msg");
        showNotification(getString(R.string.notification_cancel_title, TaxiUtil.getShortName(data.optJSONObject("task").optJSONObject("driver").optString("name"))), getString(R.string.notification_cancel_msg, date, plate, reason), pendingIntent);
    }

    private void sendDriverCompleteNotification() {
        Intent intent = new Intent(this, PassengerPopupActivity.class);
        try {
            intent.putExtra("data", new JSONObject().putOpt("type", "complete").putOpt("task", data.getJSONObject("task").getString("id")).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the message's notifyId. showNotification posts under the same id,
        // and the id is also passed to MainActivity below as an extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String plate = data.optJSONObject("task").optJSONObject("driver").optString("plate");
        String date = TimeDateFormat.getTaskDate(this, data.optJSONObject("task").optLong("pick_up_time"));
        showNotification(getString(R.string.notification_complete_title, TaxiUtil.getShortName(data.optJSONObject("task").optJSONObject("driver").optString("name"))), getString(R.string.notification_complete_msg, date, plate), pendingIntent);

        // open the booking record page
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("page", "booking_record");
        mainIntent.putExtra("data", data.toString());
        // Besides the notification, the booking record page opens at once. CLEAR_TASK clears the
        // task the activity starts in, so it becomes the only screen there.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.putExtra("notifyId", notifyId);
        startActivity(mainIntent);
    }


    private void showNotification(String title, String content, PendingIntent pendingIntent) {
        Log.d(TAG, "@@@showNotification");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(title)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(mTaxiApp.getNotificationSoundUri())
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setContentIntent(pendingIntent);
        // Posts under the per-message notifyId set in handleNow. PRIORITY_MAX applies only below
        // Android 8.0; on later versions the importance of the SYSTEM_HIGH_CUSTOM channel decides
        // how the notification appears.
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    private void showNewTaskFallbackNotification(JSONObject taskData, long pickUpTime, String userName) {
        // The id is the payload's time value cast to int, used both as notification id and as
        // request code with FLAG_UPDATE_CURRENT. A repeated push with the same time therefore
        // replaces the notification and refreshes its extras instead of adding another one.
        // Payloads without time all share id 0.
        int notifyId = (int) taskData.optLong("time");
        Intent intent = new Intent(this, DriverActivity.class);
        intent.putExtra("data", taskData.toString());
        // SINGLE_TOP hands the payload to a DriverActivity already on top instead of creating a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = getString(R.string.notification_new_task_title);
        String content = getString(R.string.notification_new_task_content, TimeDateFormat.getTaskDate(this,pickUpTime) , userName);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(title)
                        .setContentText(content);
        // setTimeoutAfter removes the notification after five minutes (300000 ms), whether or not
        // it was tapped.
        mNotificationManager.notify(notifyId,
                mBuilder.setTimeoutAfter(TimeUnit.MINUTES.toMillis(5))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(mTaxiApp.getNotificationSoundUri())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent).build());
    }

    /**
     * Reads task.pick_up_time. When that key is absent, optLong returns 0, which the current time
     * always exceeds, so the booking counts as expired.
     */
    private boolean isSpecifyBookingExpire(JSONObject data) {
        long startTime = data.optJSONObject("task").optLong("pick_up_time");
        long nowTime = System.currentTimeMillis();
        if (nowTime > startTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * equals is called on the constant, so a null role returns false instead of throwing.
     */
    private boolean isUser(String role) {
        return "user".equals(role);
    }

    private void extractTaskInfo(JSONObject task) {
        // A payload without a task object leaves every detail field as it was.
        if (task == null) {
            return;
        }

        JSONObject pickUp = task.optJSONObject("pick_up");
        if (pickUp != null) {
            time = pickUp.optLong("time"); // default pickup time
        }

        JSONObject user = task.optJSONObject("user");
        JSONObject driver = task.optJSONObject("driver");

        // For "new" the passenger's name and phone are copied along with the note. accept,
        // complete and arrived take the driver's name, plate and phone, and reject takes the
        // driver's name and phone but not the plate.
        if ("new".equals(status)) {
            if (user != null) {
                name = user.optString("name");
                phone = user.optString("phone");
            }
            note = task.optString("note");
        } else if ("accept".equals(status)) {
            if (driver != null) {
                name = driver.optString("name");
                plate = driver.optString("plate");
                phone = driver.optString("phone");
            }
        } else if ("reject".equals(status)) {
            if (driver != null) {
                name = driver.optString("name");
                phone = driver.optString("phone");
            }
        } else if ("cancel".equals(status)) {
            // For cancel, role "user" copies the user's details and any other role copies the
            // driver's. If the matching object is missing, nothing is copied.
            if (isUser(role) && user != null) {
                name = user.optString("name");
                phone = user.optString("phone");
            } else if (!isUser(role) && driver != null) {
                name = driver.optString("name");
                phone = driver.optString("phone");
            }
        } else if ("complete".equals(status)) {
            if (driver != null) {
                name = driver.optString("name");
                plate = driver.optString("plate");
                phone = driver.optString("phone");
            }
        } else if ("arrived".equals(status)) {
            if (driver != null) {
                name = driver.optString("name");
                plate = driver.optString("plate");
                phone = driver.optString("phone");
            }
        }
    }

    private String getDateString(long time) {
        Time t = new Time();
        t.set(time);
        Time n = new Time();
        n.setToNow();

        // Compares year and day-of-year in the device's local time zone. If both times fall on day
        // 100 of the same year, the today template with only the time is used; day 99 gets the
        // full date and time.
        if (t.year == n.year && t.yearDay == n.yearDay) {
            return getString(R.string.task_date_today, dtfToday.format(new Date(time)));
        } else {
            return dtf.format(new Date(time));
        }
    }

    /**
     * Builds the one-line body for the status. Any status not listed below yields an empty string.
     */
    private String getMessageBody() {

        if ("new".equals(status)) {
            return getString(R.string.notification_message_new, getDateString(time));
        } else if ("accept".equals(status) || "complete".equals(status) || "arrived".equals(status)) {
            return getString(R.string.notification_message_accept, getDateString(time), plate);
        } else if ("reject".equals(status) || "cancel".equals(status)) {

            // isEmpty treats null and "" alike, so a reject or cancel with no msg uses the
            // template without a reason.
            if (TextUtils.isEmpty(msg)) {
                return getString(R.string.notification_message_reject_cancel, getDateString(time));
            } else {
                return getString(R.string.notification_message_reject_cancel_note, getDateString(time), msg);
            }
        }

        return "";
    }

    private String getDetailedMessageBody() {
        if ("new".equals(status)) {
            // The note variant is chosen only when the new task had a non-empty note.
            if (TextUtils.isEmpty(note)) {
                return getString(R.string.notification_detail_new, getDateString(time), name, phone);
            } else {
                return getString(R.string.notification_detail_note_new, getDateString(time), name, phone, note);
            }
        } else if ("accept".equals(status) || "complete".equals(status) || "arrived".equals(status)) {
            return getString(R.string.notification_detail_accept, getDateString(time), plate, name, phone);
        } else if ("reject".equals(status) || "cancel".equals(status)) {
            if (TextUtils.isEmpty(msg)) {
                // role picks between the user and driver wording. For example, role "user", status
                // "cancel" and no msg give notification_detail_reject_cancel_user filled with the
                // date and name.
                return getString(isUser(role) ? R.string.notification_detail_reject_cancel_user : R.string.notification_detail_reject_cancel_driver, getDateString(time), name);
            } else {
                return getString(isUser(role) ? R.string.notification_detail_reject_cancel_note_user : R.string.notification_detail_reject_cancel_note_driver, getDateString(time), name, msg);
            }
        }

        return "";
    }

    /**
     * Unknown statuses fall back to notification_title_unknown. status is non-null here because
     * handleStatusUpdate read it with optString.
     */
    private String getMessageTitle() {
        String title;

        if (status.equals("new")) {
            title = getString(R.string.notification_title_new);
        } else if (status.equals("accept")) {
            title = getString(R.string.notification_title_accept);
        } else if (status.equals("arrived")) {
            title = getString(R.string.notification_title_arrived);
        } else if (status.equals("reject")) {
            title = getString(R.string.notification_title_reject);
        } else if (status.equals("cancel")) {
            title = getString(R.string.notification_title_cancel);
        } else if (status.equals("complete")) {
            title = getString(R.string.notification_title_complete);
        } else {
            title = getString(R.string.notification_title_unknown);
        }
        return title;
    }

    /**
     * True only for complete or cancel while role differs from "user".
     */
    private boolean taskFinishByDriver() {
    	return ("complete".equals(status) || "cancel".equals(status)) && !isUser(role);
    }
    /**
     * Posts under a fresh clock-based id, so update notices pile up instead of replacing each
     * other. A tap opens DriverActivity with the whole payload.
     */
    private void sendAppUpdateNotification(String messageBody) {

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, DriverActivity.class);
        intent.putExtra("data", data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Without FLAG_ONE_SHOT this PendingIntent can be sent more than once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(mTaxiApp.getNotificationSoundUri())
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messageBody))
                        .setContentIntent(pendingIntent);

        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
}

    /**
     * Stores data.msg in the shared msg field before showing it in a notification that opens
     * DriverActivity. A later status update without msg of its own then reuses this text in its
     * templates.
     */
    private void sendReferralUserNoticeDialog(JSONObject data) {

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        msg = data.optString("msg");
        Intent intent = new Intent(this, DriverActivity.class);

        intent.putExtra("data", data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(mTaxiApp.getNotificationSoundUri())
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentIntent(pendingIntent);

        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * Shows no notification. It starts DialogPopupActivity directly with the whole payload, and
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
     */
    private void sendPaymentSuccessNotification(JSONObject data) {
        Intent dialogPopupIntent = new Intent(this, DialogPopupActivity.class);
        dialogPopupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogPopupIntent.putExtra("data", data.toString());
        startActivity(dialogPopupIntent);
    }

    private void sendUserMessageToDriver(JSONObject data) {
        JSONObject payload = data.optJSONObject("payload");
        String taskId = payload.optString("task");
        String visibleAcvitityTaskId = ((TaxiApp)getApplication()).getOnTopMessageTaskId();
        // A chat screen for this task that is open on the driver side, registered as the task id
        // plus "_driver", receives the payload as an UpdateDriverMessageEvent, and nothing else
        // happens.
        if ((visibleAcvitityTaskId != null ) && visibleAcvitityTaskId.equals(taskId+"_driver")) {
            EventBus.getDefault().post(new UpdateDriverMessageEvent(payload));
        } else {
            // When no matching chat screen is on top, the method both starts a popup activity and
            // posts a notification.
            Intent dialogPopupIntent = new Intent(this, DialogPopupActivity.class);
            dialogPopupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogPopupIntent.putExtra("data", data.toString());
            startActivity(dialogPopupIntent);
            String user_name = payload.optString("user_name");
            String type = payload.optString("type");
            // This msg is a local copy of data.msg and does not touch the msg field.
            String msg = data.optString("msg");
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("taskId", taskId);
            intent.putExtra("type", type);
            intent.putExtra("data", payload.toString());
            intent.setClass(this, DriverActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // setContentTitle is called twice and the later call wins, so the title is
            // payload.user_name.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                            .setSmallIcon(R.drawable.icon_notification)
                            .setContentTitle(getString(R.string.app_name))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSound(mTaxiApp.getNotificationSoundUri())
                            .setContentTitle(user_name)
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentIntent(pendingIntent);
            // Tag taskId with id 0 keeps one chat notification per task. A newer message for the
            // same task replaces it, while notifications for other tasks stay.
            mNotificationManager.notify(taskId, 0, mBuilder.build());
        }

    }

    private void sendRefundNotification(JSONObject data) {
        JSONObject payload = data.optJSONObject("payload");
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("taskId", payload.optString("task"));
        intent.putExtra("type", "REFUND");
        intent.putExtra("data", payload.toString());
        intent.setClass(this,ChooseRole.class);

        // The text combines payload.driver and payload.amount exactly as received, with no
        // formatting. A tap opens ChooseRole with type REFUND, the task id and the payload.
        String msg = getString(R.string.notification_refund_msg, payload.optString("driver"), payload.optString("amount"));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(mTaxiApp.getNotificationSoundUri())
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentIntent(pendingIntent);

        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * Same layout as sendAdminMessageNotification but with the system title, and a tap opens
     * FindTaxi.
     */
    private void sendSystemMessageNotification(JSONObject data) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, FindTaxi.class);
        intent.putExtra("data",data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = getString(R.string.notification_system_title);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(title)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(mTaxiApp.getNotificationSoundUri())
                        .setContentText(data.optString("msg"))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(data.optString("msg")))
                        .setContentIntent(pendingIntent);

        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * Also used for DRIVER_SYSTEM_MESSAGE when a driver is signed in. A tap opens DriverActivity
     * with the payload.
     */
    private void sendAdminMessageNotification(JSONObject data) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, DriverActivity.class);
        intent.putExtra("data",data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(mTaxiApp.getNotificationSoundUri())
                        .setContentText(data.optString("msg"))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(data.optString("msg")))
                        .setContentIntent(pendingIntent);

        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    private void sendSpeedyTaskNotification(JSONObject data, String msg, Class activityClass, boolean driverClass) {
        try {
            // putOpt stores msg in the caller's JSONObject, which is handleNow's data, so the
            // popups started here and the TaskStatusChangeEvent posted later all see it.
            data.putOpt("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The screen wakes before any check, even when nothing is shown afterwards, as with an
        // expired SPEEDY_NEW.
        turnOnScreen(SCREEN_ON_TIMEOUT);

        // Driver calls always take this branch, because isPopupShow returns false only for the two
        // passenger types. Passenger calls, with driverClass false, always take the notification
        // branch.
        if (isPopupShow(data) && driverClass) {
            String type = data.optString("type");

            if (type.equals("SPEEDY_APPLY_SUCCESS")) {
                // For SPEEDY_APPLY_SUCCESS the one-hour pickup reminder is scheduled before the
                // popup starts.
                setAlarm();
            }
            // An expired SPEEDY_NEW shows nothing, although handleNow still sends the ack for it.
            if(!(type.equals("SPEEDY_NEW") && isBookingExpire(data))) {
                if (type.equals("SPEEDY_NEW")) {
                    // canNotifyNewTask gates both the notification and the DriverActivity start.
                    // The notification is posted before the activity starts.
                    if (((TaxiApp) getApplication()).canNotifyNewTask()) {
                        JSONObject user = data.optJSONObject("user");
                        // A missing user object gives an empty name in the notification text.
                        String name = user != null ? user.optString("name") : "";
                        long pick_up_time = data.optLong("pick_up_time", 0);
                        showNewTaskFallbackNotification(data, pick_up_time, name);

                        Intent intent2 = new Intent();
                        intent2.putExtra("data", data.toString());
                        intent2.putExtra("playSound", true);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.setClass(this, DriverActivity.class);
                        startActivity(intent2);
                    }
                } else {
                    // SPEEDY_APPLY_SUCCESS and SPEEDY_APPLY_FAIL open DialogPopupActivity with the
                    // payload.
                    Intent dialogPopupIntent = new Intent(this, DialogPopupActivity.class);
                    dialogPopupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogPopupIntent.putExtra("data", data.toString());
                    startActivity(dialogPopupIntent);
                }
            }

        } else {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, activityClass);
            intent.putExtra("data", data.toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
            // The id is the payload time cast to int, so repeated pushes with the same time
            // replace each other, and a missing time gives 0.
            int id = (int) data.optLong("time");
            Log.d(TAG, "SpeedyTaskNotification id: "+id);
            // The action button and the tap on the notification fire the same PendingIntent.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                            .setSmallIcon(R.drawable.icon_notification)
                            .setContentTitle(getString(R.string.app_name))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSound(mTaxiApp.getNotificationSoundUri())
                            .setContentText(msg)
                            .setContentIntent(pendingIntent)
                            .setVisibility( NotificationCompat.VISIBILITY_PUBLIC )
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .addAction(android.R.drawable.ic_menu_view,"看更多資訊", pendingIntent)
                            .setContentIntent(pendingIntent);
            mNotificationManager.notify(id, mBuilder.build());
        }
    }

    /**
     * Reads the top-level pick_up_time of SPEEDY payloads, whereas isSpecifyBookingExpire looks
     * inside task. A missing value gives 0 and so counts as expired.
     */
    private boolean isBookingExpire(JSONObject data) {
        long start = data.optLong("pick_up_time");
        long now = System.currentTimeMillis();

        if (now > start) {
            return true;
        }
        return false;

    }

    /**
     * Returns false only for SPEEDY_USER_PICK_APPLY or SPEEDY_FCFW_ACCEPTED while the passenger
     * screen is visible; every other case returns true.
     */
    private boolean isPopupShow(JSONObject data) {
        String type = data.optString("type");

        TaxiApp app = (TaxiApp) getApplication();

        List<String> list = new ArrayList<>(Arrays.asList("SPEEDY_USER_PICK_APPLY", "SPEEDY_FCFW_ACCEPTED"));
        if (list.contains(type) && app.isPassengerActivityVisible()) {
            return false;
        }

        return true;
    }


    private void sendTaskStatusChangeNotification(String title, String body, String detailedBody) {
        Log.d(TAG, "sendTaskStatusChangeNotification role:" + role);
        // Role "user" takes the popup path: cancel or complete first clears any stored pickup
        // reminder, then DialogPopupActivity gets the whole payload. Other roles are notified only
        // when a passenger is signed in.
        if (isNotifyDriver()) {
            if (data.optString("status").equals("cancel") || data.optString("status").equals("complete")) {
                removeAlarm();
            }
            Log.d(TAG, "sendTaskStatusChangeNotification data:" + data);
            Intent driverIntent = new Intent(this, DialogPopupActivity.class);
            driverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            driverIntent.putExtra("data", data.toString());
            startActivity(driverIntent);
        } else if (isUserLogin()) {
            if (data.optString("status").equals("cancel")) {
                // cancel and complete have their own builders, and every other status gets the
                // generic notification below.
                sendDriverCancelNotification();
            } else if (data.optString("status").equals("complete")) {
                sendDriverCompleteNotification();
            } else {
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                Intent nIntent = new Intent(this, MainActivity.class);
                nIntent.putExtra("page", "booking_record");
                nIntent.putExtra("data", data.toString());
                nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // This local notifyId shadows the field. The same value serves as request code, as
                // the extra passed to MainActivity and as the notification id.
                int notifyId = (int) System.currentTimeMillis();
                nIntent.putExtra("notifyId", notifyId);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, nIntent, PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                                .setSmallIcon(R.drawable.icon_notification)
                                .setContentTitle(title)
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSound(mTaxiApp.getNotificationSoundUri())
                                .setContentText(body)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .addAction(android.R.drawable.ic_menu_view,"看更多資訊", pendingIntent)
                                .setAutoCancel(true);
                // The expanded text is set only when the detailed body is non-empty. For an
                // unlisted status both builders return "", so only the title shows.
                if (!TextUtils.isEmpty(detailedBody)) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(detailedBody));
                }
                mBuilder.setContentIntent(pendingIntent);
                mNotificationManager.notify(notifyId, mBuilder.build());
            }
        }
    }

    /**
     * True exactly when role is "user".
     */
    private boolean isNotifyDriver() {
        if (isUser(role)) {
            return true;
        } else {
            return false;
        }
    }


    private void setAlarm() {
        long depart = data.optLong("pick_up_time");
        long remindTime = depart -  60 * 60 * 1000;
        long now = System.currentTimeMillis();

        // Schedules only when pickup is more than one hour (3,600,000 ms) away. A pickup 90
        // minutes ahead sets the alarm for 30 minutes from now, and one 45 minutes ahead sets
        // nothing.
        if(depart - now > 3600000) {
            long remind_time = depart - 3600000;
            Intent intent = new Intent(getBaseContext(), DriverAlarmReceiver.class);
            intent.putExtra("name", data.optJSONObject("user").optString("name"))
                    .putExtra("id", data.optString("task"));

            // The request code is the reminder time cast to int. removeAlarm recomputes it from
            // the stored payload to build a PendingIntent that matches this one and can cancel it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), (int) remind_time, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device at that wall-clock time. Since API 19, set may deliver
            // the alarm somewhat later than requested.
            am.set(AlarmManager.RTC_WAKEUP, remindTime, pendingIntent);
            // store
            SharedPreferences sharedPreferences = getSharedPreferences("driver_alarm", MODE_PRIVATE);
            // The whole payload is stored under its task string with commit, a synchronous write,
            // so removeAlarm can read it back later.
            sharedPreferences.edit().putString(data.optString("task"), data.toString()).commit();
        }
    }

    private void removeAlarm() {
        SharedPreferences sharedPreferences = getSharedPreferences("driver_alarm", MODE_PRIVATE);
        // The key here is data.task.id from a status update, while setAlarm stored the entry under
        // the SPEEDY payload's task string. The entry is found only when the two values are equal.
        String task = data.optJSONObject("task").optString("id");
        if (sharedPreferences.contains(task)) {
            JSONObject taskObj = new JSONObject();
            try {
                taskObj = new JSONObject(sharedPreferences.getString(task, ""));
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
            long pickUpTime = taskObj.optLong("pick_up_time");
            // Stored SPEEDY payloads carry pick_up_time at the top level. The pick_up.time
            // fallback covers entries shaped like a task object.
            if(pickUpTime == 0) {
                pickUpTime = taskObj.optJSONObject("pick_up").optLong("time");
            }
            // Subtracting one hour restores the value setAlarm used as request code; for example,
            // pickup 7,200,000 gives code 3,600,000.
            pickUpTime = pickUpTime - 60 * 60 * 1000;
            // reconstruct
            Intent intent = new Intent(getBaseContext(), DriverAlarmReceiver.class);
            intent.putExtra("name", taskObj.optJSONObject("user") == null ? "" : taskObj.optJSONObject("user").optString("name"))
                    .putExtra("id", task);

            // PendingIntent matching ignores extras, so the rebuilt Intent only needs the same
            // receiver class and request code to cancel the stored alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) pickUpTime, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
            sharedPreferences.edit().remove(task).commit();
        }
    }

    private void startSpecifyNewTaskActivity() {
        try {
            // Adds the task id, type "NEW" and the top-level time to the task object inside data.
            // DriverActivity, the notification and the later TaskStatusChangeEvent therefore all
            // see these keys.
            JSONObject taskObj = data.optJSONObject("task");
            taskObj.put("task", taskObj.optString("id"));
            taskObj.put("type", "NEW");
            // Copying time into the task object lets showNewTaskFallbackNotification derive its
            // notification id from the message time.
            taskObj.put("time", data.optLong("time"));
            JSONObject user = taskObj.optJSONObject("user");
            String name = user != null ? user.optString("name") : "";
            long pick_up_time = 0;
            // The pickup time comes from task.pick_up_time first, then from pick_up.time, and is 0
            // when neither exists.
            if (taskObj.has("pick_up_time")) {
                pick_up_time = taskObj.optLong("pick_up_time");
            } else if(taskObj.optJSONObject("pick_up") != null){
                pick_up_time = taskObj.optJSONObject("pick_up").optLong("time");
            }
            showNewTaskFallbackNotification(taskObj, pick_up_time, name);

            Intent intent = new Intent();
            intent.putExtra("data", taskObj.toString());
            intent.putExtra("playSound", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this, DriverActivity.class);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void turnOnScreen(long timeout) {
        // turn on screen
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
        // keeps it lit a little longer after the lock ends.
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyFirebaseMsgService");
        // acquire with a timeout releases the lock after timeout milliseconds, so no explicit
        // release is needed and each call creates a new lock.
        wl.acquire(timeout);
    }
}
