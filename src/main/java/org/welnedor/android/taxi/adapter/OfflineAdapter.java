/*
 * Binds a JSON array of offline entries to offline_item rows, showing region, name, phone and a
 * fixed driver drawable as the avatar. setData swaps the array and refreshes the list.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;

public class OfflineAdapter extends BaseAdapter {
	private static final String TAG = "OfflineAdapter";
	
	private JSONArray data = new JSONArray();
	private Context mContext;
	
	public OfflineAdapter(Context context) {
		mContext = context;
	}	

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.offline_item, null);
		}
		JSONObject store = getItem(position);
		AQuery aq = new AQuery(convertView);
		
		aq.id(R.id.region).text(getRegion(store));
		aq.id(R.id.name).text(store.optString("name"));
		aq.id(R.id.avatar).image(R.drawable.driver);
		// The scale type is set on each bind so the drawable fits inside the view without
		// cropping.
		aq.id(R.id.avatar).getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		aq.id(R.id.phone).text(store.optString("phone"));
		
		return convertView;
	}
	
	/**
	 * Prefers the district over the city: {"city":"A","dist":"B"} gives "B", and with no dist key
	 * the null fallback selects "A".
	 */
	private String getRegion(JSONObject item) {
		JSONObject region = item.optJSONObject("region");
		String city = region.optString("city");
		String dist = region.optString("dist", null);
		if (dist == null)
			return city;
		else
			return dist;
	}
	
	public void setData(JSONArray result) {
		data = result;
		notifyDataSetChanged();
	}

}
