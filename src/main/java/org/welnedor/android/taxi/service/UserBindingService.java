/*
 * Binds and unbinds this device's instance id to a user account on the server and remembers the
 * last bound id in private preferences named after the class. enqueueBind and enqueueUnbind queue
 * intents under job id 3. onHandleWork copies the user id and token into fields and runs
 * checkAndBind or unbind, which issue synchronous AQuery requests on the job's worker thread. A
 * successful bind saves the id and broadcasts INSTANCE_BIND_COMPLETE, while unbind clears the
 * saved id before it sends its request.
 */
package org.welnedor.android.taxi.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiUserCallbackV4;

import timber.log.Timber;

public class UserBindingService extends JobIntentService {
    public static final String INSTANCE_BIND_COMPLETE = "INSTANCE_BIND_COMPLETE";
    public static final String USER_ID = "USER_ID";
    public static final String BIND = "BIND";
    public static final String UNBIND = "UNBIND";
    public static final String TOKEN = "TOKEN";
    static final int JOB_ID = 3;
    private static final String PREF_INSTANCE_ID = "PREF_INSTANCE_ID";
    private static final String TAG = UserBindingService.class.getSimpleName();
    TaxiApp app;
    String newInstanceId;
    private String userId;
    private String token;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (TaxiApp) getApplicationContext();
    }

    public static void enqueueBind(Context context, String userId) {
        Timber.d("enqueueBind");
        Intent intent = new Intent();
        intent.putExtra(USER_ID, userId);
        intent.putExtra(BIND, true);

        enqueueWork(context, UserBindingService.class, JOB_ID, intent);
    }

    public static void enqueueUnbind(Context context, String userId) {
        Timber.d("enqueueUnbind");
        Intent intent = new Intent();
        intent.putExtra(USER_ID, userId);
        intent.putExtra(UNBIND, true);
        // The token is taken now: the sign-out that enqueues this clears it before the work runs.
        intent.putExtra(TOKEN, ((TaxiApp) context.getApplicationContext()).getUserToken());

        enqueueWork(context, UserBindingService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        userId = intent.getStringExtra(USER_ID);
        token = intent.getStringExtra(TOKEN);
        boolean doBind = intent.getBooleanExtra(BIND, false);
        boolean doUnbind = intent.getBooleanExtra(UNBIND, false);

        // Both flags are checked, so an intent carrying both would bind first and then unbind.
        if (doBind) {
            checkAndBind();
        }

        if (doUnbind) {
            unbind();
        }
    }

    private void unbind() {
        // The saved id is cleared before the request, whatever its result, so the next
        // checkAndBind always calls the server.
        saveInstanceId(null);
        Timber.d("unbind: %s", app.getInstanceId());

        ApiUserCallbackV4 callback = new ApiUserCallbackV4(this) {

            @Override
            public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                try {
                    Timber.d("Result: %s", object.toString(2));
                    UserBindingService.this.onUnbound();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        callback.method(2).url(getUnbindURL()).type(JSONObject.class);
        // Only unbind sends the token captured at enqueue time; bind intents carry none.
        callback.header("Authorization", "Bearer " + token);
        // sync runs the request on this worker thread, so onSuccess, when it fires, has finished
        // before unbind returns.
        new AQuery(this).sync(callback);
    }

    public String getUnbindURL() {
        // Uses the app's current instance id, not the saved one, which unbind has already cleared.
        return API.userUnbind(this.userId, this.app.getInstanceId());
    }

    public void onUnbound() {
        this.app.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("unbind")
                .build());
    }

    public void checkAndBind() {
        Timber.d("checkAndBind");

        newInstanceId = app.getInstanceId();
        Timber.d("newInstanceId %s", newInstanceId);

        String savedInstanceId = getSavedInstanceId();
        Timber.d("savedInstanceId %s", savedInstanceId);

        // A missing saved id, as on first run or after unbind, never equals the current id, so it
        // forces a bind; a matching id only rebroadcasts completion.
        if (!newInstanceId.equals(savedInstanceId)) {
            bind();
        } else {
            Timber.d("Already bound");
            onFinished();
        }
    }

    public void bind() {
        try {
            // The request body holds a single instance field carrying the app's instance id.
            JSONObject params = new JSONObject().put("instance", app.getInstanceId());
            Timber.d("bind: %s", params.toString(2));

            ApiUserCallbackV4 callback = new ApiUserCallbackV4(this) {

                @Override
                public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                    // A JSONException from formatting the log line skips onBound, which leaves the
                    // id unsaved.
                    try {
                        Timber.d("Result: %s", object.toString(2));
                        UserBindingService.this.onBound();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            callback.url(getBindURL()).params(HttpUtil.toParams(params)).type(JSONObject.class);
            new AQuery(this).sync(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBindURL() {
        return API.userBind(userId);
    }

    public void onBound() {
        // Saving newInstanceId, read in checkAndBind, lets a later run with the same id skip the
        // request.
        saveInstanceId(newInstanceId);
        onFinished();

        this.app.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("bind")
                .build());
    }

    public void onFinished() {
        sendCompleteBroadcast();
    }

    public void sendCompleteBroadcast() {
        Intent intent = new Intent(INSTANCE_BIND_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getSavedInstanceId() {
        return getPreferences().getString(PREF_INSTANCE_ID, null);
    }

    /**
     * A null value is equivalent to removing the key, so getSavedInstanceId then returns null.
     */
    private void saveInstanceId(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREF_INSTANCE_ID, value);
        editor.apply();
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }
}
