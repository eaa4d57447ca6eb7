/*
 * Shows an agreement screen for AOTP phone validation. Once the user ticks the agreement box and
 * taps OK, it posts the user id and phone number to the AOTP SMS validation endpoint and hands the
 * JSON reply to the hosting BaseActivity's sendAOtpSms. While resumed, the fragment is registered
 * on the default EventBus and marks the app as having AOTP on top. An AOTPEvent arriving in that
 * window pops this screen and starts the AOTP progress fragment on PhoneValidateActivity.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PhoneValidateActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.AOTPEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class AOTPAgreementFragment extends BaseFragment {

    public final static String TAG = AOTPAgreementFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the phone number and onCreate reads it back.
     */
    private static final String PHONE = "phone";

    private TaxiApp mTaxiApp;
    private AQuery aq;

    private String phone;

    public static AOTPAgreementFragment newInstance(String phone) {
        AOTPAgreementFragment fragment = new AOTPAgreementFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PHONE, phone);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate");

        // The application object supplies the user id for the request and holds the AOTP on-top
        // flag toggled in onResume and onPause.
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        phone = getArguments().getString(PHONE);

        setShowActionBar(true);
        setTitle(R.string.aotp_title);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means onEventMainThread only receives
        // events while this screen is resumed.
        EventBus.getDefault().register(this);

        mTaxiApp.setAOTPOnTop(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the app's on-top message task id before the flag set in onResume is dropped.
        mTaxiApp.clearOnTopMessageTaskId();

        EventBus.getDefault().unregister(this);

        mTaxiApp.setAOTPOnTop(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.aotp_agreement_fragment, container, false);
        aq = new AQuery(view);

        // The spinner starts hidden and is shown only while the request from getAOtpData runs.
        aq.id(R.id.progress).invisible();

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // AQuery calls the public method named chkAgreement on this fragment by reflection, so
        // that method must stay public and keep its name.
        aq.id(R.id.btn_ok).clicked(this, "chkAgreement");
    }

    /**
     * An unchecked box only shows a short warning toast and sends nothing.
     */
    public void chkAgreement() {
        if(aq.id(R.id.check_agreement).isChecked())
            agree();
        else
            Toast.makeText(getActivity(), R.string.aotp_agreement_agree_warning, Toast.LENGTH_SHORT).show();
    }

    /**
     * EventBus finds this method by its name and calls it on the main thread for each AOTPEvent.
     * The host must be a PhoneValidateActivity, or the cast fails.
     */
    public void onEventMainThread(AOTPEvent event) {
        Log.d(TAG, "@@AOTPEvent:" + event.toString());
        requireActivity().getSupportFragmentManager().popBackStack();
        ((PhoneValidateActivity) getActivity()).startAOTPProgressFragment();
    }


    public void agree() {
        getAOtpData();

    }


    private void getAOtpData() {
        // Show the spinner; onSuccess and onPostLoading both hide it again.
        aq.id(R.id.progress).visible();

        JSONObject jsonPost;

        try {
            // The user_id and phone fields are built as JSON and turned into request parameters by
            // HttpUtil.toParams.
            jsonPost = new JSONObject()
                    .put("user_id", mTaxiApp.getUserId_2())
                    .put("phone", phone);

            aq.ajax(API.validateSmsAOTP(), HttpUtil.toParams(jsonPost), JSONObject.class,
                    new ApiCallbackV4(getActivity()) {

                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            ((BaseActivity) getActivity()).sendAOtpSms(json);

                            aq.id(R.id.progress).invisible();
                        }

                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            // Hides the spinner only if it is still showing, for example when
                            // onSuccess did not run.
                            if (aq.id(R.id.progress).getView().isShown()) {
                                aq.id(R.id.progress).invisible();
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
