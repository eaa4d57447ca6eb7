/*
 * Tells the driver the favorite comment feature is not yet available. It fills the required
 * threshold into the message and offers a button that opens the donate menu of the host activity.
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
import org.welnedor.android.taxi.model.Driver;

public class DriverFavCommentUnavailableFragment extends BaseFragment {

    private static final String TAG = "DriverFavCommentUnavailableFragment";
    private AQuery aq;
    private Driver mDriver;
    private TaxiApp mTaxiApp;
    private int threshold;

    /**
     * The threshold travels in the arguments so it survives recreation; onCreate reads it back,
     * getting 0 if it is absent.
     */
    public static DriverFavCommentUnavailableFragment newInstance(int threshold) {
        DriverFavCommentUnavailableFragment f = new DriverFavCommentUnavailableFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("threshold", threshold);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.fav_comment);
        threshold = getArguments().getInt("threshold");
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverRingtoneUnavailable");
        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fav_comment_unavailable_fragment, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AQuery calls donate by name through reflection, so it must stay public under that name.
        aq.id(R.id.btn_donate).clicked(this, "donate");
        // The threshold fills the format argument of the message string.
        aq.id(R.id.text_threshold).text(R.string.fav_comment_donate_msg, threshold);
    }

    /**
     * Works only in a DriverBaseActivity; any other host makes the cast fail.
     */
    public void donate(){
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }
}
