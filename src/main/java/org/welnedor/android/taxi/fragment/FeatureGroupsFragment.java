/*
 * Shows one service's details, built from a JSON object passed in the arguments: rating, name,
 * note and a first batch of comments, with actions for calling, commenting, sharing, booking,
 * members and going back. onCreate parses the JSON into a Service, which onViewCreated and every
 * action then read. onViewCreated binds clicks by method name, so those public methods must keep
 * their names. Comments load only when rankCount is positive and are inflated one row each.
 * Actions that need a user check getUser_2 and send the user to login otherwise.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.PhoneUtils;
import org.welnedor.util.ArrayApiCallbackV4;

public class FeatureGroupsFragment extends BaseFragment {

    protected static final String TAG = FeatureGroupsFragment.class.getSimpleName();
    /**
     * The parsed argument is kept whole because showMember passes it on unchanged.
     */
    protected JSONObject jsonItem;
    protected Service service;
    AQuery aq;
    TaxiApp mTaxiApp;
    private DateFormat df = DateFormat.getDateInstance();

    public static FeatureGroupsFragment newInstance(JSONObject item) {
        FeatureGroupsFragment f = new FeatureGroupsFragment();

        // Bundle arguments
        Bundle args = new Bundle();
        // A Bundle cannot hold a JSONObject, so the item is stored as its string form and parsed
        // back in onCreate.
        args.putString("item", item.toString());

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // initService runs only after the argument string parses as JSON.
            jsonItem = new JSONObject(getArguments().getString("item"));
            Log.d(TAG, "driver " + jsonItem.toString(2));
            initService();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        aq = new AQuery(getActivity());
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        setTitle(R.string.choose_role_taxiline);
        setShowActionBar(false);
        // The screen is tracked under a path that includes the service id.
        mTaxiApp.trackScreenName("/Service/" + service.id);
    }

    /**
     * This is a protected hook, so a subclass can build the service differently from the same
     * JSON.
     */
    protected void initService() {
        service = new Service(jsonItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.feature_groups_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This local AQuery over the fragment's view shadows the field aq; getCommentList uses the
        // field, which was created on the activity in onCreate.
        AQuery aq = new AQuery(view);

        // A rank of 0 is treated as no rating: the rating bar is hidden and the no-rank text is
        // shown.
        if (service.rank != 0) {
            aq.id(R.id.ratingBarAvgRank).getRatingBar().setRating(service.rank);
            aq.id(R.id.ratingholder).visible();
            aq.id(R.id.textViewNoRank).gone();
        } else {
            aq.id(R.id.ratingholder).gone();
            aq.id(R.id.textViewNoRank).visible();
        }

        aq.id(R.id.name).text(service.name);
        aq.id(R.id.note).text(getNote());
        // AQuery invokes call, comment, back, share, booking and showMember by name through
        // reflection.
        aq.id(R.id.call).clicked(this, "call");
        aq.id(R.id.comment).clicked(this, "comment");
        aq.id(R.id.btn_back).clicked(this, "back");
        aq.id(R.id.btn_share).clicked(this, "share");

        aq.id(R.id.booking).clicked(this, "booking");

        aq.id(R.id.member).clicked(this, "showMember");

        // The partner call button appears only when the service has a non-empty phone number.
        if(service.phone.isEmpty()) {
            aq.id(R.id.call_partner).gone();
        } else {
            aq.id(R.id.call_partner).visible();
            aq.id(R.id.call_partner).clicked(this, "call");
        }

        // Comments are fetched only when there are ratings; otherwise the empty text is shown and
        // the more link and spinner are hidden.
        if(service.rankCount > 0) {
            aq.id(R.id.text_rank_empty).gone();
            getCommentList();
        } else {
            aq.id(R.id.text_rank_empty).visible();
            aq.id(R.id.comment_more).gone();
            aq.id(R.id.progress_comment).gone();
        }
    }

    protected String getNote() {
        // A null or blank intro shows a fixed placeholder string instead.
        if (service.intro == null || service.intro.trim().length() == 0) {
            return "沒有說明";
        } else {
            return service.intro;
        }
    }

    private void getCommentList() {
        // No page parameter is sent, so this request gets the server's first batch.
        String url = API.format("https://api.example/api/v4/feature_group/{0}/comments", service.id);

        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
                aq.id(R.id.progress_comment).gone();
            }

            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                // If the fragment is no longer attached to an activity, the result is dropped
                // before any view work.
                if (FeatureGroupsFragment.this.getActivity() == null) {
                    return;
                }
                aq.id(R.id.progress_comment).gone();
                try {
                    LayoutInflater inflater = LayoutInflater.from(FeatureGroupsFragment.this.getActivity());
                    LinearLayout layout = (LinearLayout) aq.id(R.id.comment_layout).getView();

                    // Each comment becomes one inflated row that is appended to comment_layout.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject obj = json.getJSONObject(i);
                        View v = inflater.inflate(R.layout.comment_reply, null);
                        AQuery aq = new AQuery(v);

                        aq.id(R.id.name).text(obj.optJSONObject("user").optString("name"));
                        // The time is read as epoch milliseconds and formatted with the default
                        // locale's date format.
                        aq.id(R.id.date).text(df.format(new Date(obj.optLong("time"))));

                        // The comment text is set only when the field is present and not null.
                        if (!obj.isNull("comment")) {
                            aq.id(R.id.comment).text(obj.optString("comment"));
                        }

                        aq.id(R.id.rating).getRatingBar().setRating(obj.optInt("rank"));

                        // The reply block is shown only when reply_time is set, and its date is
                        // wrapped in parentheses.
                        if (obj.isNull("reply_time")) {
                            aq.id(R.id.reply_layout).gone();
                        } else {
                            aq.id(R.id.reply_layout).visible();
                            aq.id(R.id.reply_date).text("(" + df.format(new Date(obj.optLong("reply_time"))) + ")");
                            aq.id(R.id.reply_comment).text(obj.optString("reply_comment"));
                        }

                        layout.addView(v);
                    }

                    int jsonLength = json.length();
                    // A batch of 10 or more enables the link to the full list; for example, 10
                    // comments shows it and 9 hides it.
                    if (jsonLength < 10)
                        aq.id(R.id.comment_more).gone();
                    else
                        aq.id(R.id.comment_more).visible().clicked(FeatureGroupsFragment.this, "showMoreComment");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the paged comment list for this service, which requires the host to be a MainActivity.
     */
    public void showMoreComment() {
        Log.d(TAG, "comment");
        ((MainActivity) getActivity()).startFeatureGroupCommentListFragment(service.id);
    }

    public void call() {
        PhoneUtils.callPhone(getActivity(), service.phone);

        // The analytics event always carries the service id as custom dimension 1 and carries the
        // user id as dimension 2 only when someone is logged in.
        User user = mTaxiApp.getUser_2();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Phone Call")
                .setCustomDimension(1, service.id);

        if (user != null) {
            eventBuilder.setCustomDimension(2, user.getId());
        }
        mTaxiApp.getTracker().send(eventBuilder.build());
    }

    /**
     * Instant booking needs a logged-in user; without one, login is started with request code 4.
     */
    public void instantBooking() {
        Log.d(TAG, "booking");

        if (mTaxiApp.getUser_2() != null) {
            ((MainActivity) getActivity()).startSpeedyBookingForTaxilineFragment(service.id, service.name);
        } else {
            ((MainActivity) getActivity()).startLoginFragment(null, 4);
        }
    }

    public void comment() {
        Log.d(TAG, "comment");
        // A logged-in user goes through PassengerActivity and a guest through MainActivity, so the
        // host activity must be castable to both.
        if (mTaxiApp.getUser_2() != null) {
            ((PassengerActivity) getActivity()).startCommentFeatureGroupFragment(service.id);
        } else {
            ((MainActivity) getActivity()).startLoginFragment(service.id, 11);
        }
    }

    public void back() {
        Log.d(TAG, "back");
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    public void share() {
        Log.d(TAG, "share");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // Driver services share the /d/ link and every other service shares the /a/ link, both
        // ending in uniqueId.
        String shareUrl = "https://share.example/a/" + service.uniqueId;

        sharingIntent.putExtra(Intent.EXTRA_TEXT, service.isDriver() ? "https://share.example/d/" + service.uniqueId : shareUrl);
        startActivity(Intent.createChooser(sharingIntent, getActivity().getString(R.string.service_share)));
    }

    public void showMember() {
        ((PassengerActivity) getActivity()).startMembersFragment(jsonItem);
    }

    public void reservationBooking() {
        if (mTaxiApp.getUser_2() != null) {
            ((MainActivity) getActivity()).startReservationBookingForTaxilineFragment(service.id, service.name);
        } else {
            ((MainActivity) getActivity()).startLoginFragment(null, 8);
        }
    }

    /**
     * In the dialog, item 0 starts an instant booking, item 1 starts a reservation booking, and
     * any other index is ignored.
     */
    public void booking() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.fav_booking, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        instantBooking();
                        break;
                    case 1:
                        reservationBooking();
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
