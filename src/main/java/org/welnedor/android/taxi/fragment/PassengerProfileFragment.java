/*
 * Lets a passenger view and edit their profile. onCreate takes the cached user from the
 * application, onViewCreated fills the form from it, and every onResume fetches a fresh copy from
 * the server, stores it back in the application and refills the form. submit validates the form,
 * copies name, email and preference into the shared mUser, and sends them with a PUT. The phone
 * number is never sent here; it changes only through the verification screen opened by editPhone,
 * or through updatePhone.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiUserCallbackV4;

/**
 * 乘客端用戶個人資料
 * 可編輯
 */
public class PassengerProfileFragment extends BaseFragment {
    protected static final String TAG = "PassengerProfileFragment";

    private static final String ARG_ID = "arg_id";
    /**
     * Shared by the refresh and submit paths. It starts as the application's cached user, is
     * replaced by each refresh response, and is mutated in place by submit. onCreateView calls
     * getProvider on it without a null check, so it must be set by then.
     */
    private User mUser;
    private AQuery aq;
    private TaxiApp mTaxiApp;

    public PassengerProfileFragment() {
    }

    public static PassengerProfileFragment newInstance() {
        PassengerProfileFragment fragment = new PassengerProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mUser = mTaxiApp.getUser_2();

        setTitle(R.string.profile);

        mTaxiApp.trackScreenName("/Passenger/Register");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_passenger, container, false);

        aq = new AQuery(v);

        // AQuery's clicked(handler, name) finds the method by name through reflection, so submit
        // and editPhone must stay public with no parameters.
        aq.id(R.id.submit).clicked(this, "submit");
        aq.id(R.id.phone_edit).clicked(this, "editPhone");
        // The phone field is display-only; it is changed through editPhone's verification flow or
        // through updatePhone.
        aq.id(R.id.phone).enabled(false);

        // Accounts whose provider is "google" cannot edit their email here.
        if (mUser.getProvider().equals("google")) {
            aq.id(R.id.email).enabled(false);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume means the form shows the server's current data, including a
        // phone number changed on the verification screen, each time the user returns.
        updateProfile();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setProfileView();
    }

    private void setProfileView() {
        if (mUser != null) {
            if (!TextUtils.isEmpty(mUser.getName())) {
                aq.id(R.id.name).getEditText().setText(mUser.getName());
            }

            if (!TextUtils.isEmpty(mUser.getEmail())) {
                aq.id(R.id.email).getEditText().setText(mUser.getEmail());
            }

            // A validated phone has the validated label appended to the field text, so the field
            // holds more than the bare number.
            if (mUser.isValidationPhone()) {
                aq.id(R.id.phone).getEditText().setText(mUser.getPhone() + " " + getString(R.string.validated));
            } else {
                aq.id(R.id.phone).getEditText().setText(mUser.getPhone());
            }

            if (!TextUtils.isEmpty(mUser.getPreference())) {
                aq.id(R.id.preference).getEditText().setText(mUser.getPreference());
            }
        }
    }

    private boolean isDataOk() {
        // The name is trimmed, so a name made only of spaces is rejected. The phone is checked
        // untrimmed, and it is never empty when validated because of the appended label.
        if (TextUtils.isEmpty(aq.id(R.id.name).getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.profile_name_is_empty_passenger, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.phone).getText().toString())) {
            Toast.makeText(getActivity(), R.string.profile_phone_is_empty_passenger, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void editPhone() {
        ((MainActivity) getActivity()).startVerifyPhone(null, 0);
    }

    /**
     * This only changes the displayed text; submit does not send the phone.
     */
    public void updatePhone(String phone) {
        aq.id(R.id.phone).text(phone);
    }

    private void updateProfile() {
        String url = API.userProfile(mUser.getId());

        aq.ajax(url, JSONObject.class, new ApiUserCallbackV4(getActivity()) {
            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "Status: "+status.getCode()+", "+status.getMessage()+", "+status.getError());
            }

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                aq.id(R.id.progress_comment).gone();
                // The server copy replaces mUser and the application's user. setProfileView then
                // overwrites every field for which the server holds a non-empty value, including
                // anything the user has typed since.
                mUser = new User(json);
                mTaxiApp.setUser(mUser);
                setProfileView();
            }
        });
    }

    public void submit() {
        Log.d(TAG, "submit");

        if (!isDataOk()) {
            return ;
        }

        try {
            // mUser is updated before the request is sent, so the in-memory object holds the edits
            // whether or not the PUT succeeds.
            mUser.setName(aq.id(R.id.name).getText().toString().trim());
            mUser.setEmail(aq.id(R.id.email).getText().toString().trim());
            mUser.setPreference(aq.id(R.id.preference).getText().toString().trim());

            // Only these three fields make up the body; the phone and other user fields are left
            // out.
            JSONObject json = new JSONObject()
                    .put("name", mUser.getName())
                    .put("email", mUser.getEmail())
                    .put("preference", mUser.getPreference());

            Log.d(TAG, "passenger: "+json.toString(2));

            showTransmittingDialog();

            String userApiProfilePassengerUrl = API.userProfile(mUser.getId());

            // HttpUtil.toParams turns the JSON into request parameters, and method(METHOD_PUT) on
            // the callback sets the HTTP verb for this call.
            aq.ajax(userApiProfilePassengerUrl, HttpUtil.toParams(json), JSONObject.class, new ApiUserCallbackV4(getActivity()) {

                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // The application receives the locally edited mUser, not the response
                        // body.
                        mTaxiApp.setUser(mUser);
                        Log.d(TAG, json.toString(2));

                        ((MainActivity) getActivity()).back();

                        // The analytics event is sent only after the save succeeds and the screen
                        // has been left.
                        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Edit Profile")
                                .build());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    // The dialog opened before the request is dismissed here after loading ends.
                    dismissTransmittingDialog();
                }
            }.method(AQuery.METHOD_PUT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
