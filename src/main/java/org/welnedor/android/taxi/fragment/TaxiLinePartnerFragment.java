/*
 * Lists the drivers that belong to one taxi line, shown under that line's name and phone. The line
 * arrives as JSON in the arguments. The user's location arrives separately through a sticky
 * EventBus event and is stored in mLocation. getTaxilineData builds the API URL from the line id,
 * adding the location when known. When a location is present it sorts the result by distance to
 * each driver and hands it to NearbyAdapter. A progress container and an empty view, switched by
 * setListShown, report loading, empty results and network errors; tapping a row opens that
 * driver's ServiceFragment.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.NearbyAdapter;
import org.welnedor.android.taxi.event.TaxiServiceDataEvent;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.util.ArrayApiCallback;
import org.welnedor.util.JSONUtil;

public class TaxiLinePartnerFragment extends ListFragment {
	public static final String TAG = TaxiLinePartnerFragment.class
			.getSimpleName();

	private AQuery aq;
	private JSONObject jsonItem;
	private Service service;

	private NearbyAdapter contentAdapter;
	private Location mLocation;
	private TaxiApp mTaxiApp;
	/**
	 * Tracks which of the progress and list containers is showing, so that repeated calls with the
	 * same value do nothing.
	 */
	private boolean mListShown = true;

	public static TaxiLinePartnerFragment newInstance(JSONObject service) {
		TaxiLinePartnerFragment f = new TaxiLinePartnerFragment();
		Bundle args = new Bundle();
		args.putString("jsonItem", service.toString());
		f.setArguments(args);
		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			try {
				jsonItem = new JSONObject(args.getString("jsonItem"));
				Log.d(TAG, "service " + jsonItem.toString(2));
				service = new Service(jsonItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Registering as sticky delivers the most recently posted TaxiServiceDataEvent right away,
		// so mLocation may already be set before the first fetch in onViewCreated.
		mTaxiApp = (TaxiApp) getActivity().getApplication();
		contentAdapter = new NearbyAdapter(getActivity());
		EventBus.getDefault().registerSticky(this);
		mTaxiApp.trackScreenName("/TaxiLineGroup");
	}

	// Set or unset whether the fragment should show a list item container and
	// an
	// empty view.
	public void setListShown(boolean shown, boolean animate) {
		if (mListShown != shown) {
			mListShown = shown;
			if (shown) {
				if (animate) {
					// The fade only plays when switching to the list with animation. The
					// visibility changes that follow apply either way.
					aq.id(R.id.progressContainer).animate(
							android.R.anim.fade_out);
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

	// Show or hide the list item container
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView " + savedInstanceState);
		final View view = inflater.inflate(R.layout.taxilineservice, container,
				false);
		aq = new AQuery(view);
		// The list shows the empty view whenever the adapter has no rows, so the empty texts set
		// below become visible then.
		aq.id(android.R.id.list).getListView()
				.setEmptyView(aq.id(android.R.id.empty).getView());
		aq.id(R.id.name).text(service.name);
		aq.id(R.id.phone).text(service.phone);
		aq.id(R.id.call).clicked(this, "call");
		aq.id(R.id.detail).clicked(this, "detailInformation");
		// The reload button runs the same fetch again by method name.
		aq.id(R.id.reloadButton).text(R.string.reload).clicked(this, "getTaxilineData");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is attached before the first fetch, so the callbacks can fill it.
		setListAdapter(contentAdapter);
		getTaxilineData();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		((MainActivity) getActivity()).startServiceFragment(contentAdapter
				.getItem(position));
	}

	private void setNetworkErrorView() {
		aq.id(R.id.emptyTipImage).visible();
		aq.id(R.id.emptyTipText).text(R.string.nearby_network_error);
		aq.id(R.id.reloadButton).visible();
		aq.id(R.id.offlineButton).gone();
	}

	private void setEmpyView() {
		aq.id(R.id.emptyTipImage).gone();
		aq.id(R.id.emptyTipText).text(R.string.nearby_empty);
		aq.id(R.id.reloadButton).gone();
		aq.id(R.id.offlineButton).gone();
	}

	public void getTaxilineData() {
		Log.d(TAG, "getTaxilineData");
		// The network-error view is set up front. onHttpError leaves it as is, so a failed request
		// shows the error text and reload button, and only success or an API error switch to the
		// plain empty text.
		setNetworkErrorView();
		setListShown(false);
		
		aq.ajax(getApiUrl(), null, JSONArray.class, new ArrayApiCallback(getActivity()) {

					@Override
					public void onSuccess(String url, JSONArray json,
							AjaxStatus status) {
						try {
							Log.d(TAG, json.toString(2));
							// With no location known, the array keeps the server's order.
							if (mLocation != null)
								// output sorted JSONArray
								setServiceList(JSONUtil.sort(json,
										new Comparator<JSONObject>() {
											@Override
											public int compare(JSONObject a,
													JSONObject b) {
												// Ascending distance in whole meters. Drivers at 120
												// m and 450 m compare as -330, so the nearer driver
												// comes first.
												return getDistance(a)
														- getDistance(b);
											}
										}));
							else
								setServiceList(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						setEmpyView();
						setListShown(true);
					}

					@Override
					public void onApiError(JSONArray json) {
						setEmpyView();
						setListShownNoAnimation(true);
						setServiceList(null);
					}

					@Override
					public void onHttpError(AjaxStatus status) {
						setListShownNoAnimation(true);
						setServiceList(null);
					}

					@Override
					public void onFinish() {
					}

				});
	}

	void setServiceList(JSONArray serviceList) {
		// A null list is used by the error paths to clear the adapter.
		contentAdapter.setData(serviceList, mLocation);
	}

	private String getApiUrl() {
		// Latitude and longitude are passed as strings so MessageFormat inserts them verbatim
		// instead of applying locale number formatting with grouping separators.
		return mLocation != null ? MessageFormat.format(
				"http://api.backend.example/driver?lat={0}&lng={1}&taxiline={2}",
				String.valueOf(mLocation.getLatitude()),
				String.valueOf(mLocation.getLongitude()), service.id)
				: MessageFormat.format(
						"http://api.backend.example/driver?taxiline={0}",
						service.id);
	}

	// get distance to driver
	private int getDistance(JSONObject obj) {
		// Builds a Location from the driver's loc object only to use distanceTo. The provider name
		// has no effect on the result.
		Location location = new Location("taxi");
		JSONObject loc = obj.optJSONObject("loc");
		location.setLatitude(loc.optDouble("lat"));
		location.setLongitude(loc.optDouble("lng"));
		// distanceTo gives meters as a float, rounded to the nearest int for the comparator.
		return Math.round(mLocation.distanceTo(location));
	}

	// Event: onEventMainThread
	public void onEventMainThread(TaxiServiceDataEvent taxiLineData) {
		Log.d(TAG, "on TaxiServiceDataEvent");
		// Only stores the location; the next fetch or reload uses it for the URL and sorting.
		mLocation = taxiLineData.location;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregister EventBus
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Opens the full detail screen for the taxi line itself, using the same JSON this fragment
	 * received.
	 */
	public void detailInformation() {
		((MainActivity) getActivity()).startServiceFragment(jsonItem);
	}

	public void call() {
		// Opens the dialer with the line's phone number and then logs the same analytics event
		// that ServiceFragment sends.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + service.phone));
		startActivity(callIntent);
		mTaxiApp.getTracker().send(
				new HitBuilders.EventBuilder().setCategory("User")
						.setAction("Phone Call").build());
	}
}
