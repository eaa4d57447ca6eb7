/*
 * Renders a driver's store payment records, held as a JSONArray of JSON objects, into list rows
 * and passes refund taps to a registered RefundCallBack. setData swaps the array and refreshes the
 * list. getView fills each row from one record, and when it draws the final row it asks the
 * GetMoreAdapter base to load more. A row's refund button and refund block start hidden and the
 * amount loses its strike-through, so a recycled view never keeps state from the record it showed
 * before; the payment status then decides which of them reappear.
 */
package org.welnedor.android.taxi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.RefundCallBack;

public class DriverStorePaymentHistoryAdapter extends GetMoreAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = DriverStorePaymentHistoryAdapter.class.getSimpleName();

    private JSONArray data = new JSONArray();
    private Context mContext;

    private RefundCallBack callback;

    public DriverStorePaymentHistoryAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // Returns 0 when setData was given null, so the list shows nothing.
        return data != null ? data.length() : 0;
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject yields null for an index out of range or a non-object entry.
        return data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setOnRefund(RefundCallBack cb) {
        callback = cb;
    }

    /**
     * Forwards a refund tap with the row position, and does nothing when no callback was
     * registered through setOnRefund.
     */
    protected void notifyOnRefund(int index) {
        if (callback == null) return;
        callback.onRefund(index);
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The load-more hook fires every time the last row is bound, not only the first time.
        if (position == getCount() - 1) notifyOnGetMore();

        if (convertView == null)
            convertView = View.inflate(mContext, R.layout.item_payment_history_driver, null);

        JSONObject data = getItem(position);
        AQuery aq = new AQuery(convertView);
        AQuery aqTmp;

        aqTmp = aq.id(R.id.btn_refund);
        aqTmp.gone();

        aqTmp = aq.id(R.id.layout_refund);
        aqTmp.gone();

        TextView textView = aq.id(R.id.text_amount).getTextView();
        // Clears only the strike-through bit and keeps the other paint flags, which undoes the
        // strike set for a refunded payment on a reused view.
        textView.setPaintFlags(
                aq.id(R.id.text_amount).getTextView().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        aqTmp = aq.id(R.id.text_amount);
        aqTmp.text(data.optString("amount"));

        String paymentCreateAtText = TimeDateFormat.getDonateTime(data.optLong("create_at"));
        aqTmp = aq.id(R.id.text_time);
        aqTmp.text(paymentCreateAtText);

        String merchantOrderNo = data.optString("merchant_order_no");
        aqTmp = aq.id(R.id.text_order_no);
        // order_no is a format string that receives the merchant order number.
        aqTmp.text(R.string.order_no, merchantOrderNo);

        String channel = "";
        // A payment with no linked task was made directly: channel "web" maps to the QR-code web
        // label, and any other value maps to the in-app label.
        if (data.isNull("task")) {
            if (data.optString("channel").equals("web"))
                channel = mContext.getString(R.string.qrcode_web_pay);
            else
                channel = mContext.getString(R.string.app_direct_pay);
        } else {
            // Task payments get the passenger's name in front when a user object is present;
            // otherwise the text starts with a space before the task-payment label.
            if (!data.isNull("user")) {
                JSONObject jUser = data.optJSONObject("user");
                String userName = jUser.optString("name");
                channel = mContext.getString(R.string.passenger_name, userName);
            }
            channel += " " + mContext.getString(R.string.app_task_pay);
        }

        aqTmp = aq.id(R.id.text_channel);
        aqTmp.text(channel);

        String paymentStatus = data.optString("status");
        // success, refunded or any other status

        if (paymentStatus.equals("success")) {
            // A successful payment shows the refund button only while it is younger than the
            // window in isExpiredRefund.
            if (isExpiredRefund(data.optLong("create_at"))) {
                aqTmp = aq.id(R.id.btn_refund);
                aqTmp.gone();
            } else {
                aqTmp = aq.id(R.id.btn_refund);
                aqTmp.visible();
            }
        } else if (paymentStatus.equals("refunded")) {
            aqTmp = aq.id(R.id.layout_refund);
            aqTmp.visible();

            if (!data.isNull("refund_at")) {
                String paymentRefundAtText = TimeDateFormat.getDonateTime(data.optLong("refund_at"));
                aqTmp = aq.id(R.id.text_refund_time);
                aqTmp.text(paymentRefundAtText);
            } else {
                aqTmp = aq.id(R.id.text_refund_time);
                aqTmp.text("");
            }
            aqTmp = aq.id(R.id.text_refund_status);
            aqTmp.text("");
            // The strike-through marks the amount as refunded.
            TextPaint tp = aq.id(R.id.text_amount).getTextView().getPaint();
            tp.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Any other status shows the refund block with the raw status string as its text.
            aqTmp = aq.id(R.id.layout_refund);
            aqTmp.visible();

            aqTmp = aq.id(R.id.text_refund_status);
            aqTmp.text(paymentStatus);
        }

        aqTmp = aq.id(R.id.btn_refund);
        // The listener is reattached on every bind, so a reused view reports the position of the
        // row it shows now.
        aqTmp.clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyOnRefund(position);
            }
        });

        return convertView;
    }

    /**
     * Keeps the caller's array and tells the list to redraw.
     */
    public void setData(JSONArray payments) {
        data = payments;
        notifyDataSetChanged();
    }

    /**
     * The window is 3 × 30 days = 7,776,000,000 ms. A payment exactly that old counts as expired,
     * because the check uses >=.
     */
    private boolean isExpiredRefund(long createAt) {
        long currentTime = System.currentTimeMillis();

        long difference = currentTime - createAt;
        long three_months = 3L * TimeUnit.DAYS.toMillis(30);

        return difference >= three_months;
    }
}
