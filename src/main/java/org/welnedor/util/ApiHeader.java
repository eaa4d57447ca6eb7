/*
 * Static helpers that put request headers on an AQuery callback before it is sent. Each variant
 * starts from addBaseHeader's API key and user agent. The others add a JSON content type and an
 * Authorization bearer token read from the TaxiApp application object. That token is either
 * whichever one exists, the user token, or the driver token.
 */
package org.welnedor.util;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;

import org.json.JSONObject;
import org.welnedor.android.taxi.TaxiApp;

public abstract class ApiHeader extends AjaxCallback<JSONObject> {
    private static final String TAG = ApiHeader.class.getSimpleName();
    public static final String FINDTAXI_API_KEY = "YOUR_FINDTAXI_API_KEY";

    /**
     * Uses TaxiApp.getInstance() as the context, for callers that have none at hand.
     */
    public static void addHeader(AjaxCallback<?> object){
        addHeader(TaxiApp.getInstance(), object);
    }

    public static void addHeader(Context context, AjaxCallback<?> object){
        addBaseHeader(object);
        object.header("Content-Type", "application/json");

        // The cast requires the application object to be a TaxiApp; any other type throws
        // ClassCastException.
        TaxiApp app = (TaxiApp) context.getApplicationContext();
        String token = null;

        // Prefer the driver token, fall back to the user token
        if(app.getDriverToken() != null) {
            token = app.getDriverToken();
        }
        else if(app.getUserToken() != null) {
            token = app.getUserToken();
        }
        // No Authorization header is added when neither token is set or the chosen one is empty; a
        // driver token of "" is still chosen over a user token, so no header is sent in that case.
        if(token != null && !token.isEmpty()) {
            object.header("Authorization", "Bearer " + token);
        }
    }

    public static void addBaseHeader(AjaxCallback<?> object){
        object.header("x-findtaxi-api-key", FINDTAXI_API_KEY);
        // setAgent is called statically on AjaxCallback, so the user agent is set at class level
        // rather than only for this callback.
        AjaxCallback.setAgent("android/2139");
    }

    /**
     * Unlike addHeader, always uses the user token even when a driver token exists.
     */
    public static void addUserHeader(Context context, AjaxCallback<?> object){
        addBaseHeader(object);
        object.header("Content-Type", "application/json");

        TaxiApp app = (TaxiApp) context.getApplicationContext();
        String token = app.getUserToken();
        object.header("Authorization", "Bearer " + token);
    }

    public static void addDriverHeader(Context context, AjaxCallback<?> object){
        addBaseHeader(object);
        object.header("Content-Type", "application/json");

        TaxiApp app = (TaxiApp) context.getApplicationContext();
        String token = app.getDriverToken();

        object.header("Authorization", "Bearer " + token);
    }
}
