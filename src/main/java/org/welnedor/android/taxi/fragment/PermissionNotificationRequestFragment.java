/*
 * Shows a screen that asks the user to grant the notification permission again, and hands the
 * retry to the host PermissionNotificationActivity. newInstance stores the request code in the
 * arguments. onCreate reads it back and records a screen view. onCreateView binds the retry text
 * to requestPermission.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PermissionNotificationActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

/**
 * permission notification request
 */
public class PermissionNotificationRequestFragment extends BaseFragment {

    /**
     * The code goes into the arguments Bundle, which the framework restores with the fragment, so
     * onCreate reads it from there and not from a field.
     */
    public static PermissionNotificationRequestFragment newInstance(int requestCode) {
        PermissionNotificationRequestFragment fragment = new PermissionNotificationRequestFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    public PermissionNotificationRequestFragment() {
    }

    private int requestCode;
    private TaxiApp mTaxiApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 50003 applies only when the argument is absent.
        requestCode = getArguments().getInt("requestCode", 50003);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/PermissionRequest");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.permission_notification_request_fragment, container, false);

        AQuery aq = new AQuery(rootView);

        // AQuery binds the click by method name, so requestPermission must stay public and keep
        // this exact name.
        aq.id(R.id.text_request_again).clicked(this, "requestPermission");
        return rootView;
    }

    public void requestPermission() {
        // popBackStack is asynchronous, so getActivity() on the next line still returns the host.
        // The cast requires that host to be a PermissionNotificationActivity.
        requireActivity().getSupportFragmentManager().popBackStack();
        ((PermissionNotificationActivity) getActivity()).requestPermission(requestCode);
    }
}
