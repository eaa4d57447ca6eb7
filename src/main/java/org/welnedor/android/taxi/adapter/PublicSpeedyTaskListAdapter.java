/*
 * Backs a list view with a JSON array of tasks, inflating one row per entry and filling in the
 * pick-up time, the pick-up text and a type badge with a matching status pin. Callers replace the
 * whole array through setData, which triggers a redraw. Rows are reused whenever the list passes
 * in an existing view.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.text.DateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class PublicSpeedyTaskListAdapter extends BaseAdapter {
    private static final String TAG = PublicSpeedyTaskListAdapter.class.getSimpleName();
    private Context mContext;
    private JSONArray data = new JSONArray();

    private Time now = new Time();
    private DateFormat dtf = DateFormat.getDateTimeInstance();
    private DateFormat dtfToday = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    public PublicSpeedyTaskListAdapter(Context c) {
        super();
        mContext = c;
        now.setToNow();
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tl = convertView;
        if (tl == null) {
            // Inflation happens only when there is no recycled view; otherwise the old row is
            // refilled in place.
            tl = View.inflate(mContext, R.layout.public_speedy_task_list_item, null);
        }
        JSONObject item = getItem(position);
        AQuery aq = new AQuery(tl);

        JSONObject pickUp = item.optJSONObject("pick_up");
        aq.id(R.id.datetime).text(TimeDateFormat.getTaskDate(mContext, pickUp.optLong("time")));
        aq.id(R.id.location).text(pickUp.optString("text"));

        // Both badges are hidden first because a recycled row may still show the previous item's
        // badge. Types other than USER_PICK and FCFW leave both hidden and the status image
        // unchanged.
        aq.id(R.id.type_fcfw).gone();
        aq.id(R.id.type_user_pick).gone();

        String type = item.optString("type");
        if (type.equals("USER_PICK")) {
            aq.id(R.id.type_user_pick).visible();
            aq.id(R.id.status).image(R.drawable.pin_passanger_location_gray);
        } else if (type.equals("FCFW")) {
            aq.id(R.id.type_fcfw).visible();
            aq.id(R.id.status).image(R.drawable.pin_passanger_location);
        }

        return tl;
    }

    /**
     * Swaps in the new array reference instead of merging, then tells attached views to redraw.
     */
    public void setData(JSONArray result) {
        data = result;
        notifyDataSetChanged();
    }
}
