/*
 * Shows the driver's task history in pages of 30 from the history endpoint, with a "more" footer
 * at the end of the list. The first page loads when the view is created with no cached data; after
 * the view is recreated, the cached dataArray is shown again without a request. The adapter fires
 * an OnGetMoreCallback: while hasMore is true and no fetch is running, the page number goes up and
 * the next page is fetched and merged into dataArray. Once hasMore is false, the footer is
 * removed. archiveTask drops entries by id from the cached data.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverTaskLogAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.JSONUtil;
import org.welnedor.util.OnGetMoreCallback;

public class DriverTaskHistoryListFragment extends BaseListFragment {
	private static final String TAG = DriverTaskHistoryListFragment.class.getSimpleName();

	private TaxiApp mTaxiApp;

	private AQuery aq;

	private DriverTaskLogAdapter mTaskLogAdapter;

	/**
	 * Holds every page loaded so far; as an instance field it survives onDestroyView and is reused
	 * in onViewCreated.
	 */
	private JSONArray dataArray;

	boolean mListShown = true;

	private long updateTime;

	/**
	 * A page with exactly this many entries means more may follow; a shorter page ends paging.
	 */
	private static final int GET_TASK_MAX_LENGTH = 30;

	/**
	 * Zero-based page index inserted into the URL; it is set to 0 only in onCreate.
	 */
	private int page;

	private boolean hasMore;

	private View moreView;

	/**
	 * Set before a "more" request and cleared in onPostLoading, so repeated adapter callbacks
	 * don't start overlapping fetches of the same page.
	 */
	private AtomicBoolean fetchingMore = new AtomicBoolean(false);

	public static DriverTaskHistoryListFragment newInstance() {
		DriverTaskHistoryListFragment fragment = new DriverTaskHistoryListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);

		setTitle(R.string.history_area);

		mTaxiApp = (TaxiApp) getActivity().getApplication();

		mTaskLogAdapter = new DriverTaskLogAdapter(getActivity());

		page = 0;

		mTaxiApp.trackDriverScreenName("/DriverTaskHistoryListFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView " + savedInstanceState);
		View view = inflater.inflate(R.layout.driver_task_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		aq = new AQuery(view);
		aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());

		moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
		// On older Android versions a footer must be added before setAdapter, which is why this
		// comes before setListAdapter.
		getListView().addFooterView(moreView);

		setListAdapter(mTaskLogAdapter);

		mTaskLogAdapter.setOnGetMoreCallback(new OnGetMoreCallback() {
			@Override
			public void onGetMore() {
				if (hasMore) {
					// Example: page 0 returns 30 entries, so hasMore is true; the callback raises
					// page to 1 and fetches it. If that page returns 12 entries, hasMore becomes
					// false and the next callback removes the footer.
					if (!fetchingMore.get()) {
						page++;
						getMoreHistoryTask();
					}
				} else {
					getListView().removeFooterView(moreView);
				}
			}
		});

		// A non-null dataArray means the view was recreated, for example when returning from the
		// back stack, so the cached list is re-fed without a network call.
		if (dataArray == null) {
			loadHistoryTaskList();
		} else {
			mTaskLogAdapter.setData(dataArray);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated " + savedInstanceState);

		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setListAdapter(null);
	}

	public void loadHistoryTaskList() {
		Log.d(TAG, "loadHistoryTaskList");
		setNetworkErrorView();
		setListShown(false);

		aq.ajax(getUrl(), JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
			@Override
			public void onSuccess(String url, final JSONArray json, AjaxStatus status) {
				try {
					Log.d(TAG, json.toString(2));
					updateTime = System.currentTimeMillis();
					// Replaces the cached data rather than appending, so this request's result
					// becomes the whole list.
					dataArray = json;
					mTaskLogAdapter.setData(dataArray);
					Log.d(TAG, "loadHistoryTaskList json.length():" + json.length());
					// Example: 30 entries give hasMore true; 29 or fewer give false.
					hasMore = json.length() == GET_TASK_MAX_LENGTH;

				} catch (JSONException e) {
					e.printStackTrace();
				}

				setEmptyView();
				setListShown(true);
			}

			@Override
			public void onApiError(JSONArray apiError) {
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
			public void onSuccess(String url, final JSONArray json, AjaxStatus status) {
				try {
					Log.d(TAG, json.toString(2));
					// The new page is merged into dataArray through JSONUtil.append, and the
					// adapter is given the whole array again.
					JSONUtil.append(dataArray, json);
					mTaskLogAdapter.setData(dataArray);
					hasMore = json.length() == GET_TASK_MAX_LENGTH;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setEmptyView();
				setListShown(true);
			}

			@Override
			public void onHttpError(AjaxStatus status) {
				super.onHttpError(status);
				// Undoes the increment made in onGetMore, so the next trigger asks for the same
				// page again; for example, page 2 fails, returns to 1, and the next callback
				// retries 2.
				page--;
			}

			@Override
			public void onPostLoading() {
				fetchingMore.set(false);
			}
		});
	}

	private String getUrl() {
		// The current page value is read at call time, so the increment in onGetMore must happen
		// before this URL is built.
		String url = API.format("https://service.example/api/v4/driver/{0}/task/history?page={1}", mTaxiApp.getDriverId(), Integer.toString(page));
		Log.d(TAG, "getUrl:" + url);
		return url;
	}

	protected void setEmptyView() {

		aq.id(R.id.emptyTipImage).image(R.drawable.img_waiting).animate(R.anim.tween);
		aq.id(R.id.emptyTipTextTitle).text(R.string.history_empty_title);
		aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.BOLD);
		aq.id(R.id.emptyTipTextBody).text(R.string.history_empty_message).visible();
		aq.id(R.id.reloadButton).gone();
	}

	private void setNetworkErrorView() {

		aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_wifi);
		aq.id(R.id.emptyTipTextTitle).text(R.string.task_list_network_error);
		aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.NORMAL);
		aq.id(R.id.emptyTipTextBody).gone();
		aq.id(R.id.reloadButton).visible();
		aq.id(R.id.reloadButton).clicked(this, "loadHistoryTaskList");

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
		// The footer is not an adapter item, so a tap on it is ignored instead of being looked up
		// by position.
		if (v == moreView) {
			return;
		}
		((DriverActivity) getActivity()).startCallInfoFragment(mTaskLogAdapter.getItem(position), true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Removes each entry whose "id" equals taskId and re-feeds the adapter after each removal;
	 * dataArray must already be loaded, and entries without an id give "" from optString.
	 */
	public void archiveTask(String taskId) {
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject r = dataArray.optJSONObject(i);
			if (r.optString("id").equals(taskId)) {
				dataArray.remove(i);
				mTaskLogAdapter.setData(dataArray);
			}
		}
	}

}
