package org.welnedor.android.taxi.manager;

import android.content.Context;
import android.content.SharedPreferences;

import org.welnedor.android.taxi.TaxiConfig;

/**
 * All values are epoch milliseconds in the "unread" preferences. A missing value reads as 0.
 */
public class UnreadSystemMessageManager {
	public static String UNREAD_LAST_SYSTEM_MESSAGE_CHECK = "unreadLastCheck";
	public static String LAST_SYSTEM_MESSAGE = "last_system_message";
	public static String LAST_SYSTEM_MESSAGE_CHECK = "last_system_message_check";
	public static String LAST_SYSTEM_MESSAGE_READ = "last_system_message_read";
	
	private SharedPreferences pref_unread;

	
	public UnreadSystemMessageManager(Context context){
		pref_unread = context.getSharedPreferences("unread", Context.MODE_PRIVATE);
	}
	
	public void setLastMessageCheckTime(){
		// commit() writes synchronously, so the value is stored before this returns.
		pref_unread.edit().putLong(LAST_SYSTEM_MESSAGE_CHECK, System.currentTimeMillis()).commit();
	}
	public long getLastMessageCheckTime(){
		return pref_unread.getLong(LAST_SYSTEM_MESSAGE_CHECK, 0);
	}
	
	public void setLastMessageTime(long time){
		pref_unread.edit().putLong(LAST_SYSTEM_MESSAGE, time).commit();
	}
	public long getLastMessageTime(){
		return pref_unread.getLong(LAST_SYSTEM_MESSAGE, 0);
	}
	
	public void updateReadTime(){
		pref_unread.edit().putLong(LAST_SYSTEM_MESSAGE_READ, System.currentTimeMillis()).commit();
		// Reading also counts as a check, which pushes back the next isNeedCheck.
		setLastMessageCheckTime();
	}
	public long getLastReadTime(){
		return pref_unread.getLong(LAST_SYSTEM_MESSAGE_READ, 0);
	}
	
	public boolean hasUnread() {
		// With nothing stored, both times are 0, so this is false.
		return getLastMessageTime() > getLastReadTime();
	}

	public boolean isNeedCheck() {
		// A check time of 0 makes the first call true, unless the configured interval exceeds the
		// current epoch time.
		return (System.currentTimeMillis() - getLastMessageCheckTime())
				> TaxiConfig.CHK_DRIVER_SYSTEM_MESSAGE_TIME_INTERVAL;
	}
	
}
