/*
 * Shows a paged list of comments for one feature group, loaded as JSON arrays from the v4 API.
 * onViewCreated wires the adapter, a footer view and a get-more callback, then getGroupCommentData
 * loads page 0 and replaces the adapter's data. When the adapter asks for more, the page is
 * advanced and getMoreHistoryTask appends the next page to the shared dataArray. Both loads share
 * page, hasMore and fetchingMore. A page shorter than GET_COMMENT_MAX_LENGTH ends paging, and the
 * overloads of setListShown switch between the progress and list containers.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class FeatureGroupCommentListFragment extends BaseListFragment {

    private static final String TAG = FeatureGroupCommentListFragment.class.getSimpleName();
	private TaxiApp mTaxiApp;
	private AQuery aq;
	public DriverCommentAdapter mDriverCommentAdapter;
    /**
     * Page number sent in the URL: reset to 0 on a full reload, incremented before each extra
     * fetch, and rolled back when that fetch fails with an HTTP error.
     */
    private int page;
    /**
     * Holds every comment loaded so far: the first page replaces it, and later pages are appended
     * to it in place, so a more-fetch relies on the first load having set it.
     */
    private JSONArray dataArray;
    /**
     * Stops a second more-fetch from starting while one is in flight; it is set when
     * getMoreHistoryTask starts and cleared in onPostLoading.
     */
    private AtomicBoolean fetchingMore = new AtomicBoolean(false);
    /**
     * True when the last page came back full: with a page size of 10, a page of 10 rows gives true
     * and a page of 7 gives false.
     */
    private boolean hasMore;
    private View moreView;
    public static final int GET_COMMENT_MAX_LENGTH = 10;

    private String groupId;

    /**
     * The group id is kept in the arguments Bundle so it survives fragment recreation; onCreate
     * reads it back under the same key.
     */
    public static FeatureGroupCommentListFragment newInstance(String groupId) {
        FeatureGroupCommentListFragment fragment = new FeatureGroupCommentListFragment();
        Bundle args = new Bundle();
        args.putString("groupId", groupId);
        fragment.setArguments(args);
        return fragment;
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + savedInstanceState);
    	super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        groupId = args.getString("groupId");
        setTitle(R.string.feature_group_rating);
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mDriverCommentAdapter = new DriverCommentAdapter(getActivity());
        page = 0;
        mTaxiApp.trackDriverScreenName("/FeatureGroupCommentListFragment");
	}
    
    @Override
	public void onDestroy () {
    	super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView " + savedInstanceState);
		View view = inflater.inflate(R.layout.driver_comment_list, container, false);
		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq = new AQuery(view);
        // The ListView shows the empty view whenever the adapter has no rows, so the error and
        // empty states below become visible through it.
        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());

        moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
        // The footer is added before the adapter is set, which older ListView versions require.
        getListView().addFooterView(moreView);

        setListAdapter(mDriverCommentAdapter);
        mDriverCommentAdapter.setOnGetMoreCallback(new OnGetMoreCallback() {
            @Override
            public void onGetMore() {
                // With no pages left, the footer is removed; otherwise, unless a fetch is running,
                // the next page is requested. For example, after a full first page, page goes from
                // 0 to 1 and page 1 is fetched.
                if (!hasMore) {
                    getListView().removeFooterView(moreView);
                } else if (!fetchingMore.get()) {
                    page++;
                    getMoreHistoryTask();
                }
            }
        });

        getGroupCommentData();
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		setListAdapter(null);
	}

    public void getGroupCommentData() {
        Log.d(TAG, "getGroupCommentData");
        // A reload always restarts from page 0, including when it is started by the reload button.
        page = 0;

        // The network-error state is prepared before the request, so the empty view already shows
        // it if the request fails; on success setEmptyView replaces it with the no-rank text.
        setNetworkErrorView();
        setListShown(false);
        aq.ajax(getUrl(), JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    dataArray = json;
                    mDriverCommentAdapter.setData(dataArray);
                    Log.d(TAG, "getGroupCommentData json.length():" + json.length());

                    // Paging continues only if this page was full.
                    hasMore = json.length() == GET_COMMENT_MAX_LENGTH;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setEmptyView();
                setListShown(true);
            }

            @Override
            public void onApiError(JSONArray json) {
                // On an error the list container is shown without animation, so the empty view
                // with its network-error content is revealed.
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
                    // The new page is appended to the existing array, and the whole array is
                    // handed to the adapter again.
                    JSONUtil.append(dataArray, json);
                    mDriverCommentAdapter.setData(dataArray);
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
                // Undoing the increment means the next onGetMore asks for the same page again; for
                // example, if page 2 fails, page returns to 1 and the retry requests 2.
                page--;
            }

            @Override
            public void onPostLoading() {
                // Clearing the guard here lets a later onGetMore start another fetch.
                fetchingMore.set(false);
            }
        });
    }

    private String getUrl() {
        // The group id fills the first placeholder and the current page, passed as a string, fills
        // the second.
        String url = API.format("https://api.example/api/v4/feature_group/{0}/comments?page={1}", groupId, Integer.toString(page));
        Log.d(TAG, "getUrl:" + url);
        return url;
    }

    /**
     * Empty state after a successful load: it hides the image and the reload button and shows the
     * no-rank body text.
     */
    protected void setEmptyView() {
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
        // AQuery calls getGroupCommentData by name through reflection, so that method has to stay
        // public and keep its name.
        aq.id(R.id.reloadButton).clicked(this, "getGroupCommentData");

    }

    /**
     * Both single-argument overrides go through the two-argument version, which differ only in
     * whether it animates.
     */
    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public void setListShown(boolean show) {
        setListShown(show, true);
    }

    /**
     * Control whether the list is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.  During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown If true, the list view is shown; if false, the progress
     * indicator.  The initial value is true.
     * @param animate If true, an animation will be used to transition to the
     * new state.
     */
     boolean mListShown = true;
     /**
      * mListShown holds the current state, and a request for that same state returns at once, so
      * repeated calls do nothing. When shown, the progress container is hidden and the list is
      * made visible; otherwise the progress is visible and the list is invisible.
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
