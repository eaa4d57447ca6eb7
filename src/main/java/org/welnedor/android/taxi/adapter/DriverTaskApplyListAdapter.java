/*
 * Feeds a list view with driver task rows taken from a JSONArray, one JSONObject per row. setData
 * replaces the array, with or without the driver's current location, and triggers a redraw.
 * getView then fills a recycled or newly inflated row with the task time, a type icon, an optional
 * note tag, the addresses, and either an acceptance count or a specified-driver label. When a
 * location is known, it also appends the distance to the pickup point.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.location.Location;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class DriverTaskApplyListAdapter extends BaseAdapter {
    private static final String TAG = DriverTaskApplyListAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Starts empty, so getCount is 0 before the first setData.
     */
    private JSONArray data = new JSONArray();
    private TaxiApp mTaxiApp;
    /**
     * Only the two-argument setData sets this; the one-argument form keeps whatever location was
     * stored before.
     */
    private Location mLocation;
    private Time now = new Time();

    public DriverTaskApplyListAdapter(Context c) {
        mContext = c;
        mTaxiApp = (TaxiApp) mContext.getApplicationContext();
        now.setToNow();
    }


    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject yields null for a position outside the array or for an entry that is not
        // an object.
        return data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The list reuses rows, so every field below is set on each call, including hiding or
        // showing the tag, so no value from another task is left behind.
        if (convertView == null) {        //if it's not recycled, initialize some attributes
            convertView = View.inflate(mContext, R.layout.item_driver_task, null);
        }

        final JSONObject item = getItem(position);
        AQuery aq = new AQuery(convertView);

        String task_type = TaskUtil.getTaskType(item);

        JSONObject pickUp = item.optJSONObject("pick_up");

        aq.id(R.id.datetime).text(TimeDateFormat.getTaskDate(mContext, TaskUtil.getTaskTime(item)));

        // Any type other than airport, reservation or speedy, including the specify type, falls
        // through to the gray assign icon.
        if (task_type.equals(TaskUtil.TASK_AIRPORT)) {
            aq.id(R.id.status).image(R.drawable.icon_airport_blue);
        } else if (task_type.equals(TaskUtil.TASK_RESERVATION)) {
            aq.id(R.id.status).image(R.drawable.icon_reservation_green);
        } else if (task_type.equals(TaskUtil.TASK_SPEEDY)) {
            aq.id(R.id.status).image(R.drawable.icon_speed_yellow);
        } else {
            aq.id(R.id.status).image(R.drawable.icon_assign_gray);
        }

        if (TaskUtil.getNoteInList(mContext, item).isEmpty()) {
            aq.id(R.id.tag).gone();
        } else {
            aq.id(R.id.tag).text(TaskUtil.getNoteInList(mContext, item)).visible();
        }

        aq.id(R.id.location).text(TaskUtil.getPartialStartAddress(item));
        aq.id(R.id.to).text(TaskUtil.getPartialToAddress(mContext, item));

        if (task_type.equals(TaskUtil.TASK_SPECIFY)) {
            aq.id(R.id.acceptance_count).text(R.string.specify_driver);
        } else {
            aq.id(R.id.acceptance_count).text(mContext.getString(R.string.task_open_acceptance_count, item.optInt("acceptance_count")));
        }

        // With a location, this replaces the partial start address set above with the pick_up text
        // followed by the bracketed distance from the driver.
        if (mLocation != null) {
            String distance = "(" + mContext.getString(R.string.task_driver_distance, TaskUtil.getFormattedDistance(pickUp, mLocation)) + ")";

            aq.id(R.id.location).text(pickUp.optString("text") + " " + distance);
        }
        return convertView;
    }

    public void setData(JSONArray result) {
        data = result;
        notifyDataSetChanged();
    }

    public void setData(JSONArray result, Location location) {
        data = result;
        mLocation = location;
        notifyDataSetChanged();
    }
}
