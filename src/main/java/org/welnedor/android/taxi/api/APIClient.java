/*
 * Builds small JSON bodies for driver and user profile changes and sends them through the
 * inherited profile-update calls. Each method logs the body, then passes it with the caller's
 * callback to the PUT helper. If building the JSON throws, the exception is only printed and the
 * callback is never invoked.
 */
package org.welnedor.android.taxi.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ApiDriverCallbackV4;

import timber.log.Timber;

public class APIClient extends LowLevelAPIClient {

  public APIClient(Context ctx) {
    super(ctx);
  }

  public void setDriverOffline(String driverId, boolean newState, ApiCallbackV4 callback) {
    Timber.d("setDriverOffline");
    try {
      JSONObject tokenObj = new JSONObject()
        .put("offline", newState);
      Timber.d("tokenObj: %s", tokenObj.toString(2));
      updateDriverProfile(driverId, tokenObj, callback);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void driverLogin(String driverId, String fcmToken, ApiDriverCallbackV4 callback) {
    Timber.d("driverLogin");
    try {
      // Login sets a fixed version value, registers the given FCM token and marks the driver
      // online in one update. It goes through the login-specific update, which takes a driver
      // callback.
      JSONObject tokenObj = new JSONObject().put("version", 2139).put("fcm_token", fcmToken).put("offline", false);
      Timber.d("tokenObj: %s", tokenObj.toString(2));
      updateDriverProfileLogin(driverId, tokenObj, callback);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void driverLogout(String driverId, ApiCallbackV4 callback) {
    Timber.d("driverLogout");
    try {
      // JSONObject.NULL puts an explicit null for the token in the body; putting a Java null would
      // remove the key instead of clearing the stored value.
      JSONObject tokenObj = new JSONObject()
        .put("fcm_token", JSONObject.NULL)
        .put("offline", true);
      Timber.d("tokenObj: %s", tokenObj.toString(2));
      updateDriverProfile(driverId, tokenObj, callback);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void userLogout(String userId, ApiCallbackV4 callback) {
    Timber.d("userLogout");
    try {
      JSONObject tokenObj = new JSONObject().put("fcm_token", JSONObject.NULL);
      Timber.d("tokenObj: %s", tokenObj.toString(2));
      updateUserProfile(userId, tokenObj, callback);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
