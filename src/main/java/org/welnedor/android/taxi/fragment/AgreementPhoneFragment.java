/*
 * Phone-check intro screen whose only action is a next button, which asks the hosting MainActivity
 * to start phone verification for registration.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class AgreementPhoneFragment extends BaseFragment {

    static final String TAG = AgreementPhoneFragment.class.getSimpleName();

    private AQuery aq;

    /**
     * Takes no arguments; the empty bundle only keeps getArguments non-null.
     */
    public static AgreementPhoneFragment newInstance() {
        AgreementPhoneFragment fragment = new AgreementPhoneFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        TaxiApp taxiApp = (TaxiApp) getActivity().getApplication();

        setTitle(R.string.phone_check_title);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootFragmentView = inflater.inflate(R.layout.agreement_phone_fragment, container, false);
        aq = new AQuery(rootFragmentView);

        return rootFragmentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // AQuery calls the public startRegisterVerifyPhone method by its name through reflection,
        // so renaming it breaks the button.
        aq.id(R.id.btn_next).clicked(this, "startRegisterVerifyPhone");
    }

    /**
     * Delegates entirely to the activity; the cast fails if this fragment is hosted by anything
     * other than MainActivity.
     */
    public void startRegisterVerifyPhone() {
        ((MainActivity) getActivity()).startRegisterVerifyPhone();
    }

}
