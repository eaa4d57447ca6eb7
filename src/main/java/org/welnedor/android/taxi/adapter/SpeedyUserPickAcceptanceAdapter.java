/*
 * Shows the drivers who accepted a passenger's task so the passenger can pick one. setData must
 * run before the list draws. It stores the task, the array of acceptance items (each holding a
 * "driver" object) and the passenger location, and it opens the favourite-driver and blacklist
 * preferences that getView reads. getItem adds the driver's distance from that location the first
 * time an item is read. getView fills in the charging method, rank, ratios, counts and
 * favourite/blacklist marks, plus distance and estimated time for speedy tasks. Taps go to the
 * ActionListener given to setActionListener.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.RoundedImageView;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TaxiUtil;

public class SpeedyUserPickAcceptanceAdapter extends BaseAdapter {
	
	private static final String TAG = SpeedyUserPickAcceptanceAdapter.class.getSimpleName();
	private Context mContext;
	/**
	 * Kilometre display, e.g. 2345 m becomes 2.345 km and shows as "2.3".
	 */
	DecimalFormat distanceFormatter = new DecimalFormat("##.#");
	/**
	 * Always keeps one decimal, e.g. 3 becomes "3.0".
	 */
	DecimalFormat daysFormatter = new DecimalFormat("0.0");
	/**
	 * Set to round half up in the constructor. It is used for the block and completion ratios,
	 * e.g. 0.5 times 100 shows as "50".
	 */
	private DecimalFormat df;

	private JSONArray data;
	private JSONObject task;
	private Location mLocation;
	private SharedPreferences pref_passenger_blacklist;
	
	private SharedPreferences pref_favDriverList;
	/**
	 * 0 selects avg_rank and rank_count, 1 the unique variants, and 2 the unique_30 variants. Any
	 * other value falls back to case 0.
	 */
	private int rankMethod;
	
	public SpeedyUserPickAcceptanceAdapter(Context context) {
		data = new JSONArray();
		mContext = context;
		rankMethod = 0;
		df = new DecimalFormat("#.#");
		df.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	@Override
	public int getCount() {
		if(data != null) {
			return data.length();
		}
		return 0;
	}

	/**
	 * Writes into the stored driver object. When a location is set and the driver has no
	 * "distance" yet, it stores the metres computed from driver.loc. Later calls, getView and the
	 * listener callbacks then all see that cached value. Once written, the value is kept even if
	 * setData later supplies a new location for the same objects.
	 */
	@Override
	public JSONObject getItem(int position) {
		JSONObject item = data.optJSONObject(position);
		JSONObject driver = item.optJSONObject("driver");
		try {
			if(!driver.has("distance") && mLocation!=null){
				driver.put("distance", getDistance(driver.optJSONObject("loc")));
			}
		} catch (JSONException e) {
			// A failed put is only logged, and the item is returned without a distance.
			e.printStackTrace();
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.item_user_pick_driver, null);
		}
		
		final JSONObject item = getItem(position);
		final JSONObject driver = item.optJSONObject("driver");
		
		AQuery aq = new AQuery(convertView);
		
		//name.
		aq.id(R.id.name).text(driver.optString("name"));

		String id = driver.optString("id");
		
		String photo = null;
		if(!driver.isNull("photo")) {
			if(!driver.optJSONObject("photo").isNull("photo")) {
				photo = driver.optJSONObject("photo").optString("photo");
			}
		}

		// Views are recycled, so these optional marks are reset on every call before the item
		// decides which ones to show.
		aq.id(R.id.img_phone_validate).gone();
		aq.id(R.id.img_license_validate).gone();
		aq.id(R.id.avatar_taxiline).gone();
		aq.id(R.id.avatar_driver).visible();

		((RoundedImageView)aq.id(R.id.avatar_driver).getView()).setCornerRadius(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16,
				mContext.getResources().getDisplayMetrics()));
		
		// model.
		aq.id(R.id.model).text(driver.optString("model"));

		int seats = driver.optInt("seats");
		// optInt yields 0 when seats is missing, so a missing value also takes this fixed-text
		// branch.
		if(seats == 0) {
			aq.id(R.id.seats).text("(2131952317)");
		}
		else {
			aq.id(R.id.seats).text(mContext.getString(R.string.seats, seats));
		}

		// inapp pay feature.
		if(!driver.isNull("vip_feature") && driver.optJSONObject("vip_feature").optBoolean("inapp_payment")){
			aq.id(R.id.text_inapp_payment).visible();
			aq.id(R.id.text_inapp_payment_disable).gone();
		}else{
			aq.id(R.id.text_inapp_payment).gone();
			aq.id(R.id.text_inapp_payment_disable).visible();
		}

		// The donate label appears only when vip_feature.sum is greater than 0.
		if(!driver.isNull("vip_feature") && driver.optJSONObject("vip_feature").optInt("sum")>0){
			aq.id(R.id.text_donate_label).visible();
		}else{
			aq.id(R.id.text_donate_label).gone();
		}

		LayoutUtil.setDriverAvatar(aq.id(R.id.avatar_driver).getImageView(), driver);
		
		// set up views.
		aq.id(R.id.distance).gone();
		aq.id(R.id.estimate_time).gone();
		aq.id(R.id.blacklist_description).gone();
		aq.id(R.id.img_fav).gone();
		aq.id(R.id.img_blacklist).gone();
		aq.id(R.id.text_diversified).gone();
		
		// A quoted_price of 0 (or a missing one) means metered fare. A positive extra then
		// replaces the text with the meter-plus-extra wording, e.g. extra 50. Any other
		// quoted_price, e.g. 300, is shown as a fixed price.
		int quoted_price = item.optInt("quoted_price");
		if(quoted_price == 0) {
			aq.id(R.id.text_charging_method).text(R.string.driver_apply_charging_method, mContext.getString(R.string.charging_methods_meter));
			int extra = item.optInt("extra");
			if(extra>0){
				aq.id(R.id.text_charging_method).text(R.string.driver_apply_charging_method, mContext.getString(R.string.reservation_driver_meter_extra, extra));
			}
		}
		else {
			aq.id(R.id.text_charging_method).text(R.string.driver_apply_charging_method, mContext.getString(R.string.speedy_user_pick_acceptance_item_quoted_price, Integer.toString(quoted_price)));
		}

		aq.id(R.id.text_charging_method).visible();
		

		// Distance and estimated time are shown only for speedy tasks. This reads the task stored
		// by setData.
		if(TaskUtil.getTaskType(task).equals(TaskUtil.TASK_SPEEDY)) {
			aq.id(R.id.distance).text(getDistanceText(driver));
			aq.id(R.id.distance).visible();

			// A null result means the item has no estimate, and the view stays hidden.
			String estimate_time_text = getEstimateTimeText(item);

			if(estimate_time_text != null) {
				aq.id(R.id.estimate_time).text(estimate_time_text);
				aq.id(R.id.estimate_time).visible();
			}
			else {
				aq.id(R.id.estimate_time).gone();
			}
    }
		

		aq.id(R.id.name).getTextView().setTextColor(mContext.getResources().getColor(android.R.color.black));
		// Restores full opacity on the content frame, whatever the recycled view had before.
		setItemAlpha(aq, 1.0f);

		setAvgRankByMethod(aq, driver, rankMethod);

		// block_ratio is a fraction shown as a percent, e.g. 0.5 becomes "50%". A missing or null
		// value shows "0%".
		if(driver.isNull("block_ratio")) {
			aq.id(R.id.text_block_ratio).text("0%");
		}
		else {
			double block_ratio = driver.optDouble("block_ratio") * 100;

			String ratio = this.df.format(block_ratio);

			aq.id(R.id.text_block_ratio).text(ratio + "%");
		}

		// Each listener captures this position's item and looks up actionListener when tapped, so
		// setActionListener must have been called before the user taps.
		aq.id(R.id.text_detail).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionListener.onShowDetail(item);
			}
		});
		aq.id(R.id.text_select).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionListener.onSelect(item);
			}
		});
		aq.id(R.id.distance).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionListener.onShowLocation(item);
			}
		});

		Log.d(TAG, "@@isInFavDriverList:"+isInFavDriverList(id));
		// Favourites and the blacklist are SharedPreferences keyed by driver id. Only the presence
		// of the key counts.
		if(isInFavDriverList(id)) {
			aq.id(R.id.img_favorite).visible();
		} else {
			aq.id(R.id.img_favorite).gone();
		}

		if (isInBlackList(id)) {
			aq.id(R.id.img_blacklist).visible();
			// The blacklist entry's value is the description. An empty description leaves the
			// description view hidden.
			String description = pref_passenger_blacklist.getString(id,"");
			if(!description.isEmpty()) {
				aq.id(R.id.blacklist_description).text(description).visible();
			}
		}

		// A missing or null cmpl_ratio shows "--". Otherwise it shows a percent, e.g. 0.9 becomes
		// "90%".
		if(driver.isNull("cmpl_ratio")){
			aq.id(R.id.text_success_rate).text("--");
		}else{
			double success_ratio = driver.optDouble("cmpl_ratio") * 100;
			String success_ratio_text = this.df.format(success_ratio);
			aq.id(R.id.text_success_rate).text(success_ratio_text + "%");
		}

		int blacklist_count = driver.optInt("blacklist_count");
		// Shown only for a positive count. optInt gives 0 when the key is missing.
		if(blacklist_count>0){
			aq.id(R.id.text_blacklist_count).text(String.valueOf(blacklist_count) + "%").visible();
		}else{
			aq.id(R.id.text_blacklist_count).gone();
		}

		int fav_count = driver.optInt("fav_count");
		// Always visible, showing 0 when fav_count is missing.
		aq.id(R.id.text_fav_count).text(String.valueOf(fav_count)).visible();

		// The diversified label is hidden above and shown only when this flag is true.
		if(driver.optBoolean("diversified")){
			String diversified = getDiversifiedString(driver);
			aq.id(R.id.text_diversified).text(diversified).visible();
		}

		
		return convertView;
	}

	/**
	 * Picks the average rank and rank count for the given method. A count of zero shows "--" and
	 * the no_rank text. Otherwise it shows the rank with one decimal, e.g. 4.56 becomes "4.6".
	 * Method 0 uses the review_count wording and the other methods use the unique-count wording.
	 */
	private void setAvgRankByMethod(AQuery aq, JSONObject driver, int rankType) {
		double rank = 0.0d;
		int rankCount = 0;
		switch (rankType) {
		case 0:
		default:
			rank = driver.optDouble("avg_rank");
			rankCount = driver.optInt("rank_count");
			break;

			case 1:
				rank = driver.optDouble("avg_rank_unique");
				rankCount = driver.optInt("rank_count_unique");
				break;

			case 2:
				rank = driver.optDouble("avg_rank_unique_30");
				rankCount = driver.optInt("rank_count_unique_30");
				break;

		}
		if(rankCount != 0) {
			DecimalFormat df = new DecimalFormat("0.0");
			aq.id(R.id.textViewAvgRank).text(df.format(rank)).visible();
			if(rankType == 0) {
				aq.id(R.id.textViewNumberOfRanks).text(R.string.review_count, String.valueOf(rankCount)).visible();
			}
			else {
				aq.id(R.id.textViewNumberOfRanks).text(R.string.review_unique_count, String.valueOf(rankCount)).visible();
			}
			aq.id(R.id.textViewNoRanks).gone();
		} else {
			aq.id(R.id.textViewAvgRank).text("--");
			aq.id(R.id.textViewNumberOfRanks).text(R.string.no_rank);
		}
	}

	/**
	 * Appends the car colour text in parentheses, except when the colour is missing, null or
	 * "others".
	 */
	private String getDiversifiedString(JSONObject item) {
		String color = null;
		String diversified = mContext.getString(R.string.diversified_taxi);
		color = getCarColor(item);
		if(color!=null && !color.equals("others")){
			diversified += "(" + TaxiUtil.getCarColorText(mContext, item.optString("car_color")) + ")";
		}
		return diversified;
	}
	/**
	 * Returns null both when car_color is missing and when it holds JSON null.
	 */
	private String getCarColor(JSONObject item) {
		String car_color = null;
		if(!item.isNull("car_color")){
			car_color = item.optString("car_color", null);
		}
		return car_color;
	}

	/**
	 * Expects the row to contain a content_frame view.
	 */
	public void setItemAlpha(AQuery aq, float alpha) {
		View view = aq.id(R.id.content_frame).getView();
		view.setAlpha(alpha);
	}

	/**
	 * Below 1000 m it shows whole metres via optInt, which truncates, e.g. 850.7 becomes "850".
	 * Otherwise it shows kilometres, e.g. 2345 becomes "2.3".
	 */
	public String getDistanceText(JSONObject item) {
		String distanceText;
		double distance = item.optDouble("distance");
		if(distance  < 1000) {
			distanceText = mContext.getString(R.string.distance_m_unit, String.valueOf(item.optInt("distance")));
		} else {
			distanceText = mContext.getString(R.string.distance_km_unit, distanceFormatter.format(item.optDouble("distance") / 1000.0));
		}

		return distanceText;
	}

	/**
	 * A value of 0 (or a missing value) returns null. Any other value below 15 is formatted into
	 * the estimate text. Values of 15 or more all share one fixed text.
	 */
	public String getEstimateTimeText(JSONObject item) {

		int estimate_time = item.optInt("estimate_time");
		if(estimate_time == 0) {
			return null;
		}
		else if( estimate_time < 15) {
			return mContext.getString(R.string.driver_apply_estimate_time, String.valueOf(estimate_time));
		}
		else {
			return mContext.getString(R.string.driver_apply_estimate_time_15);
		}
	}
	
	/**
	 * Same logic as the search list version, but this formatter always shows one decimal.
	 */
	private String getTimePastString(JSONObject item) {
		double days = TaxiUtil.getTimePastByHour(item);
		
		if(days < Double.MAX_VALUE) {
			return (daysFormatter.format(days) + " 小時前");
		}
		else {
			return "不可知";
		}
	}

	/**
	 * Builds a Location from lat and lng and returns its distance in metres from mLocation.
	 * getItem only calls it when mLocation is non-null.
	 */
	private float getDistance(JSONObject item) {

		Location l = new Location("taxi");
		l.setLatitude(item.optDouble("lat"));
		l.setLongitude(item.optDouble("lng"));

		return mLocation.distanceTo(l);
	}

	/**
	 * Must run before the list is shown, because getView reads the task and both preference files.
	 * Mode 0 opens the preferences as private to the app.
	 */
	public void setData(JSONObject task, JSONArray data, Location location) {
		this.task = task;
		this.data = data;
		this.mLocation = location;
		// set favorite drivers and black list.
		pref_favDriverList = mContext.getSharedPreferences("favDriverList", 0);
		pref_passenger_blacklist = mContext.getSharedPreferences("passenger_blacklist", 0);
		notifyDataSetChanged();
	}
	
	/**
	 * Redraws every row so setAvgRankByMethod uses the new method.
	 */
	public void setRankMethod(int type) {
		this.rankMethod = type;
		notifyDataSetChanged();
	}

	private boolean isInFavDriverList(String id) {

		return pref_favDriverList.contains(id);

	}

	private boolean isInBlackList(String id) {

		return pref_passenger_blacklist.contains(id);
	}

	//////////////////////////////////////////
	// INTERFACE
	//////////////////////////////////////////

	public interface ActionListener {
		
		/**
		 * Called with the full acceptance item for the detail, distance and select taps. The
		 * driver object inside already holds its cached distance when one could be computed.
		 */
		public void onShowDetail(JSONObject item);
		public void onShowLocation(JSONObject item);
		public void onSelect(JSONObject item);
	}
	
	/**
	 * Null until setActionListener is called.
	 */
	private ActionListener actionListener;
	
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	
}
