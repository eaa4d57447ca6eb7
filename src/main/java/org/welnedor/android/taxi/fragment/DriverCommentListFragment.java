/*
 * Shows a paged list of comments for one driver, loaded as JSON arrays from the backend and handed
 * to DriverCommentAdapter. newInstance stores the driver id in the arguments, onCreate reads it,
 * and onViewCreated wires the list, a footer view and the adapter before loading page 0 through
 * getDriverCommentData. When the adapter asks for more rows, getMoreHistoryTask requests the next
 * page and appends it to dataArray, which both loads share. The fetchingMore flag and the hasMore
 * result of the last response decide whether another page is requested or the footer is removed.
 * setListShown switches between a progress container and the list container.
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
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverCommentAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.JSONUtil;
import org.welnedor.util.OnGetMoreCallback;

public class DriverCommentListFragment extends BaseListFragment {
    private static final String TAG = DriverCommentListFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;

    private AQuery aq;

    public DriverCommentAdapter mDriverCommentAdapter;

    /**
     * Holds every comment loaded so far: the first page replaces it and later pages are appended
     * to it, so getMoreHistoryTask depends on getDriverCommentData having succeeded first.
     */
    private JSONArray dataArray;

    private String driverId;

    /**
     * Zero-based page index that getUrl puts in the request; it is raised before a load-more
     * request and lowered again if that request fails with an HTTP error.
     */
    private int page;

    /**
     * True when the last response was a full page; 10 items means another page may exist, while 7
     * items means the list has ended.
     */
    private boolean hasMore;

    /**
     * Set while a load-more request is pending so repeated adapter callbacks don't fire duplicate
     * requests for the same page; cleared in that request's onPostLoading.
     */
    private AtomicBoolean fetchingMore = new AtomicBoolean(false);

    private View moreView;

    public static DriverCommentListFragment newInstance(String driverId) {
        DriverCommentListFragment fragment = new DriverCommentListFragment();
        Bundle args = new Bundle();
        args.putString("driverId", driverId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments() is used without a null check, so the fragment has to be created through
        // newInstance.
        driverId = args.getString("driverId");

        setTitle(R.string.driver_rating);
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mDriverCommentAdapter = new DriverCommentAdapter(getActivity());
        page = 0;

        mTaxiApp.trackDriverScreenName("/DriverCommentListFragment");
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
        ListView lv = aq.id(android.R.id.list).getListView();
        View emptyView = aq.id(android.R.id.empty).getView();
        lv.setEmptyView(emptyView);
        // The footer acts as the loading row at the bottom of the list until a short page shows
        // there is nothing more to fetch.
        moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
        getListView().addFooterView(moreView);
        setListAdapter(mDriverCommentAdapter);

        // The adapter calls this when it wants more rows; a page is requested only if the last
        // response was full and no request is pending, otherwise the footer is removed.
        mDriverCommentAdapter.setOnGetMoreCallback(new OnGetMoreCallback() {
            @Override
            public void onGetMore() {
                if (hasMore) {
                    if (!fetchingMore.get()) {
                        // page is raised before the request because getUrl reads it; onHttpError
                        // in getMoreHistoryTask rolls it back.
                        page++;
                        getMoreHistoryTask();
                    }
                } else {
                    getListView().removeFooterView(moreView);
                }
            }
        });

        getDriverCommentData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

    /**
     * Reloads from page 0 and replaces all data. It must stay public under this name because the
     * reload button in setNetworkErrorView is bound to it by method name.
     */
    public void getDriverCommentData() {
        Log.d(TAG, "getDriverCommentData");
        page = 0;
        // The network-error view is prepared before the request so a failure leaves the error text
        // and reload button in the empty view; only a success swaps in setEmptyView.
        setNetworkErrorView();
        setListShown(false);

        String url = getUrl();

        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    dataArray = json;

                    mDriverCommentAdapter.setData(dataArray);
                    Log.d(TAG, "getDriverCommentData json.length():" + json.length());
                    // Fewer items than GET_COMMENT_MAX_LENGTH marks the last page: 10 items sets
                    // hasMore true, 4 sets it false.
                    hasMore = json.length() == GET_COMMENT_MAX_LENGTH;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setEmptyView();
                setListShown(true);
            }

            @Override
            public void onApiError(JSONArray json) {
                // On a failure the list is shown without animation, which reveals the
                // network-error empty view prepared earlier if no rows are loaded.
                setListShownNoAnimation(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                setListShownNoAnimation(true);
            }
        });
    }

    /**
     * Fetches the page already chosen by the caller, appends it to dataArray and gives the adapter
     * the combined array.
     */
    private void getMoreHistoryTask() {
        fetchingMore.set(true);
        String url = getUrl();

        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    JSONUtil.append(dataArray, json);

                    // The whole combined array is passed to the adapter again so the appended rows
                    // appear.
                    mDriverCommentAdapter.setData(dataArray);

                    hasMore = json.length() == 10;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setEmptyView();
                setListShown(true);

            }

            @Override
            public void onHttpError(AjaxStatus status) {
                super.onHttpError(status);
                // Undoes the caller's increment so the next onGetMore retries the same page.
                page--;
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // Clearing the flag here lets the next onGetMore start another request.
                fetchingMore.set(false);
            }
        });
    }


    /**
     * Page size the server is expected to return; a response of exactly this many items means more
     * may follow.
     */
    public static final int GET_COMMENT_MAX_LENGTH = 10;

    /**
     * Builds the request from driverId and the current page, so page must already hold the wanted
     * index.
     */
    private String getUrl() {
        String url = API.format("https://backend.example/api/v4/driver/{0}/comment?page={1}", driverId, Integer.toString(page));
        Log.d(TAG, "getUrl:" + url);

        return url;
    }


    /**
     * Set empty view
     */
    protected void setEmptyView() {
        // Switches the shared empty-tip widgets from the network-error layout to a no-ratings
        // message, hiding the image and the reload button.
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
        // Binding is by method name, so renaming getDriverCommentData would break this button.
        aq.id(R.id.reloadButton).clicked(this, "getDriverCommentData");
    }

    /**
     * Starts true so the first setListShown(false) in getDriverCommentData really switches to the
     * progress view.
     */
    boolean mListShown = true;

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Returns early when the requested state already holds, so repeated calls change nothing.
     * Showing hides the progress container and reveals the list; hiding makes the list invisible
     * rather than gone, so it keeps its layout space.
     */
    public void setListShown(boolean shown, boolean animate) {
        Log.d(TAG, "setListShown:" + mListShown + ", req:" + shown);
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (!shown && animate) {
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

}
