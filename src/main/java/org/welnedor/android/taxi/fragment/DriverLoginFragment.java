/*
 * Runs the driver sign-in sequence after a provider login hands over an identity and token. Each
 * step starts only from the previous step's callback. The server login stores a driver token, the
 * device instance is registered once per fragment life (tracked by a flag), and then the driver
 * profile is fetched. A 404 on the profile sends the user into registration; a found profile
 * starts binding and a blacklist download side by side. When binding completes, a local broadcast
 * leads to an FCM token upload and a full activity restart. Each broadcast wait uses a one-shot
 * local receiver that unregisters itself on delivery, and onDestroy removes both.
 */
package org.welnedor.android.taxi.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.api.APIClient;
import org.welnedor.android.taxi.manager.FCMManager;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.android.taxi.service.DriverBindingService;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.APIv5;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.PrivateDriverApi;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ApiDriverCallbackV4;
import org.welnedor.util.ApiDriverCallbackV5;
import org.welnedor.util.ArrayApiCallbackV4;

/**
 * Driver login, includes:
 * 1. Log in, register the instance and check the driver profile
 *        If no profile is found, start registration
 * 2. If the profile exists, bind the driver and load the blacklist
 *        Once bound, upload the FCM token, start the driver service and restart the activity
 */
public class DriverLoginFragment extends LoginFragment {
    private static final String TAG = DriverLoginFragment.class.getSimpleName();
    /**
     * Starts as a provisional driver built from the login identity, then is replaced by the server
     * profile and again by the final login response, so later steps act on the newest copy.
     */
    private Driver mDriver;
    private AQuery aq;
    private TaxiApp mTaxiApp;
    /**
     * Token handed in by the sign-in provider; it is read only when the first login request is
     * built.
     */
    private String token;

    /**
     * Set when the instance-registration broadcast arrives, so a later login in the same fragment
     * skips straight to the profile fetch.
     */
    private boolean isRegisterInstanceSuccess;

    public static DriverLoginFragment newInstance() {
        return new DriverLoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One AQuery bound to the activity serves the login, profile and blacklist requests.
        aq = new AQuery(getActivity());
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mTaxiApp.trackDriverScreenName("/Driver/Login");
        isRegisterInstanceSuccess = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_driver, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView guide = (TextView) view.findViewById(R.id.guide);
        guide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://driver-guide.example/upload_profile/"));
                startActivity(i);
            }
        });

        View layoutTroubleShooting = view.findViewById(R.id.layout_troubleshooting);
        layoutTroubleShooting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTroubleShootingDialog();
            }
        });
    }

    @Override
    void doLogin(String provider, String id, String name, String email, String photo, String birthday, String token) {

        // Provisional driver that carries only the provider identity and app version, with fixed
        // defaults for the other arguments; it supplies the id for the requests and is the
        // fallback object for registration if no profile exists.
        mDriver = new Driver(id, provider, name, photo, email, birthday,
                null, null, null, null,
                null,mTaxiApp.getVersionCode(), true, 0,
                null, null,  false, null,0,
                true, true, true,false,
                false, 10,null, null,
                null,false, 0, null, null,
                null, null, 30,true);
        // Kept in a field because login() reads it from there rather than taking it as a
        // parameter.
        this.token=token;
        // The dialog stays up across the whole asynchronous chain; this class closes it when the
        // profile is missing, when the FCM token fails, or on final success.
        showProgressDialog();

        login();
    }

    private void login(){
        try {
            // The id sent drops the provider prefix, e.g. provider "facebook" and id
            // "facebook_123" sends "123"; an id without that substring is sent unchanged.
            JSONObject jsonParam = new JSONObject()
                    .put("provider", mDriver.getProvider())
                    .put("id",mDriver.getId().replace(mDriver.getProvider()+"_",""))
                    .put("token", token);

            Log.d(TAG, "@@driver: " + jsonParam.toString());

            aq.ajax(APIv5.driverLogin(), HttpUtil.toParams(jsonParam), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, final JSONObject json, final AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        // Stores the server-issued driver token before any follow-up request; a
                        // response without the key stores an empty string.
                        mTaxiApp.setDriverToken(json.optString("token"));
                        // Instance registration runs at most once per fragment life; after it
                        // succeeds, a repeated login goes directly to the profile fetch.
                        if(isRegisterInstanceSuccess){
                            getDriverProfile();
                        } else {
                            registerInstance();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }


            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerInstance(){
        // The receiver is registered before checkAndRegisterInstance runs, so a completion
        // broadcast sent right away is not missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(instanceReceiver,
                new IntentFilter("INSTANCE_REGISTRATION_COMPLETE"));
        mTaxiApp.checkAndRegisterInstance();

    }
    private BroadcastReceiver instanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself first, so it fires once per registration request.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(instanceReceiver);

            onRegisterInstanceSuccess();
        }
    };

    public void onRegisterInstanceSuccess(){
        Log.d(TAG, "onRegisterInstanceSuccess" );
        isRegisterInstanceSuccess=true;

        getDriverProfile();
    }


    /**
     * Check if driver exist
     * If not, show register page
     *
     */
    private void getDriverProfile()
    {
        // Success means a profile exists; a 404 means the driver is not registered yet, and every
        // other HTTP error goes to the base callback's default handling.
        aq.ajax(PrivateDriverApi.driverProfile(), JSONObject.class, new ApiDriverCallbackV5(getActivity()) {

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                Log.d(TAG, "status: " + status + ", returned: " + json);

                // Replaces the provisional driver with the server profile, so binding and the
                // blacklist use its id.
                mDriver = new Driver(json);
                onProfileExist();
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG,"Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());

                if (status.getCode() == 404) {
                    onProfileNotFound();
                } else {
                    super.onHttpError(status);
                }
            }
        });
    }

    private void onProfileExist()
    {
        // Both requests start at once; the blacklist does not wait for binding, and only binding
        // drives the rest of the login.
        bind();
        getBlackList();
    }

    public void onProfileNotFound () {
        // The chain ends here, so the progress dialog is closed before the screen changes.
        dismissProgressDialog();
        startRegister();
    }

    public void startRegister(){
        Log.d(TAG, "startRegister" );
        TaxiApp app = ((TaxiApp)getActivity().getApplication());
        Driver mDriverEdit = app.getDriverEdit();
        // An edit already in progress for the same driver id is resumed instead of the fresh
        // provisional object; an edit for a different id is overwritten.
        if(mDriverEdit!=null && mDriverEdit.getId().equals(mDriver.getId()))
        {
            mDriver=mDriverEdit;
        }
        app.setDriverEdit(mDriver);

        // A driver whose phone is already validated goes straight to the register form; otherwise
        // the agreement screen comes first.
        if(mDriver.isValidationPhone())
        {
            ((DriverActivity)getActivity()).startRegisterFragment();
        } else {
            ((DriverActivity)getActivity()).startAgreementFragment();
        }
    }

//Bind
        private void bind() {
            // As with instance registration, the receiver is registered before the bind job is
            // queued.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bindReceiver,
                    new IntentFilter("INSTANCE_BIND_COMPLETE"));

            // The bind work runs in the background service, and its completion arrives as the
            // INSTANCE_BIND_COMPLETE broadcast.
            DriverBindingService.enqueueBind(getContext(), mDriver.getId());
        }

        private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bindReceiver);

                onBound();
            }
        };

        public void onBound(){
            updateProfile();
        }

        public void updateProfile() {
            // Fetches the current FCM token and sends it with the driver id in a second login
            // call; only that call's success finishes the sign-in.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure the flow stops here, so no profile upload and no activity
                            // restart happen; the progress closes and the error is shown.
                            if (!task.isSuccessful()) {
                                Log.d(TAG,"Fetching FCM registration token failed:" + task.getException());
                                dismissProgressDialog();
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.api_error, task.getException()), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Get new FCM registration token
                            final String newToken = task.getResult();
                            Log.d(TAG,"updateProfile newToken:" + newToken);
                            APIClient apiClient = new APIClient(getActivity());
                            // Errors from this call are left to the callback's default handling,
                            // so the activity restart happens only on success.
                            apiClient.driverLogin(mDriver.getId(), newToken, new ApiDriverCallbackV4(getActivity()) {
                                @Override
                                public void onSuccess(String url, JSONObject responseObject, AjaxStatus status) {

                                    FCMManager fcmManager = FCMManager.getDriverFCMManager(getActivity(), mDriver.getId());
                                    // The token is saved locally only after the server has
                                    // accepted it.
                                    fcmManager.saveToken(newToken);

                                    // The same response is parsed twice: once as the driver and
                                    // once as service data for the donation sum.
                                    mDriver = new Driver(responseObject);
                                    mTaxiApp.setDriver(mDriver);

                                    Service service = new Service(responseObject);
                                    mTaxiApp.setDonateSum(service.donateSum);

                                    FirebaseCrashlytics.getInstance().log(getClass().getName() + " updateProfile");
                                    mTaxiApp.updateDriverServiceDaemon();
                                    mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Driver").setAction("Login").build());
                                    dismissProgressDialog();
                                    // Comes last because finishing the activity tears down this
                                    // fragment.
                                    restartActivity();
                                }
                            });


                        }
                    });
        }

        public void restartActivity () {
            // Finishes the activity and relaunches it with its original intent, so it starts again
            // with the driver now stored in the app.
            getActivity().finish();
            getActivity().startActivity(getActivity().getIntent());
        }

        @Override
        public void onDestroy(){
            super.onDestroy();

            isRegisterInstanceSuccess=false;

            // Removes any receiver whose broadcast never arrived. LocalBroadcastManager keeps one
            // manager per application, so the application context reaches the same registrations
            // made through the activity.
            LocalBroadcastManager.getInstance(mTaxiApp).unregisterReceiver(instanceReceiver);
            LocalBroadcastManager.getInstance(mTaxiApp).unregisterReceiver(bindReceiver);
        }

        private void getBlackList(){
            // HTTP errors are only logged, so a failed blacklist download does not stop the login.
            aq.ajax(API.driverBlacklist(mDriver.getId()), JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
                @Override
                public void onHttpError(AjaxStatus status) {
                    Log.d(TAG,"Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
                }

                @Override
                public void onSuccess(String url, JSONArray array, AjaxStatus status) {
                    Log.d(TAG,"getBlackList:" + array);

                    saveBlackList(array);
                }
            });
        }

        private void saveBlackList(JSONArray array) {
            SharedPreferences preferences = getActivity().getSharedPreferences("driver_blacklist", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Clearing first makes the stored list match the server's; an empty array leaves the
            // file empty.
            editor.clear();

            for (int i= 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                // Maps each blocked user's id to its description, e.g.
                // {"user":{"id":"u1"},"description":"rude"} stores u1 → rude; if an id repeats,
                // the last description wins.
                editor.putString(obj.optJSONObject("user").optString("id"),obj.optString("description"));
            }
            // commit writes synchronously, so the list is on disk when this method returns.
            editor.commit();
        }


    private void showTroubleShootingDialog() {

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_multi_device_troubleshooting_msg)
                .setPositiveButton(R.string.i_got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
}
