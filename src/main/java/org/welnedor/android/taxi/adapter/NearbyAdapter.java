/*
 * Turns a JSON array of nearby entries into nearby_item rows, with TaxiUtil.isDriver on each id
 * telling drivers from other entries. Drivers show their avatar plus a status icon, name colour,
 * avatar alpha and offline or unavailable labels, all set from TaxiUtil's online and availability
 * checks. Other entries show the taxiline avatar. Distance text is written only when setData
 * supplied a Location, and every row gets its rank and an optional in-app payment badge.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TaxiUtil;

public class NearbyAdapter extends BaseAdapter {
    private static final String TAG = "NearbyAdapter";

    private JSONArray data = new JSONArray();
    private Context mContext;
    /**
     * Origin for the distance labels; it is set together with the data in setData and may be null.
     */
    private Location mLocation;

    /**
     * Formats hours with at most one decimal, so 2.0 becomes "2" and 3.14 becomes "3.1".
     */
    DecimalFormat daysFormatter = new DecimalFormat("#.#");

    public NearbyAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        if (data != null) {
            return data.length();
        } else {
            return 0;
        }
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
            convertView = View.inflate(mContext, R.layout.nearby_item, null);
        }

        JSONObject store = getItem(position);
        final AQuery aq = new AQuery(convertView);

        aq.id(R.id.name).text(store.optString("name"));

        // The distance string comes from TaskUtil.getFormattedDistance for this store and
        // mLocation, inserted into the distance_km template.
        if (mLocation != null)
            aq.id(R.id.distance).text(mContext.getString(R.string.distance_km, TaskUtil.getFormattedDistance(store, mLocation)));

            String id = store.optString("id");
        String photo = null;

        if (!store.isNull("photo")) {
            if (!store.optJSONObject("photo").isNull("photo")) {
                photo = store.optJSONObject("photo").optString("photo");
            }
        }

        // Hidden by default; only an online, available driver with a non-empty taxiline name shows
        // it again.
        aq.id(R.id.taxiline).gone();

        if (TaxiUtil.isDriver(id)) {
            aq.id(R.id.avatar_taxiline).gone();
            aq.id(R.id.avatar_driver).visible();
            LayoutUtil.setDriverAvatar(aq.id(R.id.avatar_driver).getImageView(), store);

            boolean available = TaxiUtil.isAvailable(store);

            TextView tvName = aq.id(R.id.name).getTextView();
            long locTime = store.optJSONObject("loc").optLong("time");
            // Each of the three driver states sets the labels, name colour, avatar alpha, status
            // icon and distance visibility, because the row view may be recycled from a driver in
            // another state.
            if (TaxiUtil.isOnline(store)) {
                aq.id(R.id.offline).gone();
                tvName.setTextColor(mContext.getResources().getColor(android.R.color.black));
                aq.id(R.id.avatar_driver).getImageView().setAlpha(1.0f);

                if (available) {
                    aq.id(R.id.unavailable).gone();
                    tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_status_on, 0, 0, 0);
                    if (store.has("taxiline") && store.optJSONObject("taxiline") != null) {
                        String name = store.optJSONObject("taxiline").optString("name");
                        if (name.length() > 0) aq.id(R.id.taxiline).text(name).visible();
                    }
                    aq.id(R.id.distance).visible();
                } else {
                    // Online but not available: the unavailable label replaces the offline one,
                    // and the distance is hidden.
                    aq.id(R.id.offline).gone();
                    aq.id(R.id.unavailable).visible();
                    tvName.setTextColor(mContext.getResources().getColor(R.color.text_color_disable));
                    aq.id(R.id.avatar_driver).getImageView().setAlpha(0.5f);
                    tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_status_off, 0, 0, 0);
                    aq.id(R.id.distance).gone();
                }

            } else {
                // Offline drivers show the offline label, with the name and avatar dimmed and the
                // off status icon.
                aq.id(R.id.offline).visible();
                aq.id(R.id.unavailable).gone();
                tvName.setTextColor(mContext.getResources().getColor(R.color.text_color_disable));
                aq.id(R.id.avatar_driver).getImageView().setAlpha(0.5f);

                tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_status_off, 0, 0, 0);
                aq.id(R.id.distance).gone();
            }

        } else {
            // Non-driver entries swap in the taxiline avatar and always show the distance view.
            aq.id(R.id.avatar_driver).gone();
            aq.id(R.id.avatar_taxiline).visible();
            aq.id(R.id.unavailable).gone();
            aq.id(R.id.offline).gone();
            aq.id(R.id.distance).visible();
            store.optBoolean("partner", false);
        }

        LayoutUtil.setAvgRank(aq, store);

        // Hidden first, then shown only when vip_feature exists and its inapp_payment flag is
        // true.
        aq.id(R.id.text_inapp_payment).gone();
        if (!store.isNull("vip_feature")) {
            if (store.optJSONObject("vip_feature").optBoolean("inapp_payment"))
                aq.id(R.id.text_inapp_payment).visible();
        }


        return convertView;
    }

    /**
     * Returns the hours since the location time with one decimal and a fixed suffix. A result of
     * Double.MAX_VALUE gives a fixed fallback label instead.
     */
    private String getTimePastString(JSONObject loc) {
        double hours = TaxiUtil.getTimePastByHour(loc);
        if (hours < Double.MAX_VALUE) {
            return daysFormatter.format(hours) + " 小時前";
        } else {
            return "不可知";
        }
    }

    public void setData(JSONArray result, Location location) {
        data = result;

        mLocation = location;

        notifyDataSetChanged();
    }

    /**
     * Returns the array held by the adapter itself, as last passed to setData.
     */
    public JSONArray getData() {
        return data;
    }


}
