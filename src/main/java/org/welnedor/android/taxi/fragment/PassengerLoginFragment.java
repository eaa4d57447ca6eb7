/*
 * Finishes a passenger sign-in after the base login fragment hands provider credentials to
 * doLogin. Steps run strictly in order: a login request stores a token on the app, instance
 * registration is awaited through a local broadcast, then the profile is fetched. An empty profile
 * or a 404 opens the agreement screen with the user built from the provider data; an existing
 * profile is bound through UserBindingService, awaited through a second broadcast, and then saved
 * to the app with follow-up loads before the activity continues. Both receivers unregister
 * themselves on their first broadcast, and the optional fid is passed on to whichever screen comes
 * next.
 */
package org.welnedor.android.taxi.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.service.UserBindingService;
import org.welnedor.android.taxi.util.APIv5;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.PrivateApi;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ApiUserCallbackV5;

public class PassengerLoginFragment extends LoginFragment {
    private static final String TAG = PassengerLoginFragment.class.getSimpleName();
    private static final String ARG_ID = "arg_id";

    /**
     * Null when newInstance was given null, since no arguments are set then.
     */
    private String fid;
    private AQuery aq;
    private User mUser;
    private TaxiApp mTaxiApp;
    /**
     * Provider token kept from doLogin for the login request.
     */
    private String token;

    public static PassengerLoginFragment newInstance(String fid) {
        PassengerLoginFragment fragment = new PassengerLoginFragment();
        if (fid != null) {
            Bundle args = new Bundle();
            args.putString(ARG_ID, fid);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the activity rather than a view, so requests work without depending on the
        // layout.
        aq = new AQuery(getActivity());
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_ID)) {
            fid = args.getString(ARG_ID);
        }
        mTaxiApp = (TaxiApp) getActivity().getApplication();

        mTaxiApp.trackScreenName("/Passenger/Login");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_passenger, container, false);
    }

    @Override
    void doLogin(String provider, String id, String name, String email, String photo, String phone, String token) {
        // Provisional user from provider data; replaced by the server profile if one exists,
        // otherwise passed to the agreement screen.
        mUser = new User(provider, id, name, email, photo, phone, mTaxiApp.getVersionCode(), false, null);
        // Dismissed only in onProfileNotFound or onBound.
        showProgressDialog();
        this.token = token;
        login();
    }

    private void login() {
        try {
            JSONObject userToken = new JSONObject()
                    .put("provider", mUser.getProvider())
                    .put("id", mUser.getId().replace(mUser.getProvider() + "_", ""))
                    .put("token", token);
            Log.d(TAG, "@@passenger: " + userToken.toString());

            aq.ajax(APIv5.userLogin(), HttpUtil.toParams(userToken), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        // optString yields "" when the reply has no token.
                        mTaxiApp.setUserToken(json.optString("token"));

                        registerInstance();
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

    private BroadcastReceiver instanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes this fire once, so a repeated broadcast does not fetch the
            // profile again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(instanceReceiver);
            onRegisterInstanceSuccess();
        }
    };

    private void registerInstance() {
        // Listener is registered before registration is triggered so the completion broadcast
        // cannot arrive with no receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(instanceReceiver,
                new IntentFilter("INSTANCE_REGISTRATION_COMPLETE"));
        mTaxiApp.checkAndRegisterInstance();
    }

    public void onRegisterInstanceSuccess() {
        getUserProfile();
    }

    private void getUserProfile() {
        aq.ajax(PrivateApi.userProfile(), JSONObject.class, new ApiUserCallbackV5(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                Log.d(TAG, "status: " + status + ", returned: " + json);
                // An empty JSON object is treated the same as a 404: no profile yet.
                if (json.length() == 0) {
                    onProfileNotFound();
                } else {
                    mUser = new User(json);
                    bind();
                    // False when the key is missing; set right after the bind is enqueued, before
                    // onBound runs.
                    mTaxiApp.setPassengerPaymentEnable(json.optBoolean("creditcard"));
                }
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "Oops, status: " + status);
                if (status.getCode() == 404) {
                    onProfileNotFound();
                } else {
                    // Other errors fall back to the base callback's handling.
                    super.onHttpError(status);
                }
            }
        });
    }

    public void onProfileNotFound() {
        dismissProgressDialog();
        startAgreement();
    }

    public void startAgreement() {
        ((MainActivity) getActivity()).startAgreementFragment(mUser, fid);
    }

    /* ****************************** *
     *    inner functions    *
     * ****************************** */
    private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the receiver's context, not the activity, to unregister.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bindReceiver);
            onBound();
        }
    };

    private void bind() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bindReceiver,
                new IntentFilter("INSTANCE_BIND_COMPLETE"));

        UserBindingService.enqueueBind(getContext(), mUser.getId());
    }

    private void onBound() {
        // The user is stored on the app before the follow-up calls run.
        mTaxiApp.setUser(mUser);
        mTaxiApp.updateUserVersionCode();
        mTaxiApp.registerUserGCM();
        mTaxiApp.getFavDriverList();
        mTaxiApp.getBlackList();
        dismissProgressDialog();
        // The activity may be gone by the time the bind broadcast arrives; then the continue step
        // is skipped.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).continueAction(false, fid);
        }
    }

}
