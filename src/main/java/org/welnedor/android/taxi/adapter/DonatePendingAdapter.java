/*
 * Lists unpaid donations from a JSON array. Each row shows the payment method, the amount prefixed
 * with "NT$ ", and a deadline line made of the donate_deadline string, a space and the expire_at
 * time from TimeDateFormat.getDonateExpireDate.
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
import org.welnedor.android.taxi.util.TimeDateFormat;

//FIXME:[WARNING] getview cause layout, should use holder
public class DonatePendingAdapter extends BaseAdapter {

	private static final String TAG = DonatePendingAdapter.class.getSimpleName();

	private Context mContext;
	private JSONArray data = new JSONArray();

	/**
	 * Constructor
	 */

	public DonatePendingAdapter(Context context) {

		mContext = context;
	}

	@Override
	public int getCount() {

		if (data != null) {
			return data.length();
		} else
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

		// A row is inflated only when the list offers no view to reuse.
		if(convertView == null)
			convertView = View.inflate(mContext, R.layout.item_donate_pending, null);

		JSONObject item = getItem(position);
		// The method label comes from the first key that is present and non-null, checked in the
		// order atm, barcode, cvs_code. An item that carries both atm and barcode gets the atm
		// label, and an item with none of the three leaves the label as it was.
		AQuery aq = new AQuery(convertView);

		//title
		if(!item.isNull("atm")){
            aq.id(R.id.text_donate_method).text(R.string.donate_atm);
		}else if(!item.isNull("barcode")){
            aq.id(R.id.text_donate_method).text(R.string.donate_barcode);
		}else if(!item.isNull("cvs_code")) {
            aq.id(R.id.text_donate_method).text(R.string.donate_store_code);
        }

		//amount
        aq.id(R.id.text_amount).text("NT$ " + item.optString("amount"));

		//time
        aq.id(R.id.text_time).text(mContext.getString(R.string.donate_deadline) + " "
                + TimeDateFormat.getDonateExpireDate(item.optLong("expire_at")));
		return convertView;
	}

	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

}
