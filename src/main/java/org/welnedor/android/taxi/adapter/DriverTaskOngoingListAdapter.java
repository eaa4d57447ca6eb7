/*
 * Shows a driver's ongoing tasks as list rows, each built from one JSON task object. getView picks
 * an icon by the type that TaskUtil derives and fills in the passenger, pickup and destination. It
 * hides the acceptance-count, distance and silent-notification views, and shows a note line
 * assembled by getNote. setData replaces the backing array and redraws.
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
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class DriverTaskOngoingListAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = DriverTaskOngoingListAdapter.class.getSimpleName();

    /**
     * Starts empty so the adapter can be attached to a list before setData.
     */
    private JSONArray data = new JSONArray();
    private Context mContext;

    // The variable "now" is the time when the adapter was created.
    private Time now = new Time();
    private DateFormat dtf = DateFormat.getDateTimeInstance();
    private DateFormat dtfToday = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    public DriverTaskOngoingListAdapter(Context context) {
        mContext = context;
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
            convertView = View.inflate(mContext, R.layout.item_driver_task, null);

        JSONObject jData = getItem(position);
        AQuery aq = new AQuery(convertView);
        AQuery aqTmp;

        aqTmp = aq.id(R.id.img_silent_notification);
        // The silent-notification icon is hidden in every ongoing row.
        aqTmp.gone();

        String type = TaskUtil.getTaskType(jData);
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

        // The tag view shows the combined note, and is hidden when that is empty.
        if (getNote(jData).isEmpty()) {
            aqTmp = aq.id(R.id.tag);
            aqTmp.gone();
        } else {
            // getNote is computed again here to supply the text.
            aqTmp = aq.id(R.id.tag).text(getNote(jData));
            aqTmp.visible();
        }

        JSONObject jUser = jData.optJSONObject("user");
        aqTmp = aq.id(R.id.user_name);
        aqTmp.text(jUser.optString("name"));

        aqTmp = aq.id(R.id.location);
        aqTmp.text(jPickUp.optString("text"));

        // A missing or null destination clears the text, so a reused row does not show the
        // previous task's destination.
        if (!jData.isNull("to")) {
            JSONObject jTo = jData.optJSONObject("to");
            aqTmp = aq.id(R.id.to);
            aqTmp.text(jTo.optString("text"));
        } else {
            aqTmp = aq.id(R.id.to);
            aqTmp.text("");
        }

        aqTmp = aq.id(R.id.acceptance_count);
        // The acceptance count and the distance are hidden in every ongoing row.
        aqTmp.gone();

        aqTmp = aq.id(R.id.distance);
        aqTmp.gone();

        return convertView;
    }

    public void setData(JSONArray array) {
        data = array;
        notifyDataSetChanged();
    }

    /**
     * Joins the tag label, budget, extra tips and free note, with a space in front of each piece
     * after the first. It then trims the result and turns every space into a full-width comma,
     * including spaces inside the pieces. For example, pieces "A", "B" and "C" give "A，B，C". When
     * everything is empty the result is "", and the tag view is hidden.
     */
    private String getNote(JSONObject jTask) {
        String note = "";

        // TAG
        String tag = jTask.optString("tag");
        // isNull is checked as well, because optString on a JSON null returns the text "null"
        // rather than an empty string.
        if (!jTask.isNull("tag") && !tag.isEmpty())
            note = TagUtil.getStringFromTag(mContext, tag);

        // Budget
        String budget = "";
        if (!jTask.isNull("reservation_detail")) {
            JSONObject jReservationDetail = jTask.optJSONObject("reservation_detail");
            // has() is also true for a JSON null budget, in which case optInt yields 0.
            if (jReservationDetail.has("budget"))
                budget = " " + mContext.getString(R.string.task_budget, jReservationDetail.optInt("budget"));
        }

        // Extra
        String extraText = "";
        String extra = jTask.optString("extra");
        if (!jTask.isNull("extra") && !extra.isEmpty())
            extraText = " " + mContext.getString(R.string.extra_tips) + extra;

        // Note
        String noteText = " " + jTask.optString("note");

        // noteText always carries a leading space, so a missing note adds nothing once the result
        // is trimmed.
        note = note + budget + extraText + noteText;
        note = note.trim().replace(" ", "，");
        return note;
    }
}
