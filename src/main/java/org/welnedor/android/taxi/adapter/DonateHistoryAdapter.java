/*
 * Renders donation history rows from a JSON array: a title chosen from the item's channel code,
 * the amount as "NT$ " followed by the raw amount string (an amount of 300 gives "NT$ 300"), and
 * the creation time formatted by TimeDateFormat.getDonateTime. Rows are inflated once and reused,
 * and all three fields are rewritten on every bind.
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
public class DonateHistoryAdapter extends BaseAdapter {

	private static final String TAG = DonateHistoryAdapter.class.getSimpleName();

	private Context mContext;
	private JSONArray data = new JSONArray();

	/**
	 * Constructor
	 */

	public DonateHistoryAdapter(Context context) {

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

		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.item_donate_history, null);
		}

		JSONObject item = getItem(position);
		AQuery aq = new AQuery(convertView);
		// optString yields an empty string when channel is missing; that matches none of the known
		// codes below, so it reaches the last branch.
		String channel = item.optString("channel");

		//title
		if (channel.equals("esun")) {
            (aq.id(R.id.text_title)).text(R.string.donate_credit_card);
		} else if (channel.equals("atm")) {
            aq.id(R.id.text_title).text(R.string.donate_atm);
		} else if (channel.equals("barcode")) {
            aq.id(R.id.text_title).text(R.string.donate_barcode);
		} else if (channel.equals("sponsor")) {
            aq.id(R.id.text_title).text(R.string.donate_sponsor);
		} else if (channel.equals("taxi_coin")) {
            aq.id(R.id.text_title).text(R.string.taxi_coin);
        } else if (channel.equals("cvs")) {
            aq.id(R.id.text_title).text(R.string.donate_store_code);
        } else if (channel.equals("newebpay")) {
            aq.id(R.id.text_title).text(R.string.donate_newebpay_title);
        } else if (channel.equals("line_pay")) {
            aq.id(R.id.text_title).text(R.string.linepay);
        }else{
            // Unknown codes are shown as they are, so a channel "foo" appears as the title foo,
            // and a missing channel leaves the title empty.
            aq.id(R.id.text_title).text(channel);
        }

        //amount
		(aq.id(R.id.text_amount)).text("NT$ " + item.optString("amount"));

		//time
        String formattedDate = TimeDateFormat.getDonateTime(item.optLong("create_at"));
        // create_at is read with optLong, so a missing value is formatted as time 0.
        aq.id(R.id.text_time).text(formattedDate);



		return convertView;
	}

	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

}
