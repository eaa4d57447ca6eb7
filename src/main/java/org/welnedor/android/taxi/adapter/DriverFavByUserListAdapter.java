/*
 * Lists user entries from a JSON array. Each row shows the user's name, the create_at time inside
 * the favorite_time string, the user's average rank through LayoutUtil.setAvgRank, and a switch
 * for driver_allow. Flipping a switch reports only the row's position through the FavCheckCallBack
 * set with setOnCheckedChange, so the callback must look up the item and the new state itself.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.FavCheckCallBack;

public class DriverFavByUserListAdapter extends GetMoreAdapter {

    private static final String TAG = DriverFavByUserListAdapter.class.getSimpleName();

    private Context mContext;
    private JSONArray data = new JSONArray();
    private FavCheckCallBack callback;

    /**
     * Constructor
     */

    public DriverFavByUserListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Leaves mContext null, while getView inflates rows and reads strings through mContext.
     */
    public DriverFavByUserListAdapter() {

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

    public void setOnCheckedChange(FavCheckCallBack callback) {

        this.callback = callback;
    }

    protected void notifyOnFavCheckedChange(int position) {

        // With no callback set, a toggle changes nothing beyond the switch's own state.
        if (this.callback != null) {
            this.callback.onFavCheckChange(position);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_driver_fav_by_user, null);
        }

        final JSONObject item = getItem(position);
        AQuery aq = new AQuery(convertView);

        (aq.id(R.id.text_name)).text(item.optJSONObject("user").optString("name"));
        aq.id(R.id.text_date).text(mContext.getString(
                R.string.favorite_time, TimeDateFormat.getTaskDate(mContext, item.optLong("create_at"))));
        LayoutUtil.setAvgRank(aq, item.optJSONObject("user"));

        ((Switch) aq.id(R.id.switch_fav).getView()).setOnCheckedChangeListener(null);
        ((Switch) aq.id(R.id.switch_fav).getView()).setChecked(item.optBoolean("driver_allow", true));
        ((Switch) aq.id(R.id.switch_fav).getView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Only user taps reach this listener: the old listener is removed before setChecked
            // applies driver_allow (true when the key is absent), so restoring a reused row does
            // not report a change for the position it showed before.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "isChecked:" + b);
                // position is the one captured when this row was last bound; the new state b is
                // logged but not passed on.
                notifyOnFavCheckedChange(position);
            }
        });

        return convertView;
    }


    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

}
