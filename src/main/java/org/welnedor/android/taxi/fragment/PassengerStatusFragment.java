/*
 * Shows the passenger's statistics, namely average rating, number of ratings, completed tasks,
 * favourite drivers and saved addresses, and links each row to its detail screen. The first
 * onViewCreated fetches the figures and caches the JSON in item. Later view recreations, for
 * example after coming back from a detail screen, render from that cache without fetching again.
 * The rows hand off to the activity, which is cast to MainActivity or PassengerActivity depending
 * on the row.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiUserCallbackV4;

/**
 * 乘客端統計資訊
 */
public class PassengerStatusFragment extends BaseFragment {
    public static final String TAG = "PassengerStatusFragment";

    /**
     * Null until the first successful fetch. After that, onViewCreated renders from it instead of
     * requesting again.
     */
    JSONObject item;
    protected TaxiApp mTaxiApp;
    private AQuery aq;
    private User mUser;

    public PassengerStatusFragment() {
    }

    public static PassengerStatusFragment newInstance() {
        PassengerStatusFragment fragment = new PassengerStatusFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mUser = mTaxiApp.getUser_2();
        setShowActionBar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.passenger_status_fragment, container, false);

        aq = new AQuery(v);
        // AQuery invokes these handlers by name through reflection, so back and the open* methods
        // must stay public with no parameters.
        aq.id(R.id.btn_back).clicked(this, "back");

        aq.id(R.id.holder_review).clicked(this, "openRatingList");
        aq.id(R.id.holder_task_info).clicked(this, "openTaskHistory");
        aq.id(R.id.holder_fav_driver).clicked(this, "openFavDriverList");
        aq.id(R.id.holder_fav_address).clicked(this, "openFavAddressList");

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new view hierarchy is created each time the fragment returns from the back stack,
        // while item survives, so only the first visit hits the network.
        if (item == null) {
            getStatistics();
        } else  {
            setView();
        }
    }


    public void back() {
        requireActivity().onBackPressed ();
    }

    public void openRatingList() {
        ((MainActivity) getActivity()).startPassengerCommentFragment(true);
    }

    public void openTaskHistory() {
        ((MainActivity) getActivity()).startBookingRecord(true);
    }

    public void openFavDriverList() {
        ((MainActivity) getActivity()).startFavFragment(true);
    }

    public void openFavAddressList() {
        ((PassengerActivity) getActivity()).startFavLocationListFragmentEdit();
    }

    /**
     * One formatter is shared by all instances and gives one decimal place; for example, 4.67
     * becomes "4.7" and 5 becomes "5.0".
     */
    static DecimalFormat rankFormatter = new DecimalFormat("0.0");


    private void setView() {
        // optInt gives 0 when rank_count is missing, which selects the "no ranks" branch, so the
        // average, which would then be NaN, is never shown.
        double avgRank = item.optDouble("avg_rank");
        int rankCount = item.optInt("rank_count");

        if (rankCount != 0) {
            aq.id(R.id.textViewAvgRank).visible();
            aq.id(R.id.textViewAvgRank).text(rankFormatter.format(avgRank));
            aq.id(R.id.textViewNumberOfRanks).visible();
            // For example, 12 ratings show as "(12)".
            aq.id(R.id.textViewNumberOfRanks).text("(" + String.valueOf(rankCount) + ")");
            aq.id(R.id.textViewNoRanks).gone();
        } else {
            aq.id(R.id.textViewAvgRank).gone();
            aq.id(R.id.textViewNumberOfRanks).gone();
            aq.id(R.id.textViewNoRanks).visible();
        }


        // A missing count shows as "0" because optInt defaults to zero.
        aq.id(R.id.text_task_info).text(Integer.toString(item.optInt("task_complete_count")));
        aq.id(R.id.text_fav_driver_count).text(Integer.toString(item.optInt("favorite_count")));
        aq.id(R.id.text_fav_address_count).text(Integer.toString(item.optInt("addresses")));
    }

    private void getStatistics() {
        // The content is hidden while loading and made visible only in onSuccess, so it never
        // shows unfilled values.
        aq.id(R.id.holder).gone();
        aq.id(R.id.progress).visible();

        // The id is read from the application's current user, not from mUser captured in onCreate.
        String url = API.userStatistics(mTaxiApp.getUser_2().getId());

        aq.ajax(url, JSONObject.class, new ApiUserCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                aq.id(R.id.progress_comment).gone();

                item = json;
                setView();
                aq.id(R.id.holder).visible();
            }

            @Override
            public void onPostLoading() {
                // The spinner is hidden here after loading ends, separately from the content that
                // onSuccess reveals.
                aq.id(R.id.progress).gone();
            }
        });
    }

}
