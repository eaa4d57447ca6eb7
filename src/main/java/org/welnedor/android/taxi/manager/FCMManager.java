package org.welnedor.android.taxi.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.util.ApiDriverCallbackV4;
import org.welnedor.util.ApiUserCallbackV4;

import timber.log.Timber;

/**
 * Keeps, per role, the last FCM token the backend accepted, and uploads a new token only when it
 * differs from that one.
 */
public class FCMManager {
	private static final String TAG = FCMManager.class.getSimpleName();
	
	private static final String PROPERTY_FCM_TOKEN = "fcm_token";
	
	private Context context;
	private String mRole;
	private String mUID;
	private String newToken;
	
	private FCMManager(Context context, String role, String uid) {
		this.context= context;
		this.mRole = role;
		this.mUID = uid;
	}
	
	/**
	 * Tasks.await blocks until the token is ready, and must not be called on the main thread.
	 */
	public static String getFCMToken() throws ExecutionException, InterruptedException {
		Task<String> task = FirebaseMessaging.getInstance().getToken();
		return Tasks.await(task);
	}
	
	public void register() {
		String fcmToken;
		try {
			fcmToken = getFCMToken();
			register(fcmToken);
		} catch (ExecutionException | InterruptedException e) {
			Timber.e(e, "fail to get FCM token, skip register");
		}
	}
	public void register(String fcmToken) {
		Timber.d("Check FCM token /" + mRole + "/"+ mUID);
		
		String saveToken = getSavedToken();
		if (saveToken != null) {
			Timber.d("savedToken: %s", saveToken);
		}
		
		newToken = fcmToken;
		Timber.d("newToken: %s", newToken);
		
		// A missing saved token is null and never equals the new one, so the first register always
		// uploads.
		if (!newToken.equals(saveToken)) {
			sendTokenToBackend();
		} else {
			Timber.d("Token no need to update");
		}
	}
	/**
	 * Only the local copy is forgotten, so the next register uploads the token again.
	 */
	public void unregister(){
		SharedPreferences pre = getPreferences();
		pre.edit().remove(PROPERTY_FCM_TOKEN).apply();		
	}
	/**
	 * @return saved token or null if not found
	 */
	private String getSavedToken() {
		SharedPreferences prefs = getPreferences();
		String token = prefs.getString(PROPERTY_FCM_TOKEN, null);
		return token;
	}
	private SharedPreferences getPreferences() {
		// The file name depends on role only, e.g. "FCMManager_user". User and driver tokens are
		// kept apart, but different uids of one role share the same entry.
		return context.getSharedPreferences(TAG + "_" +mRole,Context.MODE_PRIVATE);
	}
	
	private void sendTokenToBackend(){
		Timber.d("sendTokenToBackend");

		try {
			JSONObject tokenObj = new JSONObject().put(PROPERTY_FCM_TOKEN, newToken);
			Timber.d("tokenObj: %s", tokenObj.toString(2));
			
			if(mRole.equals("user")){
				ApiUserCallbackV4 callback = new ApiUserCallbackV4(context) {
					@Override
					public void onSuccess(String url, JSONObject json,
							AjaxStatus status) {
						// The token is saved only after the upload succeeds, so a failed upload is
						// retried on the next register.
						saveToken(newToken);
					}
				};
				new AQuery(context)
				.put(getURL(), tokenObj, JSONObject.class, callback);
				// block() waits for the PUT to complete, so sendTokenToBackend returns only after
				// the request has finished.
				callback.block();
			}else{				
				ApiDriverCallbackV4 callback = new ApiDriverCallbackV4(context) {
					@Override
					public void onSuccess(String url, JSONObject json,
							AjaxStatus status) {
						saveToken(newToken);
					}
				};
				new AQuery(context)
				.put(getURL(), tokenObj, JSONObject.class, callback);
				callback.block();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	private String getURL(){
		return "https://taxi-service.example/api/v4/"+mRole+"/"+mUID;
	}

	public void saveToken(String registrationId) {
		SharedPreferences pre = getPreferences();
		SharedPreferences.Editor editor = pre.edit();
		editor.putString(PROPERTY_FCM_TOKEN, registrationId);
		editor.apply();
	}
	
	

	public static FCMManager getUserFCMManager(Context context, String uid) {
		return new FCMManager(context, "user", uid);
	}
	
	public static FCMManager getDriverFCMManager(Context context, String uid) {
		return new FCMManager(context, "driver", uid);
	}


}
