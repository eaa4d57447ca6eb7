/*
 * Handles the first step of passenger phone verification: it collects a phone number and has the
 * server send an SMS code to it. send() checks the input with the inherited validate() and
 * confirms the number in a dialog. The dialog asks the host PhoneValidateActivity to run the
 * reCAPTCHA action "verify_phone". requestCode then posts the user id, phone and reCAPTCHA token
 * as a JSON body to the SMS-send endpoint. Only after a successful reply does commit() open the
 * SMS code screen for that number. The phone field first holds the stored user's phone and is
 * replaced by the validated input on each send.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFlagFragment;
import org.welnedor.android.taxi.PhoneValidateActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

public class PassengerVerifyPhoneFragment extends BaseFlagFragment {

    static final String TAG = PassengerVerifyPhoneFragment.class.getSimpleName();

    private AQuery aq;


    private User mUser;
    private TaxiApp mTaxiApp;

    private String phone;

    public static Fragment newInstance() {
        return new PassengerVerifyPhoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setHasOptionsMenu(true);

        // The application object is cast to TaxiApp, which supplies the current user and user id.
        mTaxiApp = (TaxiApp) getActivity().getApplication();

        mUser = mTaxiApp.getUser_2();

        // Starts as the stored phone and is replaced by validated input in send before any dialog
        // shows it.
        phone = mUser.getPhone();


        setTitle(R.string.validate_phone_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.passenger_phone_validation, container, false);

        aq = new AQuery(rootView);

        // Pressing next runs send, which validates before anything is sent.
        aq.id(R.id.btn_next).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });


        initUI(rootView);


        // Phone input setup and country codes come from the inherited initUI and initCodes
        // helpers.
        initCodes(getActivity());


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }


    public void chkDialog() {
        // The number is shown for the user to check. The dialog has only a confirm button, and
        // confirming hands off to the host's reCAPTCHA step instead of sending directly.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.validate_phone_dialog_title)
                .setMessage(phone)
                .setPositiveButton(R.string.validate_phone_dialog_ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((PhoneValidateActivity) getActivity()).executeReCaptchaAction("verify_phone");
                    }
                }).show();
    }


    @Override
    protected void send() {
        // Hides the keyboard and clears any earlier error first, so a stale message does not stay
        // after a corrected entry.
        hideKeyboard(mPhoneEdit);

        mPhoneEdit.setError(null);

        // A null result from validate marks the input as rejected. phone is overwritten either
        // way, so a failed attempt leaves it null until the next valid entry.
        phone = validate();

        if (phone == null) {
            mPhoneEdit.requestFocus();
            mPhoneEdit.setError("Phone error");
        } else {
            chkDialog();
        }
    }

    /**
     * Passes the validated number to the host, which opens the SMS code screen.
     */
    private void commit() {

        ((PhoneValidateActivity) getActivity()).startPassengerVerifySMSFragment(phone);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void requestCode(String reCaptchaResult) {

        try {

            // The server receives the user id, the phone being verified and the reCAPTCHA token
            // together in one JSON object.
            JSONObject regObj = new JSONObject()
                    .put("user_id", mTaxiApp.getUserId_2())
                    .put("phone", phone)
                    .put("token", reCaptchaResult);

            // The UTF-8 StringEntity constructor declares UnsupportedEncodingException, which is
            // caught below with JSONException.
            StringEntity postData = new StringEntity(regObj.toString(), "UTF-8");

            postData.setContentType(new BasicHeader("Content-Type", "application/json"));

            Log.d(TAG, "requestCode");

            Map<String, Object> params = new HashMap<>();

            // Putting the entity under POST_ENTITY makes AQuery send it as the raw request body
            // instead of form fields, and .method(AQuery.METHOD_POST) forces POST.
            params.put(AQuery.POST_ENTITY, postData);

            // Shown before the call and dismissed in onPostLoading. That override does not call
            // super.
            showTransmittingDialog();

            aq.ajax(API.validateSmsSend2(), params, JSONObject.class,
                    new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onHttpError(AjaxStatus status) {
                            super.onHttpError(status);
                            // The failure toast names the phone number, and the same message is
                            // used for API errors below.
                            Toast.makeText(getActivity(), phone + " " + getActivity().getString(R.string.phone_validate_code_sent_fail), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(String url, JSONObject json,
                                              AjaxStatus status) {
                            Toast.makeText(getActivity(), phone + " " + getActivity().getString(R.string.phone_validate_code_sent_success), Toast.LENGTH_SHORT).show();
                            // The next step opens only after the server confirms the code was
                            // sent.
                            commit();

                        }

                        @Override
                        public void onApiError(JSONObject json) {
                            super.onApiError(json);
                            Toast.makeText(getActivity(), phone + " " + getActivity().getString(R.string.phone_validate_code_sent_fail), Toast.LENGTH_SHORT).show();
                        }


                        @Override
                        public void onPostLoading() {
                            dismissTransmittingDialog();
                        }
                    }.method(AQuery.METHOD_POST));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
