package org.welnedor.android.taxi.manager;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public class VibrationManager {

	/**
	 * Patterns alternate wait and vibrate durations in milliseconds. SHORT waits 500 ms and
	 * vibrates 1500 ms, three times, 6000 ms in all. NOTIFICATION lasts 1200 ms.
	 */
	private static final long[] VIBRATION_SHORT = new long[] { 500, 1500, 500,
			1500, 500, 1500 };
	private static final long[] VIBRATION_NOTIFICATION = new long[] { 300, 300,
			300, 300 };

	private Vibrator mVibrator;

	public VibrationManager(Context ctx) {
		mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void vibrateNotification() {
		vibrate(VIBRATION_NOTIFICATION);
	}

	public void vibrateInstant() {
		vibrate(VIBRATION_SHORT);
	}

	public void vibrateReservation() {
		vibrate(VIBRATION_SHORT);
	}

	public void vibrate(long[] pattern) {
		if (mVibrator != null) {
			// Cancels any running pattern, so the new one starts from the beginning.
			mVibrator.cancel();
		}
		if (!mVibrator.hasVibrator()) {
			return; // Device does not have a vibrator
		}
		if (Build.VERSION.SDK_INT >= 26) {
			// Create a Waveform
			// @param intervals in the pattern
			// @param repeat The index in
			// pattern to repeat, or -1 to not repeat
			try {
				mVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
			} catch (BadParcelableException e) {
				Log.d("vibrate", "BadParcelableException error");
			}
		} else {
			// Before API 26 the legacy call takes the same pattern, and -1 means play it once.
			mVibrator.vibrate(pattern, -1);
		}
	}

	public void stop() {
		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

}
