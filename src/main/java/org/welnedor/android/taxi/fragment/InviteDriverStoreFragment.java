/*
 * Full-screen invitation to open the driver store, shown with the action bar hidden. The OK button
 * asks the host DriverBaseActivity to start the store terms screen, and the skip button goes back.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class InviteDriverStoreFragment extends BaseFragment {
    private TaxiApp mTaxiApp;

    public static InviteDriverStoreFragment newInstance() {
        return new InviteDriverStoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowActionBar(false);
        // Records this screen view on the application object as soon as the fragment is created.
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/InviteDriverStore");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_open_driver_store, container, false);
        AQuery aq = new AQuery(view);
        // The host must be a DriverBaseActivity, since the click handler casts to it.
        aq.id(R.id.btn_ok).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DriverBaseActivity)requireActivity()).startDriverStoreTermsFragment();
            }
        });
        aq.id(R.id.btn_skip).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip leaves through the back handling this fragment inherits from BaseFragment.
                onBackPressed();
            }
        });
        return view;
    }
}
