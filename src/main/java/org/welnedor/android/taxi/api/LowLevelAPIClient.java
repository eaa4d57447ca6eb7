/*
 * Sends HTTP PUT requests with a JSON body to driver or user profile URLs built by API and parses
 * the reply as a JSONObject for the given callback. Each call creates a fresh AQuery on the stored
 * context.
 */
package org.welnedor.android.taxi.api;

import android.content.Context;

import com.androidquery.AQuery;

import org.json.JSONObject;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ApiDriverCallbackV4;

public class LowLevelAPIClient {
  Context ctx;

  public LowLevelAPIClient(Context ctx) {
    this.ctx = ctx;
  }

  public void updateDriverProfile(String driverId, JSONObject object, ApiCallbackV4 callback) {
    AQuery aq = new AQuery(ctx);
    aq.put(API.driverProfile(driverId), object, JSONObject.class, callback);
  }

  /**
   * Same request as updateDriverProfile; the only difference is that it takes a driver callback
   * type.
   */
  public void updateDriverProfileLogin(String driverId, JSONObject object, ApiDriverCallbackV4 callback) {
    AQuery aq = new AQuery(ctx);
    aq.put(API.driverProfile(driverId), object, JSONObject.class, callback);
  }

  public void updateUserProfile(String userId, JSONObject object, ApiCallbackV4 callback) {
    AQuery aq = new AQuery(ctx);
    aq.put(API.userProfile(userId), object, JSONObject.class, callback);
  }
}
