/*
 * Books a reserved ride with the user's favorite drivers through the favorites task endpoint,
 * extending the reservation screen. submit adds the inherited estimate to the task info, posts it,
 * and on success passes the returned task straight to user pick before sending an analytics event.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class FavoriteReservationBookingFragment extends ReservationFragment {
    private static final String TAG = "FavoriteReservationBookingFragment";

    /**
     * Puts "reservation" under arg_id as the fragment's only argument.
     */
    public static FavoriteReservationBookingFragment newInstance() {
        FavoriteReservationBookingFragment fragment = new FavoriteReservationBookingFragment();
        Bundle args = new Bundle();
        args.putString("arg_id", "reservation");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.favorite_booking);
        mTaxiApp.trackScreenName("/FavoriteReservationBooking");
    }

    @Override
    public void submit() {

        try {
            // If building the task info or adding the estimate throws, the request is never sent.
            JSONObject data = getTaskInfo();
            // putOpt skips the key when getEstimateData returns null.
            data.putOpt("estimate", getEstimateData());

            Log.d(TAG, "≈: " + data.toString(2));


            showTransmittingDialog();
            // The transmitting dialog is closed in onSuccess and both error callbacks, not in
            // onPostLoading.
            aq.ajax(getApiUrl(), HttpUtil.toParams(data), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    dismissTransmittingDialog();
                    try {
                        Log.d(TAG, json.toString(2));
                        // Unlike the instant variant, this does not check the task type: every
                        // successful reservation goes to user pick.
                        final JSONObject task = json.optJSONObject("task");
                        ((MainActivity) getActivity()).finishBookingAndOpenUserPick(task);
                        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("FavoriteReservationBooking")
                                .setLabel("reservation")
                                .build());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onApiError(JSONObject json) {
                    super.onApiError(json);
                    dismissTransmittingDialog();
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    super.onHttpError(status);
                    dismissTransmittingDialog();
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getApiUrl() {
        return "https://taxi.example/api/v4/task/favorite";
    }
}
