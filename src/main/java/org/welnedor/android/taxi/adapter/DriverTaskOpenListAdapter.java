/*
 * Shows open or assigned tasks as list rows, optionally grouped under section headers and marked
 * with the driver's distance to each pickup. getView reads one JSON task and uses TaskUtil for its
 * type, time, note and partial addresses. A record flagged isHeader also draws the section title
 * for its type. setData replaces the array, and its two-argument form also stores the location
 * used for distances; both forms redraw the list. The isOpenList flag, fixed at construction,
 * enables the help icon for tasks whose query_type is "open".
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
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

public class DriverTaskOpenListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = DriverTaskOpenListAdapter.class.getSimpleName();

    private JSONArray data = new JSONArray();
    private Context mContext;
    /**
     * Null until the two-argument setData supplies a location, and the one-argument setData leaves
     * it unchanged. While it is null, no distance is appended.
     */
    private Location mLocation;
    private boolean isOpenList;

    // The variable "now" is the time when the adapter was created.
    private Time now = new Time();
    private TaxiApp mTaxiApp;

    public DriverTaskOpenListAdapter(Context context, boolean isOpenList) {
        super();
        this.mContext = context;
        this.isOpenList = isOpenList;
        mTaxiApp = (TaxiApp) context.getApplicationContext();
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
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(mContext, R.layout.item_driver_task_open, null);

        JSONObject jData = getItem(position);
        AQuery aq = new AQuery(convertView);
        AQuery aqTmp;
        String type = TaskUtil.getTaskType(jData);

        // The help icon, the header and the header line are hidden first, so a recycled row shows
        // them only when this record asks for them.
        aq.id(R.id.img_silent_notification).gone();

        // set header
        aq.id(R.id.text_header).gone();
        aq.id(R.id.text_header_line).gone();
        // A record with isHeader true starts a section: specify, speedy, or one shared title for
        // reservation, airport and any other type.
        if (jData.optBoolean("isHeader")) {
            if (type.equals(TaskUtil.TASK_SPECIFY))
                aq.id(R.id.text_header).text(R.string.specify).visible();
            else if (type.equals(TaskUtil.TASK_SPEEDY))
                aq.id(R.id.text_header).text(R.string.speedy).visible();
            else
                aq.id(R.id.text_header).text(R.string.reservation_and_airport).visible();
            aq.id(R.id.text_header_line).visible();
        }

        // set silent push status
        if (isOpenList && jData.optString("query_type").equals("open")) {
            aq.id(R.id.img_silent_notification).visible().
                    clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://app.example/faq/0h7DgLL7"));
                            mContext.startActivity(intent);
                        }
                    });
        }

        JSONObject jPickUp = jData.optJSONObject("pick_up");
        aqTmp = aq.id(R.id.datetime);
        aqTmp.text(TimeDateFormat.getTaskDate(mContext, TaskUtil.getTaskTime(jData)));

        // Any type other than airport, reservation or speedy gets the assign icon.
        if (type.equals(TaskUtil.TASK_AIRPORT)) {
            aqTmp = aq.id(R.id.status);
            aqTmp.image(R.drawable.icon_airport_blue);
        } else if (type.equals(TaskUtil.TASK_RESERVATION)) {
            aqTmp = aq.id(R.id.status);
            aqTmp.image(R.drawable.icon_reservation_green);
        } else if (type.equals(TaskUtil.TASK_SPEEDY)) {
            aqTmp = aq.id(R.id.status);
            aqTmp.image(R.drawable.icon_speed_yellow);
        } else {
            aqTmp = aq.id(R.id.status);
            aqTmp.image(R.drawable.icon_assign);
        }

        if (TaskUtil.getNoteInList(mContext, jData).isEmpty()) {
            aqTmp = aq.id(R.id.tag);
            aqTmp.gone();
        } else {
            aqTmp = aq.id(R.id.tag).text(TaskUtil.getNoteInList(mContext, jData));
            aqTmp.visible();
        }

        aqTmp = aq.id(R.id.location);
        // Removes any line limit, so a long pickup address with the distance appended wraps fully.
        aqTmp.getTextView().setMaxLines(Integer.MAX_VALUE);
        aqTmp.text(TaskUtil.getPartialStartAddress(jData));

        aqTmp = aq.id(R.id.to);
        aqTmp.text(TaskUtil.getPartialToAddress(mContext, jData));

        // Specify tasks show a fixed label. Others show the acceptance count, which is 0 when the
        // field is missing.
        if (type.equals(TaskUtil.TASK_SPECIFY))
            aq.id(R.id.acceptance_count).text(R.string.specify_driver);
        else
            aq.id(R.id.acceptance_count).text(mContext.getString(R.string.task_open_acceptance_count,
                    Integer.toString(jData.optInt("acceptance_count"))));

        // With a known location, the pickup text is rewritten as the partial address, a space,
        // then the task_driver_distance text in parentheses.
        if (mLocation != null) {
            String distance = "(" + mContext.getString(R.string.task_driver_distance,
                    TaskUtil.getFormattedDistance(jPickUp, mLocation)) + ")";
            aq.id(R.id.location).text(TaskUtil.getPartialStartAddress(jData) + " " + distance);
        }

        aqTmp = aq.id(R.id.user_name);
        // The passenger name is always hidden in this list.
        aqTmp.gone();

        return convertView;
    }

    public void setData(JSONArray array) {
        data = array;
        notifyDataSetChanged();
    }

    /**
     * Stores the location with the data so the next redraw can compute distances; passing null
     * removes them.
     */
    public void setData(JSONArray array, Location location) {
        data = array;
        mLocation = location;
        notifyDataSetChanged();
    }
}
