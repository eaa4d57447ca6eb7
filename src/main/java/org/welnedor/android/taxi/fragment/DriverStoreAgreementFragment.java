/*
 * Holds the driver on an agreement screen until a checkbox is ticked, then moves on to the first
 * step of the store registration form. The OK button is bound by method name to agree. agree
 * refuses with a toast while the box is unticked. Otherwise it pops this screen off the back stack
 * and asks the DriverBaseActivity host to open the profile step.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

/**
 * Store agreement, between the store terms and the store application form: the driver agrees that
 * the licence and ID data are forwarded to the payment provider (the form sends
 * is_agree_to_forward_license). Agreeing leaves this screen and opens the form's first step.
 */
public class DriverStoreAgreementFragment extends BaseFragment {

    private AQuery aq;

    public static DriverStoreAgreementFragment newInstance() {
        DriverStoreAgreementFragment f = new DriverStoreAgreementFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is shown so the screen keeps its title and navigation while the form flow
        // runs.
        setShowActionBar(true);
        setTitle(R.string.register_agreement);
        ((TaxiApp) getActivity().getApplicationContext()).trackDriverScreenName("/Driver/Payment/Agreement");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_store_agreement_fragment, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound by name: agree must stay public.
        aq.id(R.id.btn_ok).clicked(this, "agree");
    }

    /**
     * Runs on every OK tap. The checkbox is read at tap time, so ticking and unticking before the
     * tap has no lasting effect.
     */
    public void agree() {
        // Unticked: a toast explains what is needed, and the screen stays as it is.
        if (!aq.id(R.id.check_agreement).isChecked()) {
            Toast.makeText(getActivity(), R.string.aotp_agreement_agree_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        // Popped first, so Back from the form does not come back to the agreement.
        requireActivity().getSupportFragmentManager().popBackStack();
        ((DriverBaseActivity) requireActivity()).startDriverStoreRegisterProfileFragment();
    }
}
