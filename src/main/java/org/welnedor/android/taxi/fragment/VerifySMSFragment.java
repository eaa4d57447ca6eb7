/*
 * Takes the SMS code sent to the given phone and posts it with the driver id to the verify
 * endpoint. On success it marks the phone validated and asks the host DriverPhoneValidateActivity
 * to show the validated screen. A code can also arrive as an SMSVerifyEvent, which is received
 * only between onResume and onPause and is verified at once. Resending goes through a confirm
 * dialog and the host's reCAPTCHA check with the action "verify_code". A 60-second countdown locks
 * the resend button after the first view and after every resend. Pressing back asks for
 * confirmation before leaving.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverPhoneValidateActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.SMSVerifyEvent;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

public class VerifySMSFragment extends BaseFragment {

    static final String TAG = VerifySMSFragment.class.getSimpleName();
    private AQuery aq;
    private String phone;
    private TaxiApp mTaxiApp;
    private Driver mDriver;
    private boolean onRegisterProcess;
    /**
     * Set in onCreate and cleared on the first onViewCreated, which only starts the countdown;
     * VerifyPhoneFragment opens this screen only after its own code request succeeds. When the
     * same instance builds its view again, as after returning from the back stack, the host's
     * reCAPTCHA check with the action verify_code runs instead, as for a resend.
     */
    private boolean isFirstRequestCode;

    public static Fragment newInstance(String phone, boolean onRegisterProcess) {
        Fragment fragment = new VerifySMSFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putBoolean("onRegisterProcess", onRegisterProcess);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        mTaxiApp = (TaxiApp) getActivity().getApplication();

        onRegisterProcess = getArguments().getBoolean("onRegisterProcess", false);
        mDriver = mTaxiApp.getDriverEdit();
        isFirstRequestCode = true;

        setHasOptionsMenu(true);

        // The edit driver keeps its old number until verification succeeds, so this argument, not
        // mDriver.getPhone(), is the number being verified.
        phone = getArguments().getString("phone");
        setTitle(R.string.validate_phone_title);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.phone_validation_code, container, false);
        aq = new AQuery(layout);
        // Because the callback is tied to the view's lifecycle, it is removed with the view; while
        // enabled, it replaces the default back action with the exit dialog.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitVerifyDialog();
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // During registration the verify button is labelled as a next step.
        if (onRegisterProcess) {
            aq.id(R.id.btn_validate).text(R.string.next);
        }
        aq.id(R.id.btn_validate).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = aq.id(R.id.edit_validate_code).getText().toString();
                // Only a minimum length is checked: "123" shows the hint toast, while "1234" or
                // anything longer is posted.
                if (code.length() >= 4) {
                    verifyMessage(code);
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
        aq.id(R.id.btn_resent).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chkDialog();
            }
        });
        // Bound by method name, so report must stay public with exactly this name.
        aq.id(R.id.btn_report).clicked(this, "report");

        if (isFirstRequestCode) {
            isFirstRequestCode = false;
            setResendTimer();
        } else {
            ((DriverPhoneValidateActivity) getActivity()).executeReCaptchaAction("verify_code");
        }
    }

    public void chkDialog() {
        // Reachable only after the countdown ends, since the resend button is disabled while it
        // runs.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.validate_phone_dialog_title)
                .setMessage(phone)
                .setPositiveButton(R.string.phone_validate_code_resent, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();

                        ((DriverPhoneValidateActivity) getActivity()).executeReCaptchaAction("verify_code");

                    }
                }).show();
    }

    public void report() {
        // The report body reads, for example, "Email:<email>\n<phone label>:<phone>\n", built from
        // the edit driver's email and the number being verified.
        mTaxiApp.reportDriver(getString(R.string.phone_validate_code_report_title),
                "Email:" + mDriver.getEmail() + "\n" + getString(R.string.phone_number) + ":" + phone + "\n", getContext());
    }

    private void setResendTimer() {
        // Runs for 60 seconds with a tick each second; each call starts a new timer, and the
        // resend button stays disabled until onFinish enables it.
        new CountDownTimer(60000 /* 60sec */, 1000 /* 1000 ms */) {

            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time, so 59999 ms left is shown as 59.
                aq.id(R.id.btn_resent).text(R.string.phone_validate_code_resent_timer, millisUntilFinished / 1000).enabled(false);
            }

            public void onFinish() {
                aq.id(R.id.btn_resent).text(R.string.phone_validate_code_resent).enabled(true);
            }

        }.start();
    }

    /**
     * Sends the same request body as VerifyPhoneFragment.requestCode, but success only shows a
     * toast because this screen is already open, and no transmitting dialog is shown.
     */
    public void requestCode(String handle) {
        try {
            JSONObject regObj = new JSONObject();
            regObj.put("driver_id", mDriver.getId());
            regObj.put("phone", phone);
            regObj.put("token", handle);
            StringEntity smsJson = new StringEntity(regObj.toString(), "UTF-8");
            smsJson.setContentType(new BasicHeader("Content-Type", "application/json"));
            Log.d(TAG, "regObj:" + regObj);

            Map<String, AbstractHttpEntity> params = new HashMap<String, AbstractHttpEntity>();
            params.put("%entity", smsJson);

            // The countdown starts before the request, so the resend button is locked whatever the
            // outcome.
            setResendTimer();
            aq.ajax(API.validateSmsSend2(), params, JSONObject.class, new ApiCallbackV4(getActivity()) {

                @Override
                public void onHttpError(AjaxStatus status) {
                    // HTTP failures get only the base handling here, without the failure toast
                    // that API errors show.
                    super.onHttpError(status);
                }

                @Override
                public void onSuccess(String url, JSONObject response, AjaxStatus status) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_sent_success), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onApiError(JSONObject error) {
                    super.onApiError(error);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_sent_fail), Toast.LENGTH_SHORT).show();
                }
            }.method(AQuery.METHOD_POST));
        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Used both for typed codes and for SMS bodies from onEvent; the message is posted as given,
     * with the driver id, as {"driver_id":...,"message":...}.
     */
    private void verifyMessage(String message) {
        try {
            JSONObject regObj = new JSONObject();
            regObj.put("driver_id", mDriver.getId());
            regObj.put("message", message);
            Log.d(TAG, "verifyCode");

            StringEntity smsJson = new StringEntity(regObj.toString(), "UTF-8");
            smsJson.setContentType(new BasicHeader("Content-Type", "application/json"));
            Map<String, AbstractHttpEntity> params = new HashMap<String, AbstractHttpEntity>();
            params.put("%entity", smsJson);

            aq.ajax(API.validateSmsVerify(), params, JSONObject.class, new ApiCallbackV4(getActivity()) {

                @Override public void onPostLoading() {
                    super.onPostLoading();
                }

                @Override
                public void onSuccess(String url, JSONObject response, AjaxStatus status) {
                    // Only a successful reply writes the number and the validated flag onto the
                    // edit driver and stores it back in the edit slot.
                    mDriver.setPhone(phone);
                    mDriver.setValidationPhone(true);
                    mTaxiApp.setDriverEdit(mDriver);

                    // Outside registration the application's validation flag and phone are updated
                    // too; during registration only the edit driver carries them.
                    if (!onRegisterProcess) {
                        mTaxiApp.setDriverPhoneValidated(true);
                        mTaxiApp.setPhone(phone);
                    }
                    // The reply can arrive after the fragment has left its activity; getActivity()
                    // then returns null and no screen change is made.
                    if (getActivity() != null) {
                        ((DriverPhoneValidateActivity) getActivity()).startPhoneValidatedFragment(onRegisterProcess);
                    }

                }

                @Override
                public void onApiError(JSONObject error) {
                    super.onApiError(error);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_verify_fail), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    // A 400 reply is treated as a wrong code: it is logged and the same toast as
                    // an API error is shown, while other statuses get the base handling.
                    if (status.getCode() == 400) {
                        logStatus(status);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_verify_fail), Toast.LENGTH_SHORT).show();
                    } else {
                        super.onHttpError(status);
                    }
                }

            }.method(AQuery.METHOD_POST));
        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so SMS events are handled only
        // while this screen is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus finds this handler by the name onEvent and the event type, so the name and
     * signature must stay as they are.
     */
    public void onEvent(SMSVerifyEvent event) {
        // The whole displayed SMS body is posted as the code, without picking out any digits.
        String message = event.getSmsMessage().getDisplayMessageBody();
        Log.d(TAG, "SMS message received");
        verifyMessage(message);
    }

    public void showExitVerifyDialog() {
        // The dialog is not cancelable, so the driver must choose: OK pops the back stack and
        // leaves this screen, and cancel keeps it open.
        new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_exit_verify_code_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
