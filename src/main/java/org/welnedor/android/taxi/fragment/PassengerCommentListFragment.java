/*
 * Shows the signed-in passenger's ride preference as the first list header, then loads and lists
 * the comments drivers left. onViewCreated adds the preference header and starts the request only
 * when a user is known. On success, a second header is added, with its no-review placeholder
 * hidden when there are comments, and a new CommentAdapter is installed with the data. The adapter
 * is detached again in onDestroyView.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.CommentAdapter;
import org.welnedor.android.taxi.model.User;
import org.welnedor.util.ArrayApiCallback;

/**
 * The signed-in passenger's received ratings: the passenger's own ride preference as a header,
 * then the drivers' comments about the passenger (GET /api/user/{uid}/comment/), as a driver sees
 * them in CommentListFragment.
 */
public class PassengerCommentListFragment extends BaseListFragment {

    private AQuery aq;
    private TaxiApp mTaxiApp;

    public static PassengerCommentListFragment newInstance() {
        PassengerCommentListFragment f = new PassengerCommentListFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_rating);
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mTaxiApp.trackScreenName("/PassengerCommentList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comment_passenger_list_fragment, container, false);
        aq = new AQuery(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        User user = mTaxiApp.getUser_2();
        // The list view is passed as parent only for layout parameters; the header is attached
        // separately with addHeaderView.
        ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.passenger_preference_header, getListView(), false);
        TextView preference = headerView.findViewById(R.id.text_preference);
        if (user != null && !TextUtils.isEmpty(user.getPreference())) {
            preference.setText(user.getPreference());
        } else {
            preference.setText(R.string.user_not_edit);
            preference.setTextColor(Color.parseColor("#663a3a3a"));
        }
        // Passing false makes the header unselectable. Headers are added before any adapter is
        // set, which older Android versions require.
        getListView().addHeaderView(headerView, null, false);
        // Without a user, no request is made, and the list holds only the preference header.
        if (user != null) getCommentData(user.getId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

    private void getCommentData(String uid) {
        // The progress container is hidden again on an HTTP error or on success.
        aq.id(R.id.progressContainer).visible();
        aq.ajax("https://taxi.example/api/user/" + uid + "/comment/", JSONArray.class, new ArrayApiCallback(getActivity()) {
            @Override
            public void onHttpError(AjaxStatus status) {
                super.onHttpError(status);
                aq.id(R.id.progressContainer).gone();
            }

            @Override
            public void onSuccess(String url, JSONArray comments, AjaxStatus status) {
                // A response arriving after the view is gone is dropped, since the list view no
                // longer exists.
                if (getView() == null) return;
                aq.id(R.id.progressContainer).gone();
                View header = getLayoutInflater().inflate(R.layout.passenger_comment_header, getListView(), false);
                // The no-review placeholder stays visible only for an empty result.
                if (comments.length() > 0) header.findViewById(R.id.holder_no_review).setVisibility(View.GONE);
                // Added after the preference header, so the order is preference, comment header,
                // comments.
                getListView().addHeaderView(header, null, false);
                CommentAdapter adapter = new CommentAdapter(getActivity());
                setListAdapter(adapter);
                adapter.setData(comments);
            }
        });
    }
}
