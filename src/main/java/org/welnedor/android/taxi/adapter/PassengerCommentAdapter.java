/*
 * Shows a JSON array of passenger comments in comment rows: the driver's name, the date of the
 * time field in the default locale's date format, the comment text, and a rating bar set from
 * rank. setData replaces the array and refreshes the list.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;

public class PassengerCommentAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "PassengerCommentAdapter";
	
	private JSONArray data = new JSONArray();
	
	private Context mContext;
	/**
	 * Created once with the default locale and reused for every row's date.
	 */
	private DateFormat df = DateFormat.getDateInstance();
	
	public PassengerCommentAdapter(Context context) {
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
			convertView = View.inflate(mContext, R.layout.comment, null);
		}
		JSONObject comment = getItem(position);
		
		AQuery aq = new AQuery(convertView);
		// Missing or null driver and comment fields write empty text, clearing whatever a recycled
		// row showed.
		if (!comment.isNull("driver"))
		aq.id(R.id.name).text(comment.optJSONObject("driver").optString("name"));
		else
		aq.id(R.id.name).text("");
		aq.id(R.id.date).text(df.format(new Date(comment.optLong("time"))));
        if (!comment.isNull("comment")) {
            aq.id(R.id.comment).text(comment.optString("comment"));
        } else {
            aq.id(R.id.comment).text("");
        }

		// optInt gives 0 for a missing rank, which leaves the rating bar empty.
		aq.id(R.id.rating).getRatingBar().setRating(comment.optInt("rank"));

		return convertView;
	}

	public void setData(JSONArray result) {
		data = result;
		notifyDataSetChanged();
	}
}
