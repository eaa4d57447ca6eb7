/*
 * Registers this device's instance with the server when it differs from the last saved one, then
 * triggers user and driver binding. enqueueWork queues an intent under job id 1, and onHandleWork
 * runs checkAndUpdateInstance. That method stores the fresh instance in the newInstance field,
 * where updateInstance and the success callback read it. onFinished runs both after a successful
 * upload and when nothing changed; it broadcasts INSTANCE_REGISTRATION_COMPLETE before queueing
 * the binding services.
 */
package org.welnedor.android.taxi.service;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.manager.InstanceManager;
import org.welnedor.android.taxi.model.Instance;
import org.welnedor.util.ApiCallbackV4;

import timber.log.Timber;

public class InstanceRegistrationService extends JobIntentService {
    public static final String INSTANCE_REGISTRATION_COMPLETE = "INSTANCE_REGISTRATION_COMPLETE";
    static final int JOB_ID = 1;
    TaxiApp app;
    InstanceManager instanceManager;
    Instance newInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the application object to be a TaxiApp, and both fields must be set
        // here because onHandleWork relies on them.
        this.app = (TaxiApp) getApplicationContext();
        instanceManager = new InstanceManager(this);
    }

    public static void enqueueWork(Context context) {
        Intent intent = new Intent(context, InstanceRegistrationService.class);

        enqueueWork(context, InstanceRegistrationService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        checkAndUpdateInstance();
    }

    public void checkAndUpdateInstance() {
        Instance savedInstance = instanceManager.getSavedInstance();
        if (savedInstance != null) Timber.d("SavedInstance: %s", savedInstance.toString());

        try {
            newInstance = instanceManager.getNewInstance();
            Timber.d("NewInstance: %s", newInstance.toString());

            // Equal instances skip the network call but still finish, so listeners and the binding
            // services run after every successful check.
            if (!newInstance.equals(savedInstance)) {
                updateInstance();
            } else {
                Timber.d("Instance no update");
                onFinished();
            }
        } catch (ExecutionException | InterruptedException e) {
            Timber.e(e, "fail to get instance, skip registration");
        }
    }

    public void updateInstance() {
        Timber.d("Update instance: " + newInstance.toString());

        try {
            // block() waits for the request on the job's worker thread, so the job does not end
            // before the callback runs.
            instanceManager.updateInstance(newInstance, new ApiCallbackV4(this){
                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                }

                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    InstanceRegistrationService.this.onRegistrationSuccess();
                }

                @Override
                public void onApiError(JSONObject json) {
                    super.onApiError(json);
                    InstanceRegistrationService service = InstanceRegistrationService.this;
                    Toast.makeText(service, service.getResources().getString(R.string.license_validate_upload_fail), Toast.LENGTH_SHORT).show();
                }
            }).block();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onRegistrationSuccess() {
        // Saving first means the next check compares against this instance and skips the upload.
        instanceManager.saveInstance(newInstance);
        onFinished();
        app.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Device")
                .setAction("Register instance")
                .build());
    }

    public void onFinished() {
        sendCompleteBroadcast();
        bindUserForBackwardCompatibility();
        bindDriverForBackwardCompatibility();
    }

    /**
     * Binding is only queued for ids the app currently holds; a null id skips that service.
     */
    public void bindUserForBackwardCompatibility() {
        String userId = app.getUserId_2();
        if (userId != null)
            UserBindingService.enqueueBind(this, userId);
    }

    public void bindDriverForBackwardCompatibility() {
        String driverId = app.getDriverId();
        if (driverId != null)
            DriverBindingService.enqueueBind(this, driverId);
    }

    public void sendCompleteBroadcast() {
        Intent intent = new Intent(INSTANCE_REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
