/*
 * Collects a satisfaction score from 1 to 10 with an optional reason and feedback text, and posts
 * them to the server. When the view is first built with no record id, it posts the OS and version
 * code to create a score record and keeps the returned id. complete then posts the score to that
 * record, or creates a full record if the id is still null. Two radio groups, holding 1–5 and
 * 6–10, act as one choice because each clears the other. After a successful send, a score above 6
 * opens the invite share screen with the id; otherwise a toast is shown and the screen goes back.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class NetPromoterScoreFragment extends BaseFragment {

    private static final String TAG = NetPromoterScoreFragment.class.getSimpleName();

    private RadioGroup rgroup_1;
    private RadioGroup rgroup_2;

    /**
     * Zero means nothing has been chosen yet, and complete refuses to send in that state.
     */
    private int score = 0;

    private TaxiApp mTaxiApp;

    private AQuery aq;

    /**
     * Server id of the score record; it is set by createNPSRecord's response and used in
     * complete's update URL.
     */
    private String id;

    public static NetPromoterScoreFragment newInstance() {
        NetPromoterScoreFragment fragment = new NetPromoterScoreFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle(R.string.user_feedback);

        mTaxiApp = ((TaxiApp)getActivity().getApplicationContext());
        mTaxiApp.trackCommonScreenName("/NetPromoterScore/NetPromoterScoreFragment");
        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("NPS")
                .setLabel("Open")
                .build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.net_promoter_score_fragment, container, false);
        aq = new AQuery(v);

        // The id is checked so that a view rebuilt on the same fragment instance does not create a
        // second record.
        if (id == null) {
            createNPSRecord();
        }

        rgroup_1 = (RadioGroup) aq.id(R.id.radio_group_score_1).getView();
        rgroup_2 = (RadioGroup) aq.id(R.id.radio_group_score_2).getView();
        rgroup_1.setOnCheckedChangeListener(listener1);
        rgroup_2.setOnCheckedChangeListener(listener2);

        // Move focus to the root view
        aq.id(R.id.root).getView().requestFocus();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq.id(R.id.btn_complete).clicked(this, "complete");
    }

    private void createNPSRecord() {
        try {
            JSONObject params = new JSONObject()
                    .put("os", "android")
                    .put("version", mTaxiApp.getVersionCode());
            // The user id fills the {0} slot of the score endpoint.
            String url = API.format("https://taxi.example/api/v4/user/{0}/score", mTaxiApp.getUserId_2());
            aq.ajax(url, HttpUtil.toParams(params), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        // optString yields an empty string, not null, when the response has no id,
                        // so complete would then use the update URL.
                        id = json.optString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    // The transmitting dialog is dismissed after the call ends whether it
                    // succeeded or failed.
                    dismissTransmittingDialog();
                }
            }.method(AQuery.METHOD_POST));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void complete() {
        // Blocks sending until one radio in either group has been checked.
        if (score == 0) {
            Toast.makeText(getActivity(), R.string.select_score_hint, Toast.LENGTH_SHORT).show();
        } else {
            showTransmittingDialog();
            try {
                JSONObject params = new JSONObject()
                        .put("score", score)
                        .put("reason", aq.id(R.id.edit_reason).getText().toString().trim())
                        .put("feedback", aq.id(R.id.edit_feedback).getText().toString().trim());
                // The record id fills {1}; the branch below replaces this URL when no id exists
                // yet.
                String url = API.format("https://taxi.example/api/v4/user/{0}/score/{1}", mTaxiApp.getUserId_2(), id);
                // No record id yet: create the score record instead of updating it
                if (id == null) {
                    url = API.format("https://taxi.example/api/v4/user/{0}/score", mTaxiApp.getUserId_2());
                    // The create path also needs the os and version fields that createNPSRecord
                    // would otherwise have sent.
                    params.put("os", "android").put("version", mTaxiApp.getVersionCode());
                }
                aq.ajax(url, HttpUtil.toParams(params), JSONObject.class, new ApiCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                        try {
                            Log.d(TAG, json.toString(2));
                            // Show invite
                            if (score > 6) {
                                ((PassengerActivity) NetPromoterScoreFragment.this.getActivity()).startInviteRatingShareFragment(id);
                            }
                            else {
                                // Scores 1 to 6 end here with a toast and a back press instead of
                                // the invite screen.
                                Toast.makeText(NetPromoterScoreFragment.this.getActivity(), R.string.net_promoter_score_send_success_msg, Toast.LENGTH_SHORT).show();
                                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                            }
                            // Completion is tracked only on success, after the navigation above.
                            mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("User")
                                    .setAction("NPS")
                                    .setLabel("Complete")
                                    .build());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostLoading() {
                        super.onPostLoading();
                        dismissTransmittingDialog();
                    }
                }.method(AQuery.METHOD_POST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // clearCheck on a group reports -1, so this guard ignores clears made by the other
            // listener.
            if (checkedId != -1) {
                // listener2 is detached during the clear and then reattached, so clearing group 2
                // cannot run its handler; only this group's choice sets the score.
                rgroup_2.setOnCheckedChangeListener(null);
                rgroup_2.clearCheck();
                rgroup_2.setOnCheckedChangeListener(listener2);

                // An id not listed keeps the previous score.
                switch (checkedId) {
                    case R.id.radio_1:
                        score = 1;
                        break;
                    case R.id.radio_2:
                        score = 2;
                        break;
                    case R.id.radio_3:
                        score = 3;
                        break;
                    case R.id.radio_4:
                        score = 4;
                        break;
                    case R.id.radio_5:
                        score = 5;
                        break;
                }
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                // The same pattern as listener1: clear group 1 with its listener detached so the
                // two groups hold a single choice.
                rgroup_1.setOnCheckedChangeListener(null);
                rgroup_1.clearCheck();
                rgroup_1.setOnCheckedChangeListener(listener1);

                // This group covers scores 6 to 10, and only 7 and above lead to the invite screen
                // in complete.
                switch (checkedId) {
                    case R.id.radio_6:
                        score = 6;
                        break;
                    case R.id.radio_7:
                        score = 7;
                        break;
                    case R.id.radio_8:
                        score = 8;
                        break;
                    case R.id.radio_9:
                        score = 9;
                        break;
                    case R.id.radio_10:
                        score = 10;
                        break;
                }
            }
        }
    };
}
