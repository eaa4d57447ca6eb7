/*
 * Shows the post-registration layout with the action bar hidden and an empty title. Its OK button
 * pops this fragment off the back stack and then asks the host DriverBaseActivity to open the
 * invite-driver-store screen.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;

public class DriverRegisterSubmittedFragment extends BaseFragment {

    private AQuery aq;

    public static final String TAG = DriverRegisterSubmittedFragment.class.getSimpleName();

    public static DriverRegisterSubmittedFragment newInstance() {
        DriverRegisterSubmittedFragment fragment = new DriverRegisterSubmittedFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate");

        setShowActionBar(false);
        setTitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_register_submitted, container, false);
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AQuery finds the handler by its method name, so next must stay public and keep this
        // name.
        aq.id(R.id.btn_ok).clicked(this, "next");
    }

    public void next() {
        Log.d(TAG, "next");
        // The host activity must be a DriverBaseActivity, or this cast throws.
        DriverBaseActivity activity = (DriverBaseActivity) requireActivity();
        activity.getSupportFragmentManager().popBackStack();
        activity.startInviteDriverStoreFragment();
    }
}
