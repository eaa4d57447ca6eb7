/*
 * Shows a bottom sheet in which the passenger reviews one driver offer for a task before accepting
 * it. show() fills the sheet from the task and offer JSON with the driver name and avatar,
 * charging method, estimated arrival, a credit-card note and the driver's distance from the
 * pick-up point, and hides rows that have nothing to show. Unless the offer is meter-only, OK
 * stays disabled until the agree checkbox is ticked. Tapping OK dismisses the sheet and calls the
 * registered listener, while cancel only dismisses.
 */
package org.welnedor.android.taxi.dialog;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;

import com.androidquery.AQuery;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.EdgeToEdgeUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TaxiUtil;

public class SelectDriverConfirmDialog {

    public static final int ONE_HOUR = 1000 * 60 * 60;
    private Context mContext;

    public SelectDriverConfirmDialog(Context context) {
        mContext = context;
    }

    public interface DialogActionListener {
        void onAccept();
    }

    private DialogActionListener dialogActionListener;

    public void setDialogActionListener(DialogActionListener listener) {
        dialogActionListener = listener;
    }

    public void show(JSONObject task, JSONObject offer) {
        // The task must carry a pick_up object with a loc object, since the chained optJSONObject
        // calls do not guard against missing keys.
        Location userLocation = TaxiUtil.toLocation(task.optJSONObject("pick_up").optJSONObject("loc"));

        final BottomSheetDialog dialog = new BottomSheetDialog(mContext, R.style.NoPaddingBottomSheetDialog);
        View content = View.inflate(mContext, R.layout.dialog_choose_confirm, null);
        dialog.setContentView(content);
        EdgeToEdgeUtil.applyBottomInsetPadding(content);

        AQuery aq = new AQuery(content);

        String name = offer.optJSONObject("driver").optString("name");
        aq.id(R.id.text_name).text(name);

        // Reservation wording is used when TaskUtil.isAcceptPropose(task) holds, and instant
        // wording otherwise. An empty result hides the whole charging row.
        String status;
        if (TaskUtil.isAcceptPropose(task)) {
            status = TaskUtil.getReservationChargingMethod(mContext, offer);
        } else {
            status = TaskUtil.getInstantChargingMethod(mContext, offer);
        }
        if (status.isEmpty()) {
            aq.id(R.id.layout_charging_method).gone();
        } else {
            aq.id(R.id.text_charging_mthod).text(status);
        }

        status = getArrivedTime(offer);
        if (status.isEmpty()) {
            aq.id(R.id.layout_arrived_time).gone();
        } else {
            aq.id(R.id.text_arrived_time).text(status);
        }

        // The divider is hidden only when both the charging method row and the arrival time row
        // are gone. This check must run after both rows are decided, or it would read their
        // earlier visibility.
        if (aq.id(R.id.layout_charging_method).getView().getVisibility() == View.GONE &&
                aq.id(R.id.layout_arrived_time).getView().getVisibility() == View.GONE) {
            aq.id(R.id.divider_charging_method).gone();
        } else {
            aq.id(R.id.divider_charging_method).visible();
        }

        JSONObject vipFeature = offer.optJSONObject("driver").optJSONObject("vip_feature");
        // vip_feature may be absent. The credit-card note shows only when it exists and its
        // inapp_payment is true.
        if (vipFeature != null && vipFeature.optBoolean("inapp_payment")) {
            aq.id(R.id.text_accept_payment_creditCard).visible();
        } else {
            aq.id(R.id.text_accept_payment_creditCard).gone();
        }

        status = getPickupConfirmDistance(userLocation, offer.optJSONObject("loc"));
        aq.id(R.id.text_distance).text(status);

        LayoutUtil.setDriverAvatar(aq.id(R.id.avatar).getImageView(), offer.optJSONObject("driver"));

        // When there is no extra charge to agree to, OK is enabled at once. Otherwise the agree
        // checkbox gates OK, and its listener keeps the button's enabled state equal to the check
        // state.
        if (isMeterOnlyCharging(task, offer)) {
            aq.id(R.id.layout_checkbox_agree).gone();
            aq.id(R.id.btn_ok).enabled(true);
        } else {
            aq.id(R.id.layout_checkbox_agree).visible();
            aq.id(R.id.btn_ok).enabled(false);
            CheckBox checkboxAgree = (CheckBox) aq.id(R.id.checkbox_agree).getView();
            checkboxAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
                aq.id(R.id.btn_ok).enabled(isChecked);
            });
        }

        aq.id(R.id.btn_ok).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialogActionListener is called without a null check, so setDialogActionListener
                // must be called before the user can tap OK.
                dialog.dismiss();
                dialogActionListener.onAccept();
            }
        });

        aq.id(R.id.btn_cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * For propose tasks the charge is meter-only when quoted_price is 0 (or missing, since optInt
     * returns 0) and extra is zero or negative. Otherwise extra alone decides. For example,
     * quoted_price 300 with extra 0 on a propose task gives false, so the agree checkbox is shown.
     */
    private boolean isMeterOnlyCharging(JSONObject task, JSONObject offer) {
        if (TaskUtil.isAcceptPropose(task)) {
            int quotedPrice = offer.optInt("quoted_price");
            int extra = offer.optInt("extra");

            return quotedPrice == 0 && extra <= 0;
        } else {
            int extra = offer.optInt("extra");

            return extra <= 0;
        }
    }

    private String getPickupConfirmDistance(Location passengerLocation, JSONObject loc) {
        // "##.#" keeps at most one fractional digit. For example, a distance of 2345 m becomes
        // 2.345 km and prints as "2.3".
        DecimalFormat df = new DecimalFormat("##.#");

        Location driverLocation = new Location("taxi");
        driverLocation.setLatitude(loc.optDouble("lat"));
        driverLocation.setLongitude(loc.optDouble("lng"));
        float distanceToUser = passengerLocation.distanceTo(driverLocation) / 1000; // meters to km
        return mContext.getString(R.string.distance_km_to_pickup, df.format(distanceToUser));
    }

    /**
     * Returns an empty string when estimate_time is 0 or missing, which makes show() hide the
     * arrival time row.
     */
    private String getArrivedTime(JSONObject offer) {
        int estimateTime = offer.optInt("estimate_time"); // 預估到達時間
        if (estimateTime != 0) {
            return LayoutUtil.getEstimateTime(mContext, estimateTime);
        }

        return "";
    }
}
