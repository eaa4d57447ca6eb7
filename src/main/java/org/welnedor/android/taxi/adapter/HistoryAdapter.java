/*
 * Binds a JSON array of history entries to history_item rows, showing each entry's addr and, when
 * present, its note prefixed by the hint label. setData replaces the array and refreshes the list,
 * and setShowNearestItem makes row 0 append the nearest label on later binds.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;

public class HistoryAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "HistoryAdapter";
	
	private JSONArray data = new JSONArray();
	private Context mContext;
    private boolean showNearestItem = false;

	public HistoryAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		if (data != null)
			return data.length();
		else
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
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.history_item, null);
		}
		JSONObject result = getItem(position);
		AQuery aq = new AQuery(convertView);

		// A missing or empty note hides the note view. Any other value is shown, and the view is
		// made visible again for recycled rows.
		if (result.optString("note") != null && result.optString("note").isEmpty())
		    aq.id(R.id.text_note).gone();
		else
		    aq.id(R.id.text_note).text(mContext.getString(R.string.fav_address_hint) + "：" + result.optString("note")).visible();

        // Row 0 gets the localized nearest text in full-width parentheses after the address, only
        // while the flag is set.
        if (showNearestItem && position == 0)
            aq.id(R.id.text_addr).text(result.optString("addr") + "（" +mContext.getString(R.string.nearest) + "）");
        else
		aq.id(R.id.text_addr).text(result.optString("addr"));
		return convertView;
	}

	public void setData(JSONArray result) {
		data = result;
		notifyDataSetChanged();
	}

    public void setShowNearestItem(boolean value) {
        showNearestItem = value;
    }
}
