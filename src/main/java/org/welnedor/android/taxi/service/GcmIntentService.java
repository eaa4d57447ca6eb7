/*
 * Receives GCM pushes for the taxi app and turns each data message into a popup activity, a system
 * notification, an EventBus post, a sound or a vibration, depending on its JSON "type" and on
 * whether a driver or a user is logged in. onHandleIntent parses the "data" extra into the shared
 * data field and dispatches on the type. Messages without a type go through handleStatusUpdate,
 * which fills the name, phone, plate, note, msg, status, role and time fields before the title and
 * body builders read them, so extraction must run first for each message. Driver reservations get
 * a reminder alarm one hour before pick-up, recorded in the "driver_alarm" preferences so
 * removeAlarm can cancel it later. Each intent that returns normally ends by releasing the
 * receiver's wake lock.
 */
package org.welnedor.android.taxi.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import hugo.weaving.DebugLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.DialogPopupActivity;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.FindTaxi;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerPopupActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.event.UpdateDriverMessageEvent;
import org.welnedor.android.taxi.event.UpdateMessageEvent;
import org.welnedor.android.taxi.manager.NotificationMediaManager;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.receiver.DriverAlarmReceiver;
import org.welnedor.android.taxi.receiver.GcmBroadcastReceiver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	private static final String TAG = GcmIntentService.class.getSimpleName();

	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000). setAlarm schedules a reminder only
	 * when pick-up is more than this far away, and sets it to fire this long before pick-up.
	 */
	public static final long MIN_ALARM_TIME = 60 * 60 * 1000;

	NotificationCompat.Builder builder;

	/**
	 * Full date-time format for pick-up times on other days; dtfToday gives only the medium time
	 * for today, which getDateString wraps in the task_date_today string.
	 */
	private DateFormat dtf = DateFormat.getDateTimeInstance();
	private DateFormat dtfToday = DateFormat.getTimeInstance(DateFormat.MEDIUM);

	/**
	 * Per-message state shared by the helper methods. IntentService handles intents one at a time
	 * on its worker thread, so these values belong to the message in progress. A field that a
	 * message does not set keeps its value from an earlier message handled by the same service
	 * instance.
	 */
	private JSONObject data;
	private String name, phone, plate, note, msg, status, role;
	private long time;

	/**
	 * Ten seconds; the timeout of the wake lock taken in turnOnScreen, after which the lock
	 * releases itself.
	 */
	private static final int SCREEN_ON_TIMEOUT = 10 * 1000;
    private NotificationManager mNotificationManager;
    private NotificationMediaManager mediaManager;

    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance so both playSound overloads, for raw resource ids and
        // for ringtone URIs, go through the same manager.
        mediaManager = NotificationMediaManager.getInstance(this);
    }

    @DebugLog
    @Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Empty extras skip all handling but still reach completeWakefulIntent below. The
		// send-error and deleted branches are empty, so only MESSAGE_TYPE_MESSAGE reaches the JSON
		// handling.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());

                // The payload arrives as a JSON string in the "data" extra; without it nothing is
                // done.
                String dataStr = extras.getString("data");
                if (dataStr != null) {
                    try {
                        // Kept in a field because handleStatusUpdate, setAlarm, removeAlarm and
                        // the notification helpers read it directly instead of taking it as a
                        // parameter.
                        data = new JSONObject(dataStr);
                        Log.i(TAG, "Data: " + data.toString(2));
                        // Messages carrying "type" are routed by that value, while those without
                        // it are task status updates. Types that match no branch are dropped.
                        if (data.has("type")) {
                            String type = data.optString("type");
                            if(type.equals("REFERRAL_USER_NOTICE")) {
                                sendReferralUserNoticeDialog(data);
                            } else if (type.equals("PAYMENT_SUCCESS") || type.equals("HAIL_PAYMENT_SUCCESS")) {
                                sendPaymentSuccessNotification(data);
                            } else if (type.equals("APP_UPDATE")){
                                sendAppUpdateNotification(data.optString("msg"));
                            } else if (type.equals("SYSTEM_MESSAGE")){
                                // SYSTEM_MESSAGE is split by the nested payload type. A payload of
                                // type MESSAGE is a chat message for sendMessageNotification;
                                // anything else, including a missing payload, becomes a plain
                                // system notification.
                                JSONObject payload = data.optJSONObject("payload");
                                if(payload != null && payload.optString("type").equals("MESSAGE")) {
                                    sendMessageNotification(data);
                                } else {
                                    sendSystemMessageNotification(data);
                                }
                            } else if (type.equals("ADMIN")){
                                sendAdminMessageNotification(data);
                            } else if(type.equals("DRIVER_SYSTEM_MESSAGE") && isDriverLogin()){
                                sendAdminMessageNotification(data);
                            } else if (type.startsWith("SPEEDY")) {
                                if(type.equals("SPEEDY_FCFW_ACCEPTED")){
                                    sendUserSpeedyTaskNotification(data, getString(R.string.notification_speedy_driver_accept_order));
                                } else if(type.equals("SPEEDY_USER_PICK_APPLY")) {
                                    sendUserSpeedyTaskNotification(data, getString(R.string.notification_speedy_new_driver_response));
                                } else if (type.equals("SPEEDY_NEW")) {
                                    // For a new order, reservation plus airport picks the airport
                                    // text, reservation alone picks the reservation text, and no
                                    // reservation picks the nearby text.
                                    if (data.optBoolean("reservation")) {
                                        if(data.optBoolean("airport")) {
                                            sendDriverSpeedyTaskNotification(data, getString(R.string.notification_reservation_airport_new_order));
                                        } else {
                                            sendDriverSpeedyTaskNotification(data, getString(R.string.notification_reservation_new_order));
                                        }
                                    } else {
                                        sendDriverSpeedyTaskNotification(data, getString(R.string.notification_speedy_new_order_nearby));
                                    }
                                    // The acknowledgement goes out for every SPEEDY_NEW, even when
                                    // the driver check skipped the notification or the booking had
                                    // already expired.
                                    sendAck(data.optString("task"));
                                } else if (type.equals("SPEEDY_APPLY_SUCCESS")) {
                                    sendDriverSpeedyTaskNotification(data, getString(R.string.notification_speedy_apply_success));
                                } else if (type.equals("SPEEDY_APPLY_FAIL")) {
                                    if (data.optBoolean("cancel")) {
                                        sendDriverSpeedyTaskNotification(data, getString(R.string.notification_speedy_user_cancel));
                                    } else {
                                        sendDriverSpeedyTaskNotification(data, getString(R.string.notification_speedy_apply_failed));
                                    }

                                }
                                // Posted after the helper ran, so subscribers see the "msg" key
                                // that sendSpeedyTaskNotification put into data.
                                EventBus.getDefault().post(new TaskStatusChangeEvent(data));
                            }
                        } else {
                            handleStatusUpdate();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

    /**
     * Tells the server that this driver received the new-order push for the given task, sending an
     * empty JSON body. On success it logs a "booking" analytics event tagged with the driver id
     * and task id as custom dimensions 1 and 2. AQuery runs the request asynchronously, so
     * onHandleIntent does not wait for the response.
     */
    @DebugLog
    private void sendAck(final String task) throws JSONException {
	    final TaxiApp taxiApp = (TaxiApp) getApplication();
		final String driver = taxiApp.getDriverId();

		new AQuery(this).ajax(API.driverAck(task, driver), HttpUtil.toParams(new JSONObject()), JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    taxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("booking")
                            .setAction("ack ")
                            .setCustomDimension(1, driver)
                            .setCustomDimension(2, task)
                            .build()
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Passenger-side speedy updates go out only when a user is logged in. Passing popup false
	 * sends them through the notification branch, which opens PassengerPopupActivity when tapped.
	 */
	private void sendUserSpeedyTaskNotification(JSONObject data, String msg) {
		if (isUserLogin()) {
			sendSpeedyTaskNotification(data, msg, PassengerPopupActivity.class, false);
		}
	}

	private boolean isUserLogin() {
		return ((TaxiApp) getApplication()).getUser_2() != null;
	}

	/**
	 * Driver-side speedy pushes are ignored unless a driver is logged in and not offline. Passing
	 * popup true lets them open DialogPopupActivity at once.
	 */
	private void sendDriverSpeedyTaskNotification(JSONObject data, String msg) {
	    if (isDriverLoginAndNotOffline()) {
			sendSpeedyTaskNotification(data, msg, DriverActivity.class, true);
		}
	}

	private boolean isDriverLoginAndNotOffline() {
		Driver driver = ((TaxiApp) getApplication()).getDriver();
		return driver != null && !driver.isOffline();
	}

	/**
	 * Unlike isDriverLoginAndNotOffline, this ignores the offline flag, so driver system messages
	 * also reach offline drivers.
	 */
	private boolean isDriverLogin(){
        Driver driver = ((TaxiApp) getApplication()).getDriver();
        return driver != null;
    }

	/**
	 * Handles a typeless push about a task. It fills the shared fields, shows a popup for "new"
	 * and "arrived" or a notification for any other status, then posts the event, wakes the screen
	 * and may play a voice clip. role and status must be set before extractTaskInfo, which
	 * branches on both.
	 */
	private void handleStatusUpdate() {
		role = data.optString("role");
		status = data.optString("status");
		// A null or missing "msg" leaves the field as it was.
		if (!data.isNull("msg")) {
			msg = data.optString("msg");
		}

		JSONObject task = data.optJSONObject("task");
		extractTaskInfo(task);

		if (status.equals("new")) {
			// An expired "new" booking returns here, so no event is posted, no screen is woken and
			// no sound plays for it.
			if(isSpecifyBookingExpire(data)) {
				return;
			}
			startPupupActivity("NEW");
		} else if (status.equals("arrived")) {
			// The arrived case plays its sound here because startPupupActivity plays none.
			playDefaultNotificationSound();
			startPupupActivity("arrived");
		} else {
			sendTaskStatusChangeNotification(getMessageTitle(), getMessageBody(), getDetailedMessageBody());
		}

		// When the role is not "user" and the task is completed or cancelled, the app is asked to
		// set up its net promoter score notification.
		if(taskFinishByDriver()) {
			((TaxiApp) getApplication()).setNetPromoterScoreNotification();
		}

		EventBus.getDefault().post(new TaskStatusChangeEvent(data));

		// Runs after the event post. On cancel, playVoice then keeps this worker thread busy for
		// about three seconds.
		turnOnScreen(SCREEN_ON_TIMEOUT);
		playVoice();
	}

	/**
	 * Compares now with task.pick_up_time in milliseconds; a missing value reads as 0, which
	 * counts as expired.
	 */
	private boolean isSpecifyBookingExpire(JSONObject data) {
		return System.currentTimeMillis() > data.optJSONObject("task").optLong("pick_up_time");
	}

	private boolean isUser(String role) {
		return "user".equals(role);
	}

	/**
	 * Copies the counterpart's details from the task into the shared fields, choosing user or
	 * driver by status. "new" takes the user plus the note; "accept", "complete" and "arrived"
	 * take the driver with the plate; "reject" takes the driver without the plate. "cancel" takes
	 * the user when role is "user" and the driver otherwise. A missing nested object leaves those
	 * fields unchanged, and any other status copies only the pick-up time.
	 */
	private void extractTaskInfo(JSONObject task) {
		if (task != null) {
			JSONObject pick_up = task.optJSONObject("pick_up");
			if (pick_up != null) {
				time = pick_up.optLong("time");
			}

			JSONObject user = task.optJSONObject("user");
			JSONObject driver = task.optJSONObject("driver");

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
	}

	/**
	 * Formats a millisecond timestamp for notification text. On the same year and day of year as
	 * now in the device time zone, it gives only the time inside task_date_today; otherwise it
	 * gives the full date and time. A time of 0 is formatted as the epoch date.
	 */
	private String getDateString(long time) {
		Time callTime = new Time();
		callTime.set(time);

		Time now = new Time();
		now.setToNow();

		if (callTime.year == now.year && callTime.yearDay == now.yearDay) {
			return getString(R.string.task_date_today, dtfToday.format(new Date(time)));
		} else {
			return dtf.format(new Date(time));
		}
	}

	/**
	 * Short notification text chosen by status. "accept", "complete" and "arrived" share one
	 * template with the plate. "reject" and "cancel" add msg only when it is non-empty, and any
	 * other status yields an empty string.
	 */
	private String getMessageBody() {
		if ("new".equals(status)) { //叫車通知
			return getString(R.string.notification_message_new, getDateString(time));

		} else if ("accept".equals(status)
				|| "complete".equals(status)
                || "arrived".equals(status)) {

			return getString(R.string.notification_message_accept, getDateString(time), plate);

		} else if ("reject".equals(status)
				|| "cancel".equals(status)) {

			if (TextUtils.isEmpty(msg)) {
				return getString(R.string.notification_message_reject_cancel, getDateString(time));
			} else {
				return getString(R.string.notification_message_reject_cancel_note, getDateString(time), msg);
			}
		}

		return "";
	}

	/**
	 * Expanded text for the big-text style, built from the same fields. For reject and cancel the
	 * template is picked by role, so a "user" role gets the user wording. An empty result makes
	 * sendTaskStatusChangeNotification skip the big-text style.
	 */
	private String getDetailedMessageBody() {
		if ("new".equals(status)) { //叫車通知
			if (TextUtils.isEmpty(note)) {
				String res = getString(R.string.notification_detail_new, getDateString(time), name, phone);
				return res;
			} else {
				String res = getString(R.string.notification_detail_note_new, getDateString(time), name, phone, note);
				return res;
			}

		} else if ("accept".equals(status)
				|| "complete".equals(status)
                || "arrived".equals(status)) {

			return getString(R.string.notification_detail_accept, getDateString(time), plate, name, phone);
		} else if ("reject".equals(status)
				|| "cancel".equals(status)) {

			if (TextUtils.isEmpty(msg)) {
				return getString(isUser(role) ? R.string.notification_detail_reject_cancel_user : R.string.notification_detail_reject_cancel_driver,
						getDateString(time), name);
			} else {
				return getString(isUser(role) ? R.string.notification_detail_reject_cancel_note_user : R.string.notification_detail_reject_cancel_note_driver,
						getDateString(time), name, msg);
			}
		}

		return "";
	}

	/**
	 * True for "complete" or "cancel" whenever the role is anything other than "user", including
	 * an empty role.
	 */
	private boolean taskFinishByDriver() {
		return ("complete".equals(status) || "cancel".equals(status)) && !isUser(role);
	}

	/**
	 * Posts an app update notice that opens DriverActivity with the raw push data. The request
	 * code and notification id both come from the current time cast to int, so calls made at
	 * different milliseconds get separate notifications.
	 */
	private void sendAppUpdateNotification(String msg){
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, DriverActivity.class);
        intent.putExtra("data", data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestID = (int) System.currentTimeMillis();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(msg)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        // Flags 0 with a per-call request code keeps this PendingIntent from matching one made
        // earlier for the same activity, which would still carry the older data extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, intent, 0);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * Builds the same notification as sendAppUpdateNotification from the push's "msg", and also
     * stores that text in the shared msg field.
     */
    private void sendReferralUserNoticeDialog(JSONObject data) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        msg = data.optString("msg");
        Intent intent = new Intent(this, DriverActivity.class);
        intent.putExtra("data", data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestID = (int) System.currentTimeMillis();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(msg)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, intent, 0);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

	/**
	 * A payment success opens DialogPopupActivity straight away with the data and plays the
	 * cashier sound and the short vibration, without posting a notification.
	 */
	private void sendPaymentSuccessNotification(JSONObject data){
        Intent i = new Intent(this, DialogPopupActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("data", data.toString());
        startActivity(i);
        playSound(R.raw.cashier_sound);
        playVibrator();
    }

	/**
	 * If the message screen on top belongs to the same task, the payload is posted on EventBus so
	 * that screen updates in place; otherwise a popup is started. Sound and vibration play in both
	 * cases.
	 */
	private void sendMessageNotification(JSONObject data){

		JSONObject payload = data.optJSONObject("payload");

		String taskId = payload.optString("task");
		String onTopMessageTaskId = ((TaxiApp) getApplication()).getOnTopMessageTaskId();

		if(onTopMessageTaskId != null && onTopMessageTaskId.equals(taskId)){
			// A payload whose "user" is missing or null gives UpdateMessageEvent, and one with a
			// user gives UpdateDriverMessageEvent.
			if(payload.isNull("user")) {
                EventBus.getDefault().post(new UpdateMessageEvent(payload));
            } else {
                EventBus.getDefault().post(new UpdateDriverMessageEvent(payload));
            }
        } else {
            Intent i = new Intent(this, DialogPopupActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("data", data.toString());
            startActivity(i);
        }

		playDefaultNotificationSound();
		playVibrator();
	}

	/**
	 * Same notification as the admin one except that tapping it opens FindTaxi. The text is the
	 * push's "msg", or empty when absent.
	 */
	private void sendSystemMessageNotification(JSONObject data){
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, FindTaxi.class);
        intent.putExtra("data", data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestID = (int) System.currentTimeMillis();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(data.optString("msg"))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.optString("msg")));
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, intent, 0);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

	/**
	 * Admin and driver system messages open DriverActivity. The text is the push's "msg", or empty
	 * when absent.
	 */
	private void sendAdminMessageNotification(JSONObject data){
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, DriverActivity.class);
        intent.putExtra("data", data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestID = (int) System.currentTimeMillis();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(data.optString("msg"))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.optString("msg")));
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, intent, 0);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

	/**
	 * Shows a speedy-task update either as a popup or as a notification that opens cls. The popup
	 * branch needs both popup true and isPopupShow. Driver types always pass isPopupShow because
	 * they are not in its passenger list, so with the callers here drivers get the popup and users
	 * get the notification.
	 */
	private void sendSpeedyTaskNotification(JSONObject data, String msg, Class cls, boolean popup) {
        try {
            // Writes into the caller's object, which is the same one onHandleIntent later posts on
            // EventBus.
            data.putOpt("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The screen is woken before any check, so it turns on even for an expired new order that
        // returns below.
        turnOnScreen(SCREEN_ON_TIMEOUT);
		if(isPopupShow(data) && popup) {
		    // an accepted booking also needs its reminder alarm
		    String type = data.optString("type");
		    // setAlarm reads the data field, which onHandleIntent set to this same object, so the
		    // alarm uses this push's pick_up_time, user and task.
		    if(type.equals("SPEEDY_APPLY_SUCCESS")) {
		        setAlarm();
            }

            // A new order whose top-level pick_up_time has passed gets no popup and no sound. This
            // reads data.pick_up_time, whereas isSpecifyBookingExpire reads task.pick_up_time.
            if(type.equals("SPEEDY_NEW")) {
                if(isBookingExpire(data)) {
                    return;
                }
            }

			Intent i = new Intent(this, DialogPopupActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("data", data.toString());
			startActivity(i);

			playDefaultNotificationSound();
			playVibrator();
		} else {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, cls);
            intent.putExtra("data", data.toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    (int) System.currentTimeMillis(), intent, 0);

            // The id is the push's "time" cast to int, so a later push with the same time replaces
            // this notification. A missing time gives id 0, which all such pushes share.
            int id = (int) data.optLong("time");
            Log.d(TAG, "SpeedyTaskNotification id: " + id);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentText(msg)
                    .setContentIntent(contentIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .addAction(android.R.drawable.ic_menu_view, "看更多資訊", contentIntent)
                    .setContentIntent(contentIntent);

            mNotificationManager.notify(id, builder.build());
        }
	}

    /**
     * Top-level pick_up_time in milliseconds; a missing value is 0, so the order counts as
     * expired.
     */
    private boolean isBookingExpire(JSONObject data) {
        return System.currentTimeMillis() > data.optLong("pick_up_time");
    }

    /**
     * Returns false only for the two passenger types while the passenger activity is visible;
     * every other type returns true.
     */
    private boolean isPopupShow(JSONObject data) {
	    String type = data.optString("type");
		TaxiApp mTaxiApp = (TaxiApp)getApplication();
		ArrayList<String> passengerList = new ArrayList<String>(Arrays.asList("SPEEDY_USER_PICK_APPLY", "SPEEDY_FCFW_ACCEPTED"));
		return !(passengerList.contains(type) && mTaxiApp.isPassengerActivityVisible());
	}

	/**
	 * Maps status to a title string, falling back to the unknown title for any other value,
	 * including an empty status.
	 */
	private String getMessageTitle() {
		return status.equals("new")      ? getString(R.string.notification_title_new) :
				status.equals("accept")   ? getString(R.string.notification_title_accept) :
				status.equals("arrived")   ? getString(R.string.notification_title_arrived) :
				status.equals("reject")   ? getString(R.string.notification_title_reject) :
				status.equals("cancel")   ? getString(R.string.notification_title_cancel) :
				status.equals("complete") ? getString(R.string.notification_title_complete)
				                                              : getString(R.string.notification_title_unknown);
	}

    /**
     * Role "user" takes the popup path through isNotifyDriver. Otherwise, a logged-in user gets a
     * notification and MainActivity is started on the booking record page at once. If neither
     * holds, nothing is shown.
     */
    private void sendTaskStatusChangeNotification(String title, String msg, String detail) {
        Log.d(TAG, "sendTaskStatusChangeNotification role:" + role);
        if (isNotifyDriver()) { //For Driver
            if (data.optString("status").equals("cancel")
                    || data.optString("status").equals("complete")) {
                // Cancel and complete end the task, so its pending reminder alarm and stored entry
                // are dropped before the popup.
                removeAlarm();
            }
            Log.d(TAG, "sendTaskStatusChangeNotification data:" + data);
            Intent i = new Intent(this, DialogPopupActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("data", data.toString());
            startActivity(i);

            playDefaultNotificationSound();
            playVibrator();
        } else if (isUserLogin()) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("page", "booking_record");
            intent.putExtra("data", data.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // One time-derived value serves as notification id, PendingIntent request code and
            // "notifyId" extra, so the started activity carries the id of its notification.
            int notifyId = (int) System.currentTimeMillis();
            intent.putExtra("notifyId", notifyId);
            PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId, intent, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon_notification)
                            .setContentTitle(title)
                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setContentText(msg)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .addAction(android.R.drawable.ic_menu_view, "看更多資訊", contentIntent)
                            .setAutoCancel(true);

            if (!TextUtils.isEmpty(detail)) {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(detail));
            }

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(notifyId, mBuilder.build());
            // The same intent is also started directly, so MainActivity comes up without the user
            // tapping the notification.
            startActivity(intent);
        }
    }

	/**
	 * True exactly when role is "user"; sendTaskStatusChangeNotification uses this to choose its
	 * popup branch.
	 */
	private boolean isNotifyDriver() {
		return isUser(role);
	}

	/**
	 * Schedules a wakeup alarm for DriverAlarmReceiver one hour before pick-up, only when pick-up
	 * is more than an hour away. Example: pick_up_time = now + 2 h gives alarm_time = now + 1 h,
	 * while a pick-up in 45 minutes sets nothing. The whole push is saved under the task id so
	 * removeAlarm can rebuild the same PendingIntent.
	 */
	private void setAlarm() {
		long pick_up_time = data.optLong("pick_up_time");
		if(pick_up_time - System.currentTimeMillis() > MIN_ALARM_TIME) { //Set alarm about 60 minutes before due date.
			long alarm_time = pick_up_time - MIN_ALARM_TIME;
			Intent intent = new Intent(GcmIntentService.this.getBaseContext(), DriverAlarmReceiver.class);
			intent.putExtra("name",data.optJSONObject("user").optString("name")).putExtra("id",data.optString("task"));
			// The request code is alarm_time cast to int. removeAlarm recomputes that value from
			// the stored pick-up time, and since extras are ignored when PendingIntents are
			// matched, that code plus the DriverAlarmReceiver component identifies this alarm.
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(GcmIntentService.this.getBaseContext(), (int)alarm_time, intent, 0);
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarm_time, pendingIntent);
			// commit writes synchronously, so the entry is stored before the service moves on.
			SharedPreferences pref_alarm = getSharedPreferences("driver_alarm", Context.MODE_PRIVATE);
			pref_alarm.edit().putString(data.optString("task"),data.toString()).commit();
		}
	}

	/**
	 * Cancels the reminder for the task in the current push, looked up by task.id in
	 * "driver_alarm"; tasks with no stored entry are left alone. Stored entries come from setAlarm
	 * and carry pick_up_time at the top level; an entry without it falls back to pick_up.time.
	 */
	private void removeAlarm() {
		SharedPreferences pref_alarm = getSharedPreferences("driver_alarm", Context.MODE_PRIVATE);
		String taskId = data.optJSONObject("task").optString("id");
		if(pref_alarm.contains(taskId)) {
			JSONObject item = new JSONObject();
			try {
				item = new JSONObject(pref_alarm.getString(taskId,""));
			} catch (JSONException e) {
				Log.d(TAG, e.getMessage());
			}
			long pick_up_time = item.optLong("pick_up_time");
			if(pick_up_time == 0L) {
				pick_up_time = item.optJSONObject("pick_up").optLong("time");
			}
			// Must equal the alarm_time computed in setAlarm, or the request code differs and
			// cancel matches nothing. Example: pick-up at P gives P - 3,600,000 both times.
			long alarm_time = pick_up_time - MIN_ALARM_TIME;
			Intent intent = new Intent(GcmIntentService.this.getBaseContext(), DriverAlarmReceiver.class);
			intent.putExtra("name", item.optJSONObject("user").optString("name")).putExtra("id", taskId);
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(this, (int)alarm_time, intent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// The entry is removed after cancelling, so a later cancel or complete for the same
			// task does nothing here.
			alarmManager.cancel(pendingIntent);
			pref_alarm.edit().remove(taskId).commit();
		}
	}

	/**
	 * Opens DialogPopupActivity with the task object rather than the whole push, after adding the
	 * task id under "task" and the popup kind under "type". These keys go into data's own task
	 * object, so the event posted later carries them too.
	 */
	private void startPupupActivity(String type) {
		Intent i = new Intent(this, DialogPopupActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			JSONObject task = data.optJSONObject("task");
			task.put("task", task.optString("id"));
			task.put("type", type);
			i.putExtra("data", task.toString());
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a full wake lock that turns the screen on and releases itself after the given
	 * milliseconds; ON_AFTER_RELEASE keeps the screen on briefly after release. Each call makes a
	 * new lock, so repeated calls add separate locks instead of extending one.
	 */
	private void turnOnScreen(long time) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, TAG);
		wl.acquire(time);
	}

    /**
     * Only a "cancel" status plays a voice clip; every other status plays nothing here.
     */
    public void playVoice() {
		if (status.equals("cancel")) {
			playAudio(R.raw.voice_cancel);
		}
	}

	/**
	 * Waits 1 s, starts the clip, then waits 2 s on the worker thread, which delays the next
	 * queued intent and this intent's wake-lock release. An interrupted sleep is logged and
	 * skipped.
	 */
	private void playAudio(final int voice) {
		Log.d(TAG, "playAudio");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		playSound(voice);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void playDefaultNotificationSound() {
		playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	}

	/**
	 * Pattern values alternate off and on durations: wait 300 ms, buzz 300 ms, pause 300 ms, buzz
	 * 300 ms. A repeat index of -1 plays it once.
	 */
	private void playVibrator(){
		Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		long[] VIBRATION_PATTERN_SHORT = new long[]{300, 300, 300, 300};
		mVibrator.vibrate(VIBRATION_PATTERN_SHORT, -1);
	}

	/**
	 * Raw resource overload, used for the cashier sound and voice clips; the Uri overload below
	 * plays the default notification tone.
	 */
	public void playSound(int sound) {
        mediaManager.playCustomSound(sound);
	}

	private void playSound(Uri uri) {
        mediaManager.playCustomSound(uri);
	}

}
