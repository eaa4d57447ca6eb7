/*
 * Shows the profile of a service passed in as JSON: its name, rating, intro, partner state, and
 * comments loaded from the network. newInstance stores the JSON as a string argument, and onCreate
 * parses it into jsonItem and a Service. onViewCreated uses the Service to fill the layout and
 * wire the buttons, and onActivityCreated uses its id to request comments. The button handlers
 * place calls, start booking or commenting, share a link, list members or go back, and open login
 * first when no user is signed in.
 */
package org.welnedor.android.taxi.fragment;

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
import org.welnedor.android.taxi.util.PhoneUtils;
import org.welnedor.util.ArrayApiCallback;

public class AgencyFragment extends BaseFragment {
    protected static final String TAG = AgencyFragment.class.getSimpleName();

    AQuery aq;
    TaxiApp mTaxiApp;
    protected JSONObject jsonItem;
    private DateFormat df = DateFormat.getDateInstance();
    protected Service service;

    public static AgencyFragment newInstance(JSONObject item) {
        AgencyFragment fragment = new AgencyFragment();

        Bundle args = new Bundle();
        // The item is stored as a string in the fragment arguments, and onCreate parses it back
        // into an object.
        args.putString("item", item.toString());

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            jsonItem = new JSONObject(getArguments().getString("item"));
            Log.d(TAG, "driver " + jsonItem.toString(2));

            initService();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This AQuery is bound to the activity, so the comment callback finds progress_comment and
        // comment_layout by id in the activity's view tree.
        aq = new AQuery(getActivity());
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        setTitle(R.string.choose_role_setting);
        setShowActionBar(false);
        // The screen name is a fixed prefix plus the service id; for example, id 12 is tracked as
        // /Service/12.
        mTaxiApp.trackScreenName("/Service/" + service.id);
    }

    /**
     * Builds service from jsonItem; onCreate calls it only after parsing, and every later method
     * reads service.
     */
    protected void initService() {
        service = new Service(jsonItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agency, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AQuery aq = new AQuery(view);

        // A rank of 0 is treated as not rated: the stars are hidden and the no-rank text is shown
        // instead.
        if (service.rank != 0) {
            aq.id(R.id.ratingBarAvgRank).getRatingBar().setRating(service.rank);
            aq.id(R.id.ratingholder).visible();
            aq.id(R.id.textViewNoRank).gone();
        } else {
            aq.id(R.id.ratingholder).gone();
            aq.id(R.id.textViewNoRank).visible();
        }

        aq.id(R.id.name).text(service.name);
        aq.id(R.id.distance_layout).gone();
        aq.id(R.id.note).text(getNote());
        // AQuery calls these handlers by method name through reflection, so renaming call,
        // comment, back, share, booking or showMember, or changing their signatures, breaks the
        // click without a compile error. Both call buttons share one handler.
        aq.id(R.id.call).clicked(this, "call");
        aq.id(R.id.comment).clicked(this, "comment");
        aq.id(R.id.btn_back).clicked(this, "back");
        aq.id(R.id.btn_share).clicked(this, "share");
        aq.id(R.id.call_partner).clicked(this, "call");
        aq.id(R.id.booking).clicked(this, "booking");
        aq.id(R.id.member).clicked(this, "showMember");

        // Partners get the badge and the partner call row, and other services get the plain call
        // row, so exactly one call row is visible.
        if (service.isPartner()) {
            aq.id(R.id.layout_partner_badge).visible();
            aq.id(R.id.layout_call).gone();
            aq.id(R.id.layout_call_partner).visible();
        } else {
            aq.id(R.id.layout_partner_badge).gone();
            aq.id(R.id.layout_call).visible();
            aq.id(R.id.layout_call_partner).gone();
        }

    }

    /**
     * Returns intro unless it is null or only whitespace, in which case a fixed placeholder text
     * is returned.
     */
    protected String getNote() {
        return service.intro != null && service.intro.trim().length() != 0 ? service.intro : "沒有說明";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request is made after the view exists because the callback writes into the layout;
        // both success and HTTP error hide the comment progress indicator.
        this.aq.ajax("https://api.example/comment/driver/" + service.id, JSONArray.class, new ArrayApiCallback(getActivity()) {
            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
                aq.id(R.id.progress_comment).gone();

            }

            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                aq.id(R.id.progress_comment).gone();
                try {
                    JSONObject cmtObj;


                    LayoutInflater li = LayoutInflater.from(getActivity());

                    LinearLayout commentLayout = (LinearLayout) aq.id(R.id.comment_layout).getView();

                    View view;
                    AQuery caq;
                    // Each comment is inflated from its own layout and appended in the order the
                    // server returned them. The time is read as milliseconds and shown in the
                    // default locale's date format, and a null comment leaves the row's comment
                    // text as inflated.
                    for (int i = 0; i < json.length(); i++) {
                        cmtObj = json.getJSONObject(i);
                        view = li.inflate(R.layout.comment, null);

                        caq = new AQuery(view);
                        caq.id(R.id.name).text(cmtObj.optJSONObject("user").optString("name"));
                        caq.id(R.id.date).text(df.format(new Date(cmtObj.optLong("time"))));
                        if (!cmtObj.isNull("comment")) {
                            caq.id(R.id.comment).text(cmtObj.optString("comment"));
                        }
                        caq.id(R.id.rating).getRatingBar().setRating(cmtObj.optInt("rank"));

                        commentLayout.addView(view);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void call() {
        PhoneUtils.callPhone(getActivity(), service.phone);
        User user = mTaxiApp.getUser_2();
        // Custom dimension 1 always carries the service id; dimension 2 carries the user id and is
        // added only when someone is signed in.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Phone Call")
                .setCustomDimension(1, service.id);

        if (user != null) {
            eventBuilder.setCustomDimension(2, user.getId());
        }

        mTaxiApp.getTracker().send(eventBuilder.build());
    }

    public void booking() {
        Log.d(TAG, "booking");

        // Booking needs a signed-in user; otherwise the login screen opens with a null id.
        if (mTaxiApp.getUser_2() != null) {
            ((MainActivity) getActivity()).startSpeedyBookingForTaxilineFragment(service.id, service.name);
        } else {
            ((MainActivity) getActivity()).startLoginFragment(null, 4);
        }
    }

    public void comment() {
        Log.d(TAG, "comment");

        // Commenting also needs a user; otherwise login opens with the service id, where booking
        // passes null.
        if (mTaxiApp.getUser_2() != null) {
            ((PassengerActivity) getActivity()).startCommentFragment(service.id, null);
        } else {
            ((MainActivity) getActivity()).startLoginFragment(service.id, 2);
        }
    }

    public void back() {
        Log.d(TAG, "back");
        // Pops the top back stack entry, returning to the screen below this fragment.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void share() {
        Log.d(TAG, "share");
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.setType("text/plain");

        // Drivers and agencies have different share link paths
        String text_share = "http://share.example/a/" + service.uniqueId;
        if (service.isDriver()) {
            text_share = "http://share.example/d/" + service.uniqueId;
        }

        intent.putExtra(Intent.EXTRA_TEXT, text_share);

        startActivity(Intent.createChooser(intent, getActivity().getString(R.string.service_share)));
    }

    /**
     * Hands the full parsed JSON item, not the Service, to the members screen.
     */
    public void showMember() {
        ((PassengerActivity)getActivity()).startMembersFragment(jsonItem);
    }

}
