/*
 * Shows a driver's activity statistics: notification, acceptance and completion counts for the
 * last 24 hours and in total, days since joining, referrals and favorites. The first view creation
 * fetches the statistics once into dataObj, and setView fills the layout from it. Later
 * recreations of the view reuse the cached object without another request. Two buttons open fixed
 * help pages in an external viewer.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

public class DriverStatusStatisticsFragment extends BaseFragment {
	protected static final String TAG = DriverStatusStatisticsFragment.class
			.getSimpleName();

	private AQuery aq;
	private TaxiApp mTaxiApp;
	/**
	 * Cached statistics response; once set it is never cleared, so the data shown stays as first
	 * fetched for this fragment instance.
	 */
	private JSONObject dataObj;

	public static DriverStatusStatisticsFragment newInstance() {
		DriverStatusStatisticsFragment fragment = new DriverStatusStatisticsFragment();

		return fragment;
	}

	public DriverStatusStatisticsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/DriverStatusStatisticsFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				R.layout.driver_status_statistics_fragment, container, false);
		aq = new AQuery(rootView);
		aq.id(R.id.progressbar).gone();
		
		aq.id(R.id.btn_optimize_notification).clicked(this, "openOptimizeNotificationWeb");
		
		aq.id(R.id.btn_driver_suggestion).clicked(this, "openDriverSuggestionWeb");

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When the fragment instance survives while its view is rebuilt, the cached response is
		// shown directly.
		if (dataObj == null) {
			getDriverStatistics();
		} else {
			setView();
		}
	}
	
	public void openOptimizeNotificationWeb() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse("https://rideservice.example/faq/RaYeqRtD"));
		startActivity(myIntent);
	}
	
	public void openDriverSuggestionWeb() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse("https://rideservice.example/faq/fEACAxUv"));
		startActivity(myIntent);
	}

	/**
	 * The statistics layout stays hidden until a response succeeds; if the request fails, only the
	 * progress bar is hidden.
	 */
	private void getDriverStatistics() {
		aq.id(R.id.layout_statistics).gone();
		aq.id(R.id.progressbar).visible();

		String getUrl = API.driverStatistics(mTaxiApp.getDriverId());

		aq.ajax(getUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {

			@Override
			public void onSuccess(String url, JSONObject object,
					AjaxStatus status) {
				Log.d(DriverStatusStatisticsFragment.TAG, "getDriverStatistics:" + object);

				dataObj = object;		
				setView();
			}

			@Override
			public void onPostLoading() {
				super.onPostLoading();
				aq.id(R.id.progressbar).gone();
			}
		});
	}

	private void setView() {
		aq.id(R.id.text_task_24h_notify_count).text(
				String.valueOf(dataObj
						.optInt("task_24h_notify_count")));
		// The rates chain through the funnel: accepted over notified, then user-accepted over
		// accepted.
		aq.id(R.id.text_task_24h_accept_count)
				.text(
						getCountRate(
								dataObj.optInt("task_24h_accept_count"),
								dataObj.optInt("task_24h_notify_count")));
		aq.id(R.id.text_task_24h_user_accept_count)
				.text(
						getCountRate(
								dataObj.optInt("task_24h_user_accept_count"),
								dataObj.optInt("task_24h_accept_count")));

		long createAt = dataObj
				.optLong("create_at");
		// Whole days since create_at, truncated: a driver created 36 hours ago shows 1. A missing
		// create_at reads as 0, which gives days since the epoch.
		int joinDate = (int) ((System.currentTimeMillis() - createAt) / (1000 * 60 * 60 * 24));
		aq.id(R.id.text_join_time).text(String.valueOf(joinDate));
		// A fixed suffix is appended after the formatted join date.
		aq.id(R.id.text_join_date).text(
				TimeDateFormat.getStatisticsTime(createAt) + " 加入 (天)");

		aq.id(R.id.text_task_accept_count)
				.text(
						getCountRate(
								dataObj.optInt("task_accept_count"),
								dataObj.optInt("task_notify_count")));
		aq.id(R.id.text_task_complete_count).text(
				String.valueOf(dataObj
						.optInt("task_complete_count")));
		aq.id(R.id.text_task_user_accept_count)
				.text(
						getCountRate(
								dataObj.optInt("task_user_accept_count"),
								dataObj.optInt("task_accept_count")));

		aq.id(R.id.text_referral_user_count).text(
				String.valueOf(dataObj
						.optInt("referral_user_count")));
		aq.id(R.id.text_favorite_count).text(
				String.valueOf(dataObj
						.optInt("favorite_count")));

		aq.id(R.id.layout_statistics).visible();
	}

	/**
	 * Integer percentage, truncated: 3 of 7 gives 300 / 7 = 42, shown as "3 / 42%". A zero total
	 * returns just "0", so there is no division by zero.
	 */
	private String getCountRate(int countPartial, int countTotal) {
		if (countTotal == 0) {
			return "0";
		}
		return countPartial + " / " + countPartial * 100 / countTotal + "%";
	}

}
