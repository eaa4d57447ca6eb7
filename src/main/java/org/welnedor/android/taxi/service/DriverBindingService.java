/*
 * Keeps the server's record of which app instance belongs to a driver in step with the device.
 * Callers enqueue bind or unbind work, and onHandleWork runs it on the JobIntentService worker
 * thread, where each request is sent with a blocking AQuery call. Binding compares the app's
 * current instance id with the one saved in private preferences and contacts the server only when
 * they differ; a successful bind saves the new id. An already-bound check or a successful bind
 * broadcasts INSTANCE_BIND_COMPLETE within the app. Unbinding clears the saved id and sends a
 * DELETE with the driver's bearer token.
 */
package org.welnedor.android.taxi.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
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
import org.welnedor.util.ApiDriverCallbackV4;

import timber.log.Timber;

public class DriverBindingService extends JobIntentService {

    /**
     * Intent extra keys: BIND and UNBIND are boolean flags, and TOKEN and DRIVER_ID carry strings.
     * Each enqueue method sets exactly one of the two flags.
     */
    public static final String BIND = "BIND";
    public static final String UNBIND = "UNBIND";
    public static final String TOKEN = "TOKEN";
    public static final String DRIVER_ID = "DRIVER_ID";
    private static final String TAG = DriverBindingService.class
            .getSimpleName();
    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 4;
    /**
     * Preference key for the last instance id the server accepted; an unbind sets it to null.
     */
    private static final String PREF_INSTANCE_ID = "PREF_INSTANCE_ID";
    TaxiApp app;
    /**
     * Instance id read at the start of checkAndBind; onBound saves this value, so it must be set
     * before bind runs.
     */
    String newInstanceId;
    private String driverId;
    private String token;
    public static final String INSTANCE_BIND_COMPLETE = "INSTANCE_BIND_COMPLETE";

    @Override
    public void onCreate() {
        super.onCreate();
        app = (TaxiApp) getApplicationContext();
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueBind(Context context, String driverId) {
        // All work for this service shares JOB_ID, so bind and unbind requests go into the same
        // queue and are handled one after another.
        Timber.d("enqueueBind");

        Intent intent = new Intent();
        intent.putExtra(DRIVER_ID, driverId);
        intent.putExtra(BIND, true);

        enqueueWork(context, DriverBindingService.class, JOB_ID, intent);
    }

    public static void enqueueUnbind(Context context, String driverId) {
        Timber.d("enqueueUnbind");

        Intent intent = new Intent();
        intent.putExtra(DRIVER_ID, driverId);
        intent.putExtra(UNBIND, true);
        // The token is taken now: the sign-out that enqueues this clears it before the work runs.
        intent.putExtra(TOKEN, ((TaxiApp) context.getApplicationContext()).getDriverToken());

        enqueueWork(context, DriverBindingService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Both fields are overwritten for each work item, and the URL builders read them, so they
        // must be set before checkAndBind or unbind runs. A bind intent carries no TOKEN extra, so
        // token becomes null for it.
        driverId = intent.getStringExtra(DRIVER_ID);
        token = intent.getStringExtra(TOKEN);

        boolean shouldBind = intent.getBooleanExtra(BIND, false);
        boolean shouldUnbind = intent.getBooleanExtra(UNBIND, false);

        if (shouldBind) {
            checkAndBind();
        }

        if (shouldUnbind) {
            unbind();
        }
    }

    private void unbind() {
        // Clearing the saved id before the request means the next checkAndBind always finds a
        // mismatch and rebinds, even if this DELETE fails.
        saveInstanceId(null);

        Timber.d("unbind: %s", app.getInstanceId());

        ApiDriverCallbackV4 cb = new ApiDriverCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Timber.d("Result: %s", json.toString(2));
                    onUnbound();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        cb.method(AQuery.METHOD_DELETE).url(getUnbindURL()).type(JSONObject.class);
        cb.header("Authorization", "Bearer " + token);

        AQuery aq = new AQuery(this);
        // sync blocks the worker thread until the response arrives, so a successful onUnbound runs
        // before onHandleWork returns.
        aq.sync(cb);
    }

    public String getUnbindURL() {
        return API.driverUnbind(driverId, app.getInstanceId());
    }

    public void onUnbound() {
        app.getTracker().send(
                new HitBuilders.EventBuilder().setCategory("Driver")
                        .setAction("unbind").build());
    }

    public void checkAndBind() {
        Timber.d("checkAndBind");

        newInstanceId = app.getInstanceId();
        Timber.d("newInstanceId %s", newInstanceId);

        String savedInstanceId = getSavedInstanceId();
        Timber.d("savedInstanceId %s", savedInstanceId);

        // A null saved id (never bound, or after an unbind) never equals the current id, so that
        // case binds. Example: saved null and current id set gives bind(); saved equal to current
        // gives only the completion broadcast.
        if (!newInstanceId.equals(savedInstanceId)) {
            bind();
        } else {
            Timber.d("Already bound");
            onFinished();
        }

    }

    public void bind() {
        try {
            JSONObject e = new JSONObject().put("instance",
                    app.getInstanceId());

            Timber.d("bind: %s", e.toString(2));

            ApiDriverCallbackV4 cb = new ApiDriverCallbackV4(this) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Timber.d("Result: %s", json.toString(2));
                        onBound();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            // The instance id is sent as request parameters built from the JSON object; the driver
            // id is part of the URL.
            cb.url(getBindURL()).params(HttpUtil.toParams(e)).type(JSONObject.class);

            AQuery aq = new AQuery(this);
            aq.sync(cb);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBindURL() {
        return API.driverBind(driverId);
    }

    public void onBound() {
        // Saving only after success keeps a failed bind from marking the instance as bound, so the
        // next check tries again.
        saveInstanceId(newInstanceId);
        onFinished();
        app.getTracker().send(
                new HitBuilders.EventBuilder().setCategory("Driver")
                        .setAction("bind").build());
    }

    public void onFinished() {
        sendCompleteBroadcast();
    }

    public void sendCompleteBroadcast() {
        Intent i = new Intent(INSTANCE_BIND_COMPLETE);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    public String getSavedInstanceId() {
        return getPreferences().getString(PREF_INSTANCE_ID, null);
    }

    private void saveInstanceId(String instanceId) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_INSTANCE_ID, instanceId);
        editor.apply();
    }

    private SharedPreferences getPreferences() {
        // The preferences file is named after this class and is private to the app.
        return getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }
}
