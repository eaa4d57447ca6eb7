/*
 * Shows a fare estimate for a trip that is passed in as a JSON object. newInstance turns the
 * object into a string argument, and onCreate parses it back and reads "estimateArea" and
 * "pickUpTime". Once the view exists, FareEstimateUtil receives the view helper, time, object and
 * area and fills the layout.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.FareEstimateUtil;

public class FareEstimateFragment extends BaseFragment {

    private static final String TAG = "FareEstimateFragment";

    private TaxiApp mTaxiApp;

    String area;
    long pickUpTime;
    JSONObject item;
    AQuery aq;

    public static FareEstimateFragment newInstance(JSONObject object) {
        FareEstimateFragment fragment = new FareEstimateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("item", object.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.fare_estimate_title);

        Bundle bundle = getArguments();
        // If parsing fails, item and area stay null and pickUpTime stays 0, and those values are
        // still passed to FareEstimateUtil.
        try {
            JSONObject object = new JSONObject(bundle.getString("item"));
            item = object;

            area = item.optString("estimateArea");
            // optLong yields 0 when the key is absent.
            pickUpTime = item.optLong("pickUpTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/PriceDistance");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fare_estimate_fragment, container, false);
        aq = new AQuery(view);
        // AQuery calls the method named showAreaMenu on this fragment by name through reflection.
        aq.id(R.id.area_mode).clicked(this, "showAreaMenu");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEstimateView();
    }

    private void setEstimateView() {
        new FareEstimateUtil(getActivity(), aq, pickUpTime, item, area).setEstimateView();
    }

}
