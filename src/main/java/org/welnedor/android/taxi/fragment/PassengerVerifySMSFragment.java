/*
 * Handles the second step of passenger phone verification, where an SMS code is checked. The code
 * comes either from the text field, accepted from four characters up, or from an SMSVerifyEvent
 * carrying a received SMS. Both paths go to verifyMessage. On success it marks the passenger phone
 * as validated in TaxiApp and asks the host to show the validated screen. Resending goes through a
 * confirm dialog and the host's reCAPTCHA action "verify_code" before requestCode posts again. A
 * 60-second countdown keeps resend disabled; after it ends, numbers starting with "+886" get the
 * btn_aotp option. The back key is intercepted with a confirm dialog, and SMS events are handled
 * only between onResume and onPause.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PhoneValidateActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.SMSVerifyEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

public class PassengerVerifySMSFragment extends BaseFragment {

    final static String TAG = PassengerVerifySMSFragment.class.getSimpleName();

    private String phone;
    /**
     * Argument key under which newInstance stores the phone and onCreate reads it back.
     */
    private static final String PHONE = "phone";

    private AQuery aq;

    private TaxiApp mTaxiApp;

    /**
     * Set true only when a countdown finishes for a "+886" number. Later countdowns then keep
     * btn_aotp visible instead of hiding it.
     */
    private boolean isAOTPEnable;
    /**
     * Set in onCreate and cleared on the first onViewCreated, so the initial countdown starts once
     * per fragment instance even if its view is rebuilt.
     */
    private boolean isFirstRequestCode;

    public static Fragment newInstance(String phone) {
        Fragment f = new PassengerVerifySMSFragment();

        // add do bundle
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        setHasOptionsMenu(true);

        Bundle arg = getArguments();
        phone = arg.getString(PHONE);

        isFirstRequestCode = true;
        isAOTPEnable = false;

        setTitle(R.string.validate_phone_title);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.passenger_phone_validation_code, container, false);
        aq = new AQuery(rootView);


        // Bound to the view lifecycle, so the callback is removed with the view. While active it
        // replaces the default back action with the exit confirmation.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitVerifyDialog();
            }
        });


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        aq.id(R.id.btn_validate).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = aq.id(R.id.edit_validate_code).getText().toString();
                int keyCount = code.length();
                // Input shorter than four characters only shows the hint toast: "123" is rejected,
                // while "1234" is sent. The transmitting dialog is shown here, not in
                // verifyMessage, so SMS-driven verification runs without it.
                if (keyCount < 4) {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.phone_validate_code_hint), Toast.LENGTH_SHORT).show();
                } else {
                    showTransmittingDialog();
                    verifyMessage(code);
                }
            }
        });

        aq.id(R.id.btn_resent).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resending first asks for confirmation, and the request itself waits for the
                // reCAPTCHA result.
                chkDialog();

            }
        });


        // The host opens the agreement screen for the same phone number.
        aq.id(R.id.btn_aotp).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((PhoneValidateActivity) getActivity()).startAOTPAgreementFragment(phone);

            }
        });

        // AQuery calls report by name through reflection, so it must stay public and keep that
        // name.
        aq.id(R.id.btn_report).clicked(this, "report");


        putUserData();

        // The first countdown starts with the screen, because the previous step has just had a
        // code sent. Resend therefore begins disabled.
        if (isFirstRequestCode) {
            isFirstRequestCode = false;

            setResendTimer();
        }


    }

    /**
     * Confirming triggers the host's "verify_code" reCAPTCHA action, which leads to requestCode.
     */
    public void chkDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.validate_phone_dialog_title)
                .setMessage(phone)
                .setPositiveButton(R.string.phone_validate_code_resent, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        ((PhoneValidateActivity) getActivity()).executeReCaptchaAction("verify_code");

                    }
                }).show();
    }


    public void report() {

        // The report body carries the account email and the phone being verified.
        mTaxiApp.report(getString(R.string.phone_validate_code_report_title),
                "Email:" + mTaxiApp.getUser_2().getEmail() + "\n" + getString(R.string.phone_number) + ":" + phone + "\n", getContext());
    }

    private void setResendTimer() {
        // Runs 60000 ms with a tick each 1000 ms. Each tick shows the whole seconds left and keeps
        // resend disabled; for example, 42500 ms shows 42.
        new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                aq.id(R.id.btn_resent).text(R.string.phone_validate_code_resent_timer, millisUntilFinished / 1000).enabled(false);

                // Until a countdown has finished for a "+886" number, btn_aotp stays hidden while
                // counting down.
                if (isAOTPEnable == false) {
                    aq.id(R.id.btn_aotp).invisible();

                } else {
                    aq.id(R.id.btn_aotp).visible();

                }
            }

            public void onFinish() {
                aq.id(R.id.btn_resent).text(R.string.phone_validate_code_resent).enabled(true);

                // Only numbers starting with "+886" get the btn_aotp option; other numbers never
                // see it.
                if (phone.startsWith("+886")) {
                    aq.id(R.id.btn_aotp).visible();
                    isAOTPEnable = true;
                }

            }
        }.start();
    }

    public void requestCode(String reCaptchaResult) {

        try {

            JSONObject regObj = new JSONObject()
                    .put("user_id", mTaxiApp.getUserId_2())
                    .put("phone", phone)
                    .put("token", reCaptchaResult);

            StringEntity postData = new StringEntity(regObj.toString(), "UTF-8");

            postData.setContentType(new BasicHeader("Content-Type", "application/json"));

            Log.d(TAG, "requestCode");

            Map<String, Object> params = new HashMap<>();

            params.put(AQuery.POST_ENTITY, postData);

            // The countdown restarts before the request, so resend is disabled at once whatever
            // the outcome. No transmitting dialog is shown for this request.
            setResendTimer();

            aq.ajax(API.validateSmsSend2(), params, JSONObject.class,
                    new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onHttpError(AjaxStatus status) {
                            // HTTP errors here get only the base handling, with no extra toast.
                            super.onHttpError(status);
                        }


                        @Override
                        public void onSuccess(String url, JSONObject json,
                                              AjaxStatus status) {
                            Toast.makeText(getActivity(), phone + " " + getActivity().getString(R.string.phone_validate_code_sent_success), Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onApiError(JSONObject json) {
                            super.onApiError(json);

                            Toast.makeText(getActivity(), phone + " " + getActivity().getString(R.string.phone_validate_code_sent_fail), Toast.LENGTH_SHORT).show();

                        }
                    }.method(AQuery.METHOD_POST));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the user id and the given text as "message". For the SMS path this is the whole
     * message body, not just the digits.
     */
    private void verifyMessage(String messageText) {

        try {

            JSONObject regObj = new JSONObject()
                    .put("user_id", mTaxiApp.getUserId_2())
                    .put("message", messageText);

            Log.d(TAG, "verifyCode");

            StringEntity postData = new StringEntity(regObj.toString(), "UTF-8");

            postData.setContentType(new BasicHeader("Content-Type", "application/json"));

            Map<String, Object> params = new HashMap<>();

            params.put(AQuery.POST_ENTITY, postData);

            aq.ajax(API.validateSmsVerify(), params, JSONObject.class,
                    new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();

                            dismissTransmittingDialog();
                        }


                        @Override
                        public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                            // The validated flag and the new phone are stored in TaxiApp before
                            // the screen changes.
                            mTaxiApp.setPassengerPhoneValidated(true);

                            //update phone
                            mTaxiApp.setPhone(phone);

                            // The reply arrives asynchronously, so the activity may be gone.
                            // Without it there is no toast and no navigation.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_verify_success), Toast.LENGTH_SHORT).show();
                                ((PhoneValidateActivity) getActivity()).startPassengerPhoneValidatedFragment();
                            }

                        }


                        @Override
                        public void onApiError(JSONObject json) {
                            super.onApiError(json);

                            Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_verify_fail), Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            // A 400 reply is treated as a wrong code: it is logged and shown as
                            // the verify-failure toast, skipping the base handler. Other codes go
                            // to the base handler.
                            if (status.getCode() == 400) {
                                logStatus(status);

                                Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_verify_fail), Toast.LENGTH_SHORT).show();

                            } else {
                                super.onHttpError(status);
                            }
                        }

                    }.method(AQuery.METHOD_POST));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistered when paused, so SMS events are only acted on while this screen is resumed.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);
    }

    /**
     * In this EventBus version, onEvent runs on the posting thread rather than being switched to
     * the main thread.
     */
    public void onEvent(SMSVerifyEvent event) {
        SmsMessage smsMessage = event.getSmsMessage();

        String messageText = smsMessage.getDisplayMessageBody();
        Log.d(TAG, "SMS message received");


        // Unlike the button path, there is no length check and no transmitting dialog here.
        verifyMessage(messageText);

    }


    public void showExitVerifyDialog() {
        // The dialog cannot be cancelled from outside. OK pops the back stack to leave
        // verification, and Cancel only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_exit_verify_code_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        //ok to exit

                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .show();


    }

    private void putUserData() {
    }
}
