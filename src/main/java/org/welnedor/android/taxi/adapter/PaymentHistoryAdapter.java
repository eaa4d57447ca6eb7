/*
 * Shows a list of payment records from a JSONArray, one JSON object per row. setData swaps in a
 * new array and triggers a redraw. getView reuses or inflates the row layout and fills in the
 * amount and creation time. It shows a marker when the record has no task, and a refund section
 * whose content depends on the record's status field.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class PaymentHistoryAdapter extends BaseAdapter {
	
	private static final String TAG = "PaymentHistoryAdapter";
	private Context mContext;
	
	/**
	 * Starts as an empty array. setData may replace it with null, and getCount then reports zero
	 * rows.
	 */
	private JSONArray data;
	
	public PaymentHistoryAdapter(Context context) {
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
		// Every row reports id 0, so positions are the only way to tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.item_payment_history, null);
		}
		final JSONObject item = getItem(position);
		
		AQuery aq = new AQuery(convertView);
		
		// Rows are recycled, so this clears any strike-through a refunded record set earlier.
		// Without it, a successful record that reuses that view would also appear struck through.
		aq.id(R.id.text_amount).getTextView().setPaintFlags(aq.id(R.id.text_amount).getTextView().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		
		aq.id(R.id.text_amount).text(item.optString("amount"));
		
		String createAt = TimeDateFormat.getDonateTime(item.optLong("create_at"));
		aq.id(R.id.text_time).text(createAt);
		
	    // isNull is true both when "task" is missing and when it holds JSON null; either case
	    // shows the marker.
	    if(item.isNull("task")){
	      aq.id(R.id.text_road_pay).visible();
	    } else {
	      aq.id(R.id.text_road_pay).gone();
	    }
	    
	    String status = item.optString("status");
	    // "success" hides the refund block. "refunded" shows it with the refund time and strikes
	    // through the amount. Any other status, including the empty string optString returns when
	    // the key is missing, shows the block with the raw status text.
	    if(status.equals("success")) {
	      aq.id(R.id.layout_refund).gone();
	    }
	    else if(status.equals("refunded")) {
	      aq.id(R.id.layout_refund).visible();
	      if(!item.isNull("refund_at")) {
	        String refundAt = TimeDateFormat.getDonateTime(item.optLong("refund_at"));
	        aq.id(R.id.text_refund_time).text(refundAt);
	      } else {
	        // Cleared so a recycled view doesn't keep an earlier record's refund time.
	        aq.id(R.id.text_refund_time).text("");
	      }
	      aq.id(R.id.text_refund_status).text("");
	      
	      // The reset at the top of getView removes this flag again when the view is reused.
	      aq.id(R.id.text_amount).getTextView().getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	    }
	    else {
	      aq.id(R.id.layout_refund).visible();
	      aq.id(R.id.text_refund_status).text(status);
	      
	    }
		
		return convertView;
	}
	
	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

}
