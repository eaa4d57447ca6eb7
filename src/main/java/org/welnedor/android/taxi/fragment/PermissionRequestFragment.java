/*
 * Shows a screen that asks the user to grant a permission again, and passes the retry to the host
 * PermissionActivity. newInstance stores the request code in the arguments, and onCreate reads it
 * back. onCreateView swaps in a location-specific message when the code is 50001, and binds the
 * retry text to requestPermission.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PermissionActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

/**
 * permission request
 */
public class PermissionRequestFragment extends BaseFragment {

    /**
     * The code is kept in the arguments Bundle so the framework restores it with the fragment.
     * onCreate reads it from there.
     */
    public static PermissionRequestFragment newInstance(int requestCode) {
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    public PermissionRequestFragment() {
    }

    private int requestCode;
    private TaxiApp mTaxiApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 50001 is the default when no code was passed, which also selects the location message in
        // onCreateView.
        requestCode = getArguments().getInt("requestCode", 50001);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/PermissionRequest");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.permission_request_fragment, container, false);

        AQuery aq = new AQuery(rootView);

        // Any other code keeps the message defined in the layout.
        if (requestCode == 50001) {
            aq.id(R.id.text_permission_msg).text(R.string.permission_request_location_msg);
        }

        // The click is bound by method name, so requestPermission must stay public and keep its
        // name.
        aq.id(R.id.text_request_again).clicked(this, "requestPermission");
        return rootView;
    }

    public void requestPermission() {
        // popBackStack is asynchronous, so the host is still attached when the next line runs. The
        // cast requires that host to be a PermissionActivity.
        requireActivity().getSupportFragmentManager().popBackStack();
        ((PermissionActivity) getActivity()).requestPermission(requestCode);
    }
}
