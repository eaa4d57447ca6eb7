package org.welnedor.android.taxi.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

/**
 * Only the most recently started ringtone is tracked, so stop() halts just that one.
 */
public class MyRingtoneManager {
	
    private Ringtone mRingtone;
    private TaxiApp mApp;

    public MyRingtoneManager(Context ctx){
    	mApp = (TaxiApp) ctx.getApplicationContext();
    }
    
	public void playNotification(){
		play(mApp.getNotificationSoundUri());
	}
	public void playInstant(){
		String custom = mApp.getCustomSound();
		// When no custom sound is set, the bundled raw sound is played.
		if (custom == null) {
			play(R.raw.sounds_30);
		} else {
			play(Uri.parse(custom));
			// Runs after every custom-sound play, the same as in playReservation.
			mApp.chkCustomizeRingtoneAvailable();			
		}
	}
	public void playReservation(){
		String custom = mApp.getCustomSound();
		if (custom == null) {
			play(R.raw.sounds);
		} else {
			play(Uri.parse(custom));
			mApp.chkCustomizeRingtoneAvailable();			
		}
	}
	public void playCashier() {
		play(R.raw.cashier_sound);
	}
	public void playCancelVoice(){
    	play(R.raw.voice_cancel);
    }

	public void stop(){
		if (mRingtone != null) {
			mRingtone.stop();
		}
	}
	
    public void play(int resId){
    	play(getResourceUri(resId));
    }
    
    public void play(Uri uri){
        mRingtone = RingtoneManager.getRingtone(mApp, uri);
        mRingtone.play();
    }
    
    private Uri getResourceUri(int id){
    	return Uri.parse( ContentResolver.SCHEME_ANDROID_RESOURCE
    			+ "://" + mApp.getPackageName() + "/" + id);
    }
    
    
    
}
