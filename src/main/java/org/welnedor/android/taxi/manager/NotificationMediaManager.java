package org.welnedor.android.taxi.manager;

import android.content.Context;

public class NotificationMediaManager {
	
	private final VibrationManager vibrationManager;
	private final MyRingtoneManager myRingtoneManager;
	
	private static NotificationMediaManager mediaManager;
	
	/**
	 * Creates a new manager on every call, so stop() reaches only sounds and vibrations started
	 * through that same object.
	 */
	public static NotificationMediaManager getInstance(Context ctx){
		return new NotificationMediaManager(ctx);
	}
	
	
	public NotificationMediaManager(Context ctx){
		myRingtoneManager= new MyRingtoneManager(ctx);
		vibrationManager= new VibrationManager(ctx) ;
	}
	
	/**
	 * Start Notification
	 */
	public void startNotification() {
		myRingtoneManager.playNotification();
		vibrationManager.vibrateNotification();
	}
	/**
	 * Start Notification
	 */
	public void startInstant() {
		myRingtoneManager.playInstant();
		vibrationManager.vibrateInstant();
	}
	/**
	 * Start Notification
	 */
	public void startReservation() {
		myRingtoneManager.playReservation();
		vibrationManager.vibrateReservation();
	}
	/**
	 * Start Notification
	 */
	public void startCashier() {
		// The cashier sound reuses the short notification vibration pattern.
		myRingtoneManager.playCashier();
		vibrationManager.vibrateNotification();
	}
	
	/**
	 * Stop Notification
	 */
	public void stop() {
		myRingtoneManager.stop();
		vibrationManager.stop();
	}

	

	
}
