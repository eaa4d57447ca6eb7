/*
 * Shows the result screen after a phone number has been verified, then closes the host activity
 * with a success result. The onRegisterProcess flag from newInstance chooses between two messages:
 * one leading on to registration and one stating completion. onCreateView stores the AQuery in a
 * field so that onViewCreated can bind the next button. next reports RESULT_OK to whatever started
 * the host.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

/**
 * validate phone success
 */
public class PhoneValidatedFragment extends BaseFragment {
    private static final String TAG = "PhoneValidatedFragment";
    /**
     * The flag travels in the arguments Bundle. onCreate reads it back, with false as the default.
     */
    public static PhoneValidatedFragment newInstance(boolean onRegisterProcess) {
        PhoneValidatedFragment fragment = new PhoneValidatedFragment();
        Bundle args = new Bundle();
        args.putBoolean("onRegisterProcess", onRegisterProcess);
        fragment.setArguments(args);
        return fragment;
    }

    public PhoneValidatedFragment() {
    }

    private boolean onRegisterProcess;
    private TaxiApp mTaxiApp;
    private AQuery aq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.validate_phone_title);
        onRegisterProcess = getArguments().getBoolean("onRegisterProcess", false);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/PhoneValidatedFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.phone_validated_fragment, container, false);
        // The AQuery is kept in the field because onViewCreated binds the button through it after
        // this method returns.
        AQuery aq = this.aq = new AQuery(rootView);

        // The flag picks the message text. The rest of the layout is the same in both cases.
        if (onRegisterProcess) {
            aq.id(R.id.text_phone_validated_msg).text(R.string.phone_validate_code_verify_success_msg_next_register);
        }
        else {
            aq.id(R.id.text_phone_validated_msg).text(R.string.phone_validate_code_verify_success_msg_complete);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The click is bound by method name, so next must stay public and keep its name.
        aq.id(R.id.btn_next).clicked(this, "next");
    }

    public void next() {
        // The result is set before finish so the component that started the host activity receives
        // RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
