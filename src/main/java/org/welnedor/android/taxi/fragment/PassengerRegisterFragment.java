/*
 * Collects a new passenger's name, email and preference, and registers them in three chained steps
 * driven by local broadcasts. newInstance packs a prefilled user and an id into the arguments, and
 * onCreate unpacks them. The form is prefilled from that user. mUser is replaced by the signup
 * response, and the bind step then uses its id. Both broadcast receivers are held in fields so the
 * same instances can be unregistered in registerInstance and onDestroy.
 */
package org.welnedor.android.taxi.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.service.UserBindingService;
import org.welnedor.android.taxi.util.APIv5;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiUserCallbackV5;

/**
 * 乘客端註冊
 * 輸入姓名、email、偏好
 */
public class PassengerRegisterFragment extends BaseFragment {
    protected static final String TAG = "PassengerRegisterFragment";

    private TaxiApp mTaxiApp;

    private static final String ARG_ID = "arg_id";
    private String id;
    /**
     * Starts as the user passed in the arguments and supplies the version sent at signup. It is
     * then replaced by the signup response, whose id bind uses. registerUser dereferences it, so
     * an argument user is required.
     */
    private User mUser;
    private AQuery aq;

    public PassengerRegisterFragment() {
    }

    /**
     * The user is stored under the key "user" and the id under ARG_ID; onCreate reads both back
     * with the same keys.
     */
    public static PassengerRegisterFragment newInstance(User user, String id) {
        PassengerRegisterFragment fragment = new PassengerRegisterFragment();
        Bundle args = new Bundle();

        args.putParcelable("user", user);
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTaxiApp = (TaxiApp) getActivity().getApplication();

        setTitle(R.string.create_profile);

        // Any failure while reading the arguments is only printed, which leaves the fields as they
        // were, null on a fresh instance.
        try {
            mUser = (User) getArguments().getParcelable("user");
            id = getArguments().getString(ARG_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTaxiApp.trackScreenName("/Passenger/Register");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers are removed so that no broadcast arriving after destruction reaches this
        // fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(instanceReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bindReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.register_passenger, container, false);
        aq = new AQuery(v);

        if (mUser != null) {
            if (!TextUtils.isEmpty(mUser.getName())) {
                aq.id(R.id.name).getEditText().setText(mUser.getName());
            }

            if (!TextUtils.isEmpty(mUser.getEmail())) {
                // Google accounts keep their provider email: the field is filled but locked. Other
                // providers can edit the prefilled email.
                if (mUser.getProvider().equals("google")) {
                    aq.id(R.id.email).enabled(false);
                }
                aq.id(R.id.email).getEditText().setText(mUser.getEmail());
            }
        }

        aq.id(R.id.submit).clicked(this, "submit");
        return v;
    }

    private boolean isDataOk() {
        // Both checks use the raw text; registerUser trims the values only when it builds the
        // request. Unlike the profile screen, this one also requires an email.
        if (TextUtils.isEmpty(aq.id(R.id.name).getText().toString())) {
            Toast.makeText(getActivity(), R.string.profile_name_is_empty_passenger, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.email).getText().toString())) {
            Toast.makeText(getActivity(), R.string.profile_email_is_empty_passenger, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    public void submit() {
        Log.d(TAG, "submit");

        if (!isDataOk()) {
            return;
        }
        
        // Submitting runs three steps: register the app instance, then on
        // INSTANCE_REGISTRATION_COMPLETE sign up the user, then on INSTANCE_BIND_COMPLETE bind and
        // leave. The transmitting dialog stays up through all three and is dismissed in onBound,
        // or earlier if the signup request fails.
        closeKeyboard();

        showTransmittingDialog();

        registerInstance();
    }

    public void registerInstance() {
        // Unregistering first means a second submit does not leave two registrations of the same
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(instanceReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(instanceReceiver,
                new IntentFilter("INSTANCE_REGISTRATION_COMPLETE"));
        mTaxiApp.checkAndRegisterInstance();
    }

    public void onRegisterInstanceSuccess() {
        registerUser();
    }

    public void registerUser() {
        try {
            // The version is taken from the argument user, not from the form.
            JSONObject json = new JSONObject()
                    .put("name", aq.id(R.id.name).getText().toString().trim())
                    .put("email", aq.id(R.id.email).getText().toString().trim())
                    .put("preference", aq.id(R.id.preference).getText().toString().trim())
                    .put("version", mUser.getVersion());

            Log.d(TAG, "passenger: "+json.toString(2));

            String pendingPassengerApiUrl = APIv5.userSignup();

            aq.ajax(pendingPassengerApiUrl, HttpUtil.toParams(json), JSONObject.class, new ApiUserCallbackV5(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        // The response becomes mUser before onRegistered runs, so bind enqueues
                        // the server-assigned id.
                        mUser = new User(json);
                        mTaxiApp.setUser(mUser);

                        onRegistered();

                        AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    // Only an HTTP error dismisses the dialog here. On success it stays up until
                    // onBound closes it.
                    super.onHttpError(status);
                    dismissTransmittingDialog();
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onRegistered() {
        bind();

        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Register")
                .build());
    }

    private void bind() {
        // The receiver is registered before the bind job is enqueued, so the completion broadcast
        // cannot arrive before something is listening.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bindReceiver,
                new IntentFilter("INSTANCE_BIND_COMPLETE"));

        UserBindingService.enqueueBind(getContext(), mUser.getId());
    }

    private void onBound() {
        // Stores the user again and then registers for GCM, which happens only after binding has
        // finished.
        mTaxiApp.setUser(mUser);
        mTaxiApp.registerUserGCM();

        dismissTransmittingDialog();
        // The back stack is popped twice, removing this screen and the entry below it, and then
        // the referral screen is started.
        requireActivity().getSupportFragmentManager().popBackStack();
        requireActivity().getSupportFragmentManager().popBackStack();
        ((MainActivity) getActivity()).startPassengerInputReferralFragment();

        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Bind")
                .build());
    }

    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in this window supplies a usable token; the name field is used because it is
        // always present.
        inputManager.hideSoftInputFromWindow(aq.id(R.id.name).getEditText().getWindowToken(), 0);
    }


    /**
     * Kept as fields so that registerInstance and onDestroy can unregister these exact instances.
     */
    private BroadcastReceiver instanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRegisterInstanceSuccess();
        }
    };

    private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBound();
        }
    };

}
