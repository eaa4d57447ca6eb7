/*
 * Books a ride with the user's favorite drivers, reusing the speedy-booking screen but sending to
 * a favorites endpoint. submit posts the inherited task info and, on success, shows a dialog built
 * from the returned driver count. Pressing OK then either opens user pick or simply finishes
 * booking, depending on the returned task type. The driver count comes from a favorites-only
 * nearby-count endpoint built from the inherited start coordinates and optional tag.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class FavoriteInstantBookingFragment extends SpeedyBookingFragment {

    private static final String TAG = "FavoriteInstantBookingFragment";


    public static FavoriteInstantBookingFragment newInstance() {
        FavoriteInstantBookingFragment fragment = new FavoriteInstantBookingFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.favorite_booking);
        mTaxiApp.trackScreenName("/FavoriteSpeedyBooking");
    }

    /**
     * If getTaskInfo or the log formatting throws, nothing is sent and no transmitting dialog is
     * opened.
     */
    @Override
    public void submit() {

        try {
            JSONObject data = getTaskInfo();
            Log.d(TAG, "speedy booking: " + data.toString(2));

            showTransmittingDialog();
            // The transmitting dialog is closed in onSuccess, onApiError and onHttpError rather
            // than in onPostLoading, which here only defers to super.
            aq.ajax(getApiUrl(), HttpUtil.toParams(data), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, final JSONObject json, AjaxStatus status) {
                    dismissTransmittingDialog();
                    try {
                        Log.d(TAG, json.toString(2));
                        // The dialog cannot be cancelled, so the user must press OK to leave this
                        // screen.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.favorite_speedy_booking_submited_dialog_title)
                                .setMessage(getSentDialogMessage(json.optInt("drivers")))
                                .setCancelable(false)
                                .setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        final JSONObject task = json.optJSONObject("task");
                                        // A task type of "USER_PICK" leads to user pick with the
                                        // returned task. Any other type, including a missing one,
                                        // just finishes booking.
                                        if (task.optString("type").equals("USER_PICK")) {
                                            ((MainActivity) getActivity()).finishBookingAndOpenUserPick(task);
                                        } else {
                                            ((MainActivity) getActivity()).finishBooking();
                                        }
                                    }
                                }).show();
                        // Sent right after the dialog is shown, labeled with the inherited booking
                        // type.
                        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("FavoriteSpeedyBooking")
                                .setLabel(FavoriteInstantBookingFragment.this.getType())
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

    @Override
    void updateDriverCount() {
        // No request is made until a start address is set, because the URL needs its coordinates.
        if (mStartAddress == null) return;
        aq.ajax(getDriverCountUrl(), null, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    // The raw response is stored for updateDriverCountUI to read.
                    mDriverCount = json;
                    updateDriverCountUI();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    String getDriverCountUrl() {
        String url;
        // A null tag leaves the tag parameter out entirely. Any other value is appended as
        // tag={3}. Double.toString renders the coordinates, so a latitude of 25.0 is sent as
        // "25.0".
        if (tag == null) {
            url = API.format("https://taxi.example/api/v4/user/{0}/favorites/nearby_count?lat={1}&lng={2}",
                    mTaxiApp.getUserId_2(),
                    Double.toString(mStartLatitude),
                    Double.toString(mStartLongitude));
        } else {
            url = API.format("https://taxi.example/api/v4/user/{0}/favorites/nearby_count?lat={1}&lng={2}&tag={3}",
                    mTaxiApp.getUserId_2(),
                    Double.toString(mStartLatitude),
                    Double.toString(mStartLongitude),
                    tag);
        }
        return url;
    }
}
