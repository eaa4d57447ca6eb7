/*
 * Lists service items for driver registration, taken from a JSONArray. An item whose isNext flag
 * is true is drawn with the item_next layout. Every other item shows its name, its info and a
 * checked state taken from isChecked. Each call inflates a fresh view and ignores convertView, so
 * a row of one layout is never reused for the other.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;

public class ServiceListAdapter extends BaseAdapter {
	
	private static final String TAG = "ServiceListAdapter";
	private Context mContext;
	
	private JSONArray data;
	
	public ServiceListAdapter(Context context) {
		data = new JSONArray();
		mContext = context;
	}
	
	@Override
	public int getCount() {
		if(data != null) {
			return data.length();
		}
		return 0;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final JSONObject item = getItem(position);
		
		// optBoolean gives false when isNext is missing, so such items render as normal service
		// rows.
		if(item.optBoolean("isNext")) {
			return View.inflate(mContext,
					R.layout.item_next, null);
		}
		
		// A new view on every call; no state carries over from earlier rows.
		View view = View.inflate(mContext,
				R.layout.register_driver_service_item, null);
		
		AQuery aq = new AQuery(view);
		
		// The check mark comes from isChecked and defaults to unchecked when the key is missing.
		aq.id(R.id.text_name).text(item.optString("name"));
		aq.id(R.id.text_info).text(item.optString("info"));
		((CheckedTextView) aq.id(R.id.text_name).getView()).setChecked(item.optBoolean("isChecked", false));
		
		return view;
	}
	
	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

}
