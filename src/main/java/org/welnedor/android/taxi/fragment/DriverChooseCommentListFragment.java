/*
 * Lists the driver's comments page by page and lets the driver pick one as a favourite, returning
 * it to the target fragment. getDriverCommentData resets to page 0 and replaces the whole list.
 * When more rows are wanted, the adapter's more callback raises page and appends the next page,
 * with fetchingMore keeping at most one append request running at a time. A page with exactly
 * GET_COMMENT_MAX_LENGTH rows is taken to mean more may follow. Tapping a row posts it as a
 * favourite, then hands a trimmed copy to ChooseFavCommentCallback.onChoose and pops this screen.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverChooseCommentAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.JSONUtil;
import org.welnedor.util.OnGetMoreCallback;

public class DriverChooseCommentListFragment extends BaseListFragment {
    private static final String TAG = "DriverChooseCommentListFragment";

    private AQuery aq;
    ChooseFavCommentCallback mCallback;
    /**
     * A response with exactly this many rows sets hasMore, so a full page is treated as a hint
     * that another exists; a final page of exactly 10 rows therefore costs one further request.
     */
    public static final int GET_COMMENT_MAX_LENGTH = 10;
    public DriverChooseCommentAdapter mDriverChooseCommentAdapter;
    private TaxiApp mTaxiApp;
    private int page;
    private boolean hasMore;
    private JSONArray dataArray;
    /**
     * Set when an append request starts and cleared in its onPostLoading, so the more callback
     * does not start a second page request while one is pending.
     */
    private AtomicBoolean fetchingMore = new AtomicBoolean(false);
    private View moreView;
    /**
     * Starts true to match the list container as inflated; setListShown compares against it to
     * skip toggles that change nothing.
     */
    boolean mListShown = true;

    public static DriverChooseCommentListFragment newInstance() {
    return new DriverChooseCommentListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        try {
            // Casting a null target yields null without an exception; a target of the wrong type
            // is rethrown with its toString in the message.
            mCallback = (ChooseFavCommentCallback) getTargetFragment();
        } catch (ClassCastException e) {
            // The target fragment has not implemented our callback
            // interface. Throw exception.
            throw new ClassCastException(getTargetFragment().toString() + " must implement OnReceivedCancelReason");
        }

        setTitle(R.string.fav_comment_choose);

        mTaxiApp = (TaxiApp) getActivity().getApplication();

        mDriverChooseCommentAdapter = new DriverChooseCommentAdapter(getActivity());

        page = 0;

        mTaxiApp.trackDriverScreenName("/DriverChooseCommentListFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);
        View v = inflater.inflate(R.layout.driver_comment_list, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq = new AQuery(view);

        // empty view
        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());

        //load more layout
        moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
        // The footer is added before the adapter is set, which older ListView versions require for
        // footers to appear.
        getListView().addFooterView(moreView);

        // adapter
        setListAdapter(mDriverChooseCommentAdapter);

        // The adapter calls this when it needs more rows; once hasMore is false the footer is
        // removed instead, so the loading row disappears after the last page.
        mDriverChooseCommentAdapter.setOnGetMoreCallback(() -> {

            if (hasMore) {
                if(!fetchingMore.get()) {
                    // page is raised before the request because getUrl reads it when building the
                    // address.
                    page++;
                    getMoreHistoryTask();
                }
            }
            else { // remove load more layout when there's no more data.
                getListView().removeFooterView(moreView);
            }
        });

        getDriverCommentData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        setListAdapter(null);
    }

    public void getDriverCommentData() {
        Log.d(TAG, "getDriverCommentData");
        page = 0;

        // The network-error layout is prepared first so that a failed load leaves the empty view
        // showing the error and a reload button; a successful load replaces it through
        // setEmptyView.
        setNetworkErrorView();
        setListShown(false);

        aq.ajax(getUrl(), JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));

                    // This replaces any earlier pages, since every full reload starts again from
                    // page 0.
                    dataArray = json;
                    mDriverChooseCommentAdapter.setData(dataArray);

                    Log.d(TAG, "getDriverCommentData json.length():" + json.length());

                    // For example, 10 rows gives hasMore true and 7 rows gives false.
                    hasMore = json.length() == GET_COMMENT_MAX_LENGTH;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setEmptyView();
                setListShown(true);
            }


            @Override
            public void onApiError(JSONArray json) {
                // Errors only reveal the list container, so the empty view, still holding the
                // network-error layout, becomes visible when there are no rows.
                setListShownNoAnimation(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                setListShownNoAnimation(true);

            }
        });

    }

    private void getMoreHistoryTask() {
        fetchingMore.set(true);

        aq.ajax(getUrl(), JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));

                    // New rows are appended in place to dataArray, and the whole array is handed
                    // back to the adapter.
                    JSONUtil.append(dataArray, json);
                    mDriverChooseCommentAdapter.setData(dataArray);

                    hasMore = json.length() == GET_COMMENT_MAX_LENGTH;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setEmptyView();
                setListShown(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                super.onHttpError(status);
                // This undoes the increment made by the more callback, so the next attempt asks
                // for the same page again.
                page--;
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();

                // Releases the guard set at the start of this method, letting the more callback
                // request the next page.
                fetchingMore.set(false);
            }

        });
    }

    private String getUrl() {
        // {0} takes the driver id and {1} the current page as a string, so each request reflects
        // the value of page at the moment it is sent.
        String urlString = API.format("https://api.example/api/v4/driver/{0}/comment?page={1}"
                , mTaxiApp.getDriverId()
                , Integer.toString(page));

        Log.d(TAG, "getUrl:" + urlString);

        return urlString;
    }

    protected void setEmptyView() {
        // Switches the shared empty layout from the network-error state to the no-data state,
        // undoing what setNetworkErrorView set on the same views.
        aq.id(R.id.emptyTipImage).image(R.drawable.img_waiting).gone();

        aq.id(R.id.emptyTipTextTitle).text("");
        aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.BOLD);
        aq.id(R.id.emptyTipTextBody).text(R.string.no_rank).visible();

        aq.id(R.id.reloadButton).gone();
    }

    private void setNetworkErrorView() {
        aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_wifi);

        aq.id(R.id.emptyTipTextTitle).text(R.string.task_list_network_error);

        aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.NORMAL);
        aq.id(R.id.emptyTipTextBody).gone();

        aq.id(R.id.reloadButton).visible();
        // The reload button calls getDriverCommentData by name, which starts over from page 0.
        aq.id(R.id.reloadButton).clicked(this, "getDriverCommentData");
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShown(boolean shown, boolean animate) {
        Log.d(TAG, "setListShown:" + mListShown + ", req:" + shown);

        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        // When hidden, the list is made invisible rather than gone, so it keeps its layout space
        // while the progress container shows.
        if (shown) {
            if (!mListShown && animate) {
                aq.id(R.id.progressContainer).animate(android.R.anim.fade_out);
                aq.id(R.id.listContainer).animate(android.R.anim.fade_in);
            }
            aq.id(R.id.progressContainer).gone();
            aq.id(R.id.listContainer).visible();
        } else {
            aq.id(R.id.progressContainer).visible();
            aq.id(R.id.listContainer).invisible();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Log.d(TAG, "onListItemClick:" + position);

        addFavComment(mDriverChooseCommentAdapter.getItem(position));
    }

    public interface ChooseFavCommentCallback {
        void onChoose(JSONObject data);
    }

    /**
     * Posts an empty JSON body to the favourite endpoint for the item's id; the transmitting
     * dialog opened here is dismissed in onPostLoading.
     */
    public void addFavComment(final JSONObject item) {
        showTransmittingDialog();

        String url = API.format("https://api.example/api/v4/driver/{0}/comment/{1}/favorite"
                , mTaxiApp.getDriverId()
                , item.optString("id"));

        JSONObject params = new JSONObject();
        aq.ajax(url, HttpUtil.toParams(params), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));

                    // Builds a reduced copy for the caller and flattens user to just its name
                    // string, so item must carry a user object.
                    JSONObject i = new JSONObject()
                                        .put("id", item.optString("id"))
                                        .put("rank", item.optDouble("rank"))
                                        .put("comment", item.optString("comment"))
                                        .put("time", item.optLong("time"))
                                        .put("user", item.optJSONObject("user").optString("name"));
                    // The target receives the chosen comment before this screen is popped off the
                    // back stack.
                    mCallback.onChoose(i);

                    requireActivity().getSupportFragmentManager().popBackStack();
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
    }
}
