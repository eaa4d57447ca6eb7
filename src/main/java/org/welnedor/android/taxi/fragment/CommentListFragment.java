/*
 * Shows a user's profile: a preference line at the top, then the comments left about that user,
 * fetched from the server. onCreate parses the user JSON passed to newInstance into the id and
 * preference fields. onViewCreated adds the preference header and starts getCommentData. On
 * success, getCommentData adds a second header, attaches a new CommentAdapter and hands it the
 * returned array. The progress container is shown before the request and hidden on both success
 * and HTTP error.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.CommentAdapter;
import org.welnedor.util.ArrayApiCallback;

public class CommentListFragment extends BaseListFragment {

    private static final String TAG = "CommentListFragment";

    private AQuery aq;

    private TaxiApp mTaxiApp;

    private CommentAdapter mCommentAdapter;

    private String id;
    private String preference;

    public static CommentListFragment newInstance(JSONObject user) {
        CommentListFragment f = new CommentListFragment();

        Bundle args = new Bundle();
        args.putString("user", user.toString());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        try {
            // optString returns an empty string for a missing key but the text "null" for a JSON
            // null value; onViewCreated checks for both.
            JSONObject user = new JSONObject(getArguments().getString("user"));
            this.id = user.optString("id");
            this.preference = user.optString("preference");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setTitle(R.string.user_info);

        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mTaxiApp.trackDriverScreenName("/CommentListFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);

        View rootView = inflater.inflate(R.layout.comment_passenger_list_fragment, container, false);
        aq = new AQuery(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.passenger_preference_header, getListView(), false);
        TextView passengerPreference = (TextView) headerView.findViewById(R.id.text_preference);
        // Both the literal "null" and an empty string count as unset; the placeholder text is then
        // shown in a translucent grey.
        if (!preference.equals("null") && !preference.isEmpty()) {
            passengerPreference.setText(preference);
        } else {
            passengerPreference.setText(getString(R.string.user_not_edit));
            passengerPreference.setTextColor(Color.parseColor("#663a3a3a"));
        }
        // The false flag makes the preference header non-selectable in the list.
        getListView().addHeaderView(headerView, getListView(), false);

        getCommentData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    private void getCommentData() {
        aq.id(R.id.progressContainer).visible();

        // The request path is built from the user id parsed in onCreate.
        final String api = "https://taxi.example/api/user/" + id + "/comment/";

        aq.ajax(api, JSONArray.class, new ArrayApiCallback(getActivity()) {
            @Override
            public void onHttpError(AjaxStatus ajaxStatus) {
                Log.d(TAG, "Status: " + ajaxStatus.getCode() + ", " + ajaxStatus.getMessage() + ", " + ajaxStatus.getError());
                // On an HTTP error only the progress container is hidden; no comment header or
                // adapter is added.
                aq.id(R.id.progressContainer).gone();
            }

            @Override
            public void onSuccess(String url, JSONArray dataArray, AjaxStatus status) {
                aq.id(R.id.progressContainer).gone();
                // The reply can arrive after the fragment has left its activity or lost its view.
                // Returning here keeps the code from touching a list that no longer exists.
                if (getActivity() == null || getView() == null) {
                    return;
                }

                ViewGroup headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.passenger_comment_header, getListView(), false);
                // The comment header carries a no-review placeholder, which is hidden only when at
                // least one comment came back; with an empty array it stays visible.
                if (dataArray.length() > 0) {
                    headerView.findViewById(R.id.holder_no_review).setVisibility(View.GONE);
                }
                // This header is added after the preference header, so it appears beneath it.
                getListView().addHeaderView(headerView, getListView(), false);

                // A new adapter is created for each successful load and receives the whole
                // returned array.
                mCommentAdapter = new CommentAdapter(getActivity());
                setListAdapter(mCommentAdapter);

                mCommentAdapter.setData(dataArray);
            }
        });

    }
}
