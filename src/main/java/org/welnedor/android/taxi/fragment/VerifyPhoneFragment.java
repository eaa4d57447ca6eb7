/*
 * Collects a phone number, checks it, has the driver confirm it in a dialog, and then requests an
 * SMS code for it. The next button runs send(), which validates the number into the phone field
 * and, if it is valid, opens the confirm dialog. The dialog's OK button asks the host
 * DriverPhoneValidateActivity to run a reCAPTCHA check with the action "register". requestCode
 * posts a token passed as handle together with the driver id and phone. Only a successful reply
 * reaches commit(), which opens the SMS-code screen.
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

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFlagFragment;
import org.welnedor.android.taxi.DriverPhoneValidateActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

public class VerifyPhoneFragment extends BaseFlagFragment {

    static final String TAG = VerifyPhoneFragment.class.getSimpleName();
    private AQuery aq;
    private boolean onRegisterProcess;
    private TaxiApp mTaxiApp;
    private Driver mDriver;
    /**
     * Starts as the driver's stored number and is replaced by validate() in send(); this value is
     * shown in the confirm dialog, posted by requestCode and passed on to the SMS screen.
     */
    private String phone;

    /**
     * onCreate reads the arguments without a null check, so instances must come from this factory,
     * which stores the flag under the key onCreate reads.
     */
    public static Fragment newInstance(boolean onRegisterProcess) {
        Fragment fragment = new VerifyPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("onRegisterProcess", onRegisterProcess);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setHasOptionsMenu(true);
        getArguments();

        mTaxiApp = (TaxiApp) getActivity().getApplication();
        onRegisterProcess = getArguments().getBoolean("onRegisterProcess", false);
        // The edit slot must already hold a driver, since its phone is read on the next line.
        mDriver = mTaxiApp.getDriverEdit();
        phone = mDriver.getPhone();

        setTitle(R.string.validate_phone_title);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.phone_validation, container, false);
        aq = new AQuery(layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        };
        aq.id(R.id.btn_next).clicked(onClickListener);
        initUI(view);
        initCodes(getActivity());
    }

    @Override
    protected void send() {

        // Clearing the old error first keeps a message from an earlier failed attempt from staying
        // on a number that now passes.
        hideKeyboard(mPhoneEdit);
        mPhoneEdit.setError(null);

        //validate
        phone = validate();
        if (phone == null) {
            mPhoneEdit.requestFocus();
            mPhoneEdit.setError("Phone error");
        } else {
            chkDialog();
        }

    }

    public void chkDialog() {
        // The dialog has only a positive button; dismissing it any other way sends nothing, and
        // the driver can press next again.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.validate_phone_dialog_title)
                .setMessage(phone)
                .setPositiveButton(R.string.validate_phone_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        ((DriverPhoneValidateActivity) getActivity()).executeReCaptchaAction("register");
                    }
                }).show();
    }

    /**
     * Called only from the success callback in requestCode. During registration the driver object
     * is written back to the edit slot before the SMS screen opens, and the flag is passed on so
     * that screen follows the same path.
     */
    private void commit() {
        if (onRegisterProcess) {
            mTaxiApp.setDriverEdit(mDriver);
        }
        ((DriverPhoneValidateActivity) getActivity()).startVerifySMSFragment(phone, onRegisterProcess);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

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
            // AQuery sends a parameter under the key %entity as the raw JSON request body instead
            // of as a form field.
            params.put("%entity", smsJson);

            // Shown before the request and dismissed by onPostLoading below. Both exceptions
            // caught at the end are thrown before this line, so no dialog is left open when they
            // occur.
            showTransmittingDialog();
            aq.ajax(API.validateSmsSend2(), params, JSONObject.class, new ApiCallbackV4(getActivity()) {

                @Override
                public void onHttpError(AjaxStatus status) {
                    super.onHttpError(status);
                    // A failed send only shows a toast and leaves the driver on this screen; only
                    // a successful reply moves on.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_sent_fail), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String url, JSONObject response, AjaxStatus status) {
                    commit();
                }

                @Override
                public void onApiError(JSONObject error) {
                    super.onApiError(error);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.phone_validate_code_sent_fail), Toast.LENGTH_SHORT).show();
                }

                @Override public void onPostLoading() {
                    dismissTransmittingDialog();
                }
            }.method(AQuery.METHOD_POST));

        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }


}
