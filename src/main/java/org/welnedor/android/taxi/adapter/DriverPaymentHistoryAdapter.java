/*
 * Lists payments from a JSON array with amount and creation time. Depending on status, a row shows
 * a refund button, a refund block with the refund time and a struck-through amount, or the raw
 * status text. Each bind first resets the row to no button, no refund block and no strike-through,
 * then applies the item's status. A tap on the refund button reports the row's position through
 * the RefundCallBack set with setOnRefund.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiConstant;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.RefundCallBack;

//FIXME:[WARNING] getview cause layout, should use holder
public class DriverPaymentHistoryAdapter extends BaseAdapter {

	private static final String TAG = DriverPaymentHistoryAdapter.class.getSimpleName();

	private Context mContext;
	private JSONArray data = new JSONArray();
    private RefundCallBack callback;

	/**
	 * Constructor
	 */

	public DriverPaymentHistoryAdapter(Context context) {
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

    public void setOnRefund(RefundCallBack callback){

        this.callback = callback;
    }

    protected void notifyOnRefund(int position) {

        if(this.callback != null){

            this.callback.onRefund(position);
        }
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.item_payment_history_driver, null);
		}

		final JSONObject item = getItem(position);
		AQuery aq = new AQuery(convertView);

        // refund btn
        aq.id(R.id.btn_refund).gone();
        // This reset, together with clearing the strike-through flag on the next line, undoes what
        // a reused row may carry over from an item with another status.
        aq.id(R.id.layout_refund).gone();
        (aq.id(R.id.text_amount).getTextView()).setPaintFlags(aq.id(R.id.text_amount).getTextView().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        //amount
		aq.id(R.id.text_amount).text(item.optString("amount"));
        //time
        String formattedDate = TimeDateFormat.getDonateTime(item.optLong("create_at"));
        aq.id(R.id.text_time).text(formattedDate);

        // status is matched exactly; a missing status becomes "", which falls to the last branch
        // and shows an empty status text.
        String status = item.optString("status");
        //refund
        if(status.equals("success")) {
            // A success row shows the refund button only while the payment is younger than
            // REFUND_MAX_DAYS.
            if(isExpiredRefund(item.optLong("create_at"))) {
                aq.id(R.id.btn_refund).gone();
            }else {
                aq.id(R.id.btn_refund).visible();
            }
        }else if(status.equals("refunded")) {
            aq.id(R.id.layout_refund).visible();
            if(!item.isNull("refund_at")) {
                String refundDate = TimeDateFormat.getDonateTime(item.optLong("refund_at"));
                aq.id(R.id.text_refund_time).text(refundDate);
            } else {
                aq.id(R.id.text_refund_time).text("");
            }
            aq.id(R.id.text_refund_status).text("");

            //strike through
			(aq.id(R.id.text_amount).getTextView()).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        }else {
            aq.id(R.id.layout_refund).visible();
            aq.id(R.id.text_refund_status).text(status);
        }

        // The listener is attached on every bind, even when the button is hidden, and reports the
        // position from that bind.
        aq.id(R.id.btn_refund).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                notifyOnRefund(position);
            }
        });


		return convertView;
	}

	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

    private boolean isExpiredRefund(long createAt) {

        // For a payment created 91 days ago, diff is 7,862,400,000 ms, which is at least
        // 7,776,000,000, so it counts as expired; a payment exactly 90 days old also counts, since
        // the test is >=. A create_at of 0 from a missing field gives a huge diff and is expired,
        // while a future time gives a negative diff and is not.
        long diff = System.currentTimeMillis() - createAt;
        if(diff >= TimeUnit.DAYS.toMillis(TaxiConstant.REFUND_MAX_DAYS)) {
            return true;
        }else{
            return false;
        }
    }
}
