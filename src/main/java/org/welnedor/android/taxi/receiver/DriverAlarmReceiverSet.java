/*
 * Schedules reminder alarms from the "driver_alarm" preferences, where each key is a task id and
 * each value a task JSON string. For each entry whose reminder time is still in the future, it
 * sets an RTC_WAKEUP alarm that broadcasts the id and user name to DriverAlarmReceiver. Entries
 * whose value does not parse as JSON are logged and skipped.
 */
package org.welnedor.android.taxi.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverAlarmReceiverSet extends BroadcastReceiver {
	final String TAG = "DriverAlarmReceiverSet";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences reservePref = context.getSharedPreferences("driver_alarm", Context.MODE_PRIVATE);
    	
	    Set<? extends Entry<String, ?>> set = reservePref.getAll().entrySet();
	    
	    Iterator<? extends Entry<String, ?>> iter = set.iterator();
	    
	    while(iter.hasNext()) {
	    	Entry<String, ?> entry = iter.next();
	    	
	    	try {
				JSONObject json = new JSONObject(entry.getValue().toString());
				// remind one hour before pick-up (a push payload has pick_up_time, a stored task pick_up.time)
				JSONObject pickUp = json.optJSONObject("pick_up");
				// pick_up_time wins when present; pick_up.time is used only as its default. For
				// example, pick_up_time 1700000000000 gives a trigger of 1699996400000. With
				// neither key present the base is 0, the trigger is negative, and the check below
				// skips the entry.
				long trigger = json.optLong("pick_up_time", pickUp == null ? 0 : pickUp.optLong("time")) - (60 * 60 * 1000);
				
				if(trigger > System.currentTimeMillis()) {
					Intent newIntent = new Intent(context, DriverAlarmReceiver.class);
					newIntent.putExtra("name", json.optJSONObject("user") == null ? "" : json.optJSONObject("user").optString("name"))
						.putExtra("id", entry.getKey());
					
					// The trigger time cast to int is the request code, so reminders at different
					// times get separate PendingIntents instead of replacing one another.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) trigger, newIntent, PendingIntent.FLAG_IMMUTABLE);

					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
	    }
	}

}
