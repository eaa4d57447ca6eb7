/*
 * Handles a reservation reminder alarm. It first drops the task's entry from the "driver_alarm"
 * preferences, then fetches the task from the server. A reminder notification is posted unless the
 * latest status is cancel or complete. goAsync keeps the broadcast open across the network call
 * until onFinish releases it. An HTTP error still posts the reminder.
 */
package org.welnedor.android.taxi.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;
import org.welnedor.android.taxi.ChooseRole;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

public class DriverAlarmReceiver extends BroadcastReceiver {
	final String TAG = "DriverAlarmReceiver";
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		String id = bundle.getString("id");
		bundle.getString("name");
		
        // Removing the key means DriverAlarmReceiverSet, which schedules from this same
        // preferences file, will not schedule this task again. commit writes it synchronously.
        SharedPreferences reservePref = context.getSharedPreferences("driver_alarm", Context.MODE_PRIVATE);
    	if(reservePref.contains(id)) {
    		reservePref.edit().remove(id).commit();
    	}
    	
		AQuery aq = new AQuery(context);
		// Kept alive until the answer has been handled, so the reminder is not lost with the process.
		final PendingResult pendingResult = goAsync();
		aq.ajax(API.task(id), JSONObject.class, new ApiCallbackV4(context){
			@Override
			public void onPostLoading() {
				super.onPostLoading();
			}

			@Override
			public void onFinish() {
				// Releases the broadcast held open by goAsync; without this the system keeps
				// treating the receiver as still running.
				pendingResult.finish();
			}
			
			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				// Only a cancelled or completed task suppresses the reminder; any other latest
				// status, such as accept or arrived, still notifies.
				Status st = CallInfo.getLatestStatusObject(json);
				
				if(st.isCANCEL() || st.isCOMPLETE()) {
					return;
				}
				
				showNotification(context);
			}
			
			@Override
			public void onHttpError(AjaxStatus status) {
				// A failed request still notifies, so a server error does not silence the
				// reminder.
				showNotification(context);
			}
		});
	}
	
	private void showNotification(final Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, 
				"SYSTEM_HIGH_CUSTOM")
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(context.getString(R.string.driver_reservation_task_remind_title))
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setSound(((TaxiApp) context.getApplicationContext()).getNotificationSoundUri())
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(context.getString(R.string.driver_reservation_task_remind_msg)))
				.setContentText(context.getString(R.string.driver_reservation_task_remind_msg));

		// NEW_TASK with CLEAR_TASK starts DriverActivity in a fresh task. isFromAlarm marks that
		// the launch came from this reminder.
		Intent resultIntent = new Intent(context, DriverActivity.class)
				.putExtra("isFromAlarm", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the parents declared for ChooseRole ahead of DriverActivity, so Back from the
		// opened screen walks that stack.
		stackBuilder.addParentStack(ChooseRole.class);
		stackBuilder.addNextIntent(resultIntent);
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused
		// with its extras replaced. FLAG_IMMUTABLE is required on recent Android versions.
		PendingIntent resultPI = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		
		builder.setContentIntent(resultPI);
		
		NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 2 makes a new reminder replace any still-visible one, and keeps it apart
		// from NetPromoterScoreReceiver's id 1.
		notifyMgr.notify(2, builder.build());
	}
}
