/*
 * Shows a notification inviting the user to give a score and records that it was shown. It sets
 * "show" in the "nps" preferences and sends a User/NPS/Notify analytics event. Tapping the
 * notification opens ChooseRole in a fresh task with the isNetPromoterScore extra set.
 */
package org.welnedor.android.taxi.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.welnedor.android.taxi.ChooseRole;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class NetPromoterScoreReceiver extends BroadcastReceiver {
	final String TAG = "NetPromoterScoreReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, 
				"SYSTEM_HIGH_CUSTOM")
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(context.getString(R.string.invite_score_title))
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setSound(((TaxiApp) context.getApplicationContext()).getNotificationSoundUri())
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(context.getString(R.string.invite_score_msg)))
				.setContentText(context.getString(R.string.invite_score_msg));

		SharedPreferences nps = context.getSharedPreferences("nps", Context.MODE_PRIVATE);
		// commit writes the flag synchronously, so it is stored before the notification is posted
		// and can be tapped.
		nps.edit().putBoolean("show", true).commit();
		
		// NEW_TASK with CLEAR_TASK replaces any existing task with ChooseRole. The extra marks
		// that the launch came from this notification.
		Intent resultIntent = new Intent(context, ChooseRole.class)
				.putExtra("isNetPromoterScore", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ChooseRole.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent with its extras replaced rather than
		// creating a second one.
		PendingIntent resultPI = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		
		builder.setContentIntent(resultPI);
		
		NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 means a repeat broadcast replaces the visible notification, separate from
		// the reservation reminder's id 2.
		notifyMgr.notify(1, builder.build());
		
		// The analytics hit is sent after the notification, with category "User", action "NPS" and
		// label "Notify".
		Tracker t = ((TaxiApp) context.getApplicationContext()).getTracker();
		t.send(new HitBuilders.EventBuilder()
	        .setCategory("User")
	        .setAction("NPS")
	        .setLabel("Notify")
	        .build());
	}
}
