/*
 * Fetches the driver's accepted-task list from the server and shows it in a list. It loads when
 * the view is created, on every resume, when the reload button is tapped, and when a
 * TaskStatusChangeEvent arrives on EventBus between onStart and onStop. Before each request, the
 * empty area is set up as a network-error view with a reload button, and the progress container is
 * shown. On success the adapter gets the data, the empty area switches to a "nothing yet" message,
 * the unread flag for accepted tasks is cleared, and a hint appears when the list is non-empty. On
 * an API or HTTP error the list is simply shown again, so the network-error view becomes what the
 * user sees.
 */
package org.welnedor.android.taxi.fragment;

import android.content.SharedPreferences;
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

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverTaskOpenListAdapter;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;

public class DriverTaskApplyListFragment extends BaseListFragment {
	private static final String TAG = DriverTaskApplyListFragment.class.getSimpleName();

	private TaxiApp mTaxiApp;

	private AQuery aq;

	private DriverTaskOpenListAdapter mDriverTaskOpenListAdapter;

	/**
	 * Starts true, so the first setListShown(false) passes the equality guard and swaps in the
	 * progress container.
	 */
	boolean mListShown = true;

	private long updateTime;

	public static DriverTaskApplyListFragment newInstance() {
		DriverTaskApplyListFragment fragment = new DriverTaskApplyListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);

		setTitle(R.string.apply_area);

		mTaxiApp = (TaxiApp) getActivity().getApplication();
		mDriverTaskOpenListAdapter = new DriverTaskOpenListAdapter(getActivity(), false);

		mTaxiApp.trackDriverScreenName("/DriverTaskApplyListFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView " + savedInstanceState);

		View view = inflater.inflate(R.layout.driver_accept_task_list, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		aq = new AQuery(view);
		// The empty view fills the list area whenever the adapter has no rows; its content is
		// switched between the error and "nothing yet" forms.
		aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());
		aq.id(android.R.id.list).getListView().setDividerHeight(0);
		aq.id(android.R.id.list).getListView().setDivider(null);

		setListAdapter(mDriverTaskOpenListAdapter);

		// onResume also calls this, so on first display the list is requested from both places.
		loadAcceptTaskList();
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
		// registerSticky delivers the last posted sticky event as soon as registration happens, so
		// a status change made while this fragment was stopped still causes a reload.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadAcceptTaskList();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter is created in onCreate and outlives the view, so it is detached here from
		// the list that is being torn down.
		setListAdapter(null);
	}

	public void loadAcceptTaskList() {
		Log.d(TAG, "loadAcceptTaskList");
		// The error view is set first, so if the request fails the empty area already offers a
		// reload without further work.
		setNetworkErrorView();
		setListShown(false);

		aq.ajax(API.driverAcceptTaskList(mTaxiApp.getDriverId()), JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
			@Override
			public void onSuccess(String url, final JSONArray json, AjaxStatus status) {
				try {
					Log.d(TAG, json.toString(2));
					updateTime = System.currentTimeMillis();
					// A JSONException from setData is only logged; the view updates below still
					// run, leaving the previous data in the adapter.
					mDriverTaskOpenListAdapter.setData(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				setEmptyView();
				setListShown(true);
				updateUnreadTime();
				setHintView();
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

	private void setHintView() {
		// The hint shows only when at least one task was loaded; for example, an empty array gives
		// count 0 and hides it.
		if (mDriverTaskOpenListAdapter.getCount() > 0) {
			aq.id(R.id.text_hint).visible();
		} else {
			aq.id(R.id.text_hint).gone();
		}
	}

	private void updateUnreadTime() {
		SharedPreferences sp = getActivity().getSharedPreferences("unread", 0);
		// Clears the accepted-tasks flag in the "unread" preferences under
		// DriverDashboardFragment's key; commit writes it synchronously.
		sp.edit().putBoolean(DriverDashboardFragment.STATUS_ACCEPT, false).commit();
	}

	protected void setEmptyView() {

		aq.id(R.id.emptyTipImage).image(R.drawable.img_waiting).animate(R.anim.tween);
		aq.id(R.id.emptyTipTextTitle).text(R.string.apply_empty_title);
		aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.BOLD);
		aq.id(R.id.emptyTipTextBody).text(R.string.apply_empty_message).visible();
		aq.id(R.id.reloadButton).gone();
	}

	private void setNetworkErrorView() {

		aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_wifi);
		aq.id(R.id.emptyTipTextTitle).text(R.string.task_list_network_error);
		aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.NORMAL);
		aq.id(R.id.emptyTipTextBody).gone();
		aq.id(R.id.reloadButton).visible();
		// AQuery calls loadAcceptTaskList by name on tap, so it must stay public and no-arg.
		aq.id(R.id.reloadButton).clicked(this, "loadAcceptTaskList");

	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	/**
	 * Returns early when already in the requested state. For example, with mListShown true, a
	 * request for false shows the progress container and makes the list invisible, so it keeps its
	 * layout space.
	 */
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
		// The row at the clicked position goes to the host activity, which must be a
		// DriverActivity or the cast throws.
		super.onListItemClick(l, v, position, id);
		((DriverActivity) getActivity()).startReservationInfoFragment(mDriverTaskOpenListAdapter.getItem(position), true);
	}

	/**
	 * EventBus delivers to this method on the main thread because of its name, so the reload can
	 * touch views directly.
	 */
	public void onEventMainThread(TaskStatusChangeEvent event) {
		Log.d(TAG, event.toString());
		loadAcceptTaskList();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
}
