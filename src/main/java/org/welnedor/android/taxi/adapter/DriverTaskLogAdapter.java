/*
 * Binds a driver's task history, a JSONArray of task objects, to list rows, choosing a status
 * label, icon and row background from each task's type and last status. getView fills in the time,
 * pickup, destination and passenger. It then sends SPECIFIED tasks through setStatus and all other
 * tasks through an inline status chain. Both paths end in updateView, which writes the status
 * text, its top icon and the row background. Drawing the last row calls the GetMoreAdapter
 * load-more hook, and setData replaces the list contents. The now field and the two DateFormat
 * instances are set once, at construction, and serve getDateString.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class DriverTaskLogAdapter extends GetMoreAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = DriverTaskLogAdapter.class.getSimpleName();

    /**
     * Starts empty so that getCount and getItem work before setData is called.
     */
    private JSONArray data = new JSONArray();
    private Context mContext;

    // Used to convert time as follows.
    // 09/02/2012 16:00:00 => today XX:XX
    // 09/02/2012 16:00:00 => 09/02 XX:XX
    // The variable "now" is the time when the adapter was created.
    private Time now = new Time();
    /**
     * dtf formats the full date and time in the device locale; dtfToday formats only the time, for
     * moments on the same day as now.
     */
    private DateFormat dtf = DateFormat.getDateTimeInstance();
    private DateFormat dtfToday = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    public DriverTaskLogAdapter(Context context) {
        mContext = context;
        // Fixes the reference moment once. getDateString compares against this instant, so "today"
        // does not move forward while the adapter lives.
        now.setToNow();
    }

    @Override
    public int getCount() {
        // A null array from setData yields an empty list.
        return data == null ? 0 : data.length();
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
        // Every time the last row is bound, the base class is asked to fetch more tasks.
        if (position == getCount() - 1) notifyOnGetMore();

        if (convertView == null) convertView = View.inflate(mContext, R.layout.task_log_item, null);

        // set data for each view
        JSONObject task = getItem(position);
        AQuery aq = new AQuery(convertView);
        AQuery aqTmp;

        JSONObject jPickUp = task.optJSONObject("pick_up");
        long taskTime = TaskUtil.getTaskTime(task);

        // time
        aqTmp = aq.id(R.id.datetime);
        aqTmp.text(TimeDateFormat.getTaskDate(mContext, taskTime));

        aqTmp = aq.id(R.id.location);
        // task_log_item_from is a format string that receives the pickup text.
        aqTmp.text(R.string.task_log_item_from, jPickUp.optString("text"));

        // isNull is true both for a missing key and for a JSON null, and either case clears the
        // destination text on a reused view.
        if (!task.isNull("to")) {
            JSONObject jTo = task.optJSONObject("to");
            aqTmp = aq.id(R.id.to);
            aqTmp.text(R.string.task_log_item_to, jTo.optString("text"));
        } else {
            aq.id(R.id.to).text("");
        }

        aqTmp = aq.id(R.id.driver_name);
        // The driver name is never shown in this list.
        aqTmp.gone();

        // The user row is shown whenever the "user" key exists and is not null.
        if (!task.isNull("user")) {
            JSONObject jUser = task.optJSONObject("user");
            aqTmp = aq.id(R.id.user_name);
            aqTmp.visible();
            aqTmp.text(jUser.optString("name"));
        } else {
            aqTmp = aq.id(R.id.user_name);
            aqTmp.gone();
        }

        aqTmp = aq.id(R.id.speedy_status);
        // The small speedy status line starts hidden and is shown again only for new non-SPECIFIED
        // tasks below.
        aqTmp.gone();

        // SPECIFIED tasks use setStatus, with its accept and reject states. Every other type uses
        // the chain below, where the accepted states are user_pick_accept and fcfw_accept. The
        // airport check comes after the reservation or speedy label, so it overrides that text and
        // background.
        if (task.optString("type").equals("SPECIFIED")) {
            aqTmp = aq.id(R.id.speedy_indicator);
            aqTmp.gone();
            // booking status
            setStatus(task, aq);
        } else {
            // FCFW task
            aq.id(R.id.speedy_indicator).visible().background(R.drawable.tag_speedyticket);

            // speedy / reservation_detail
            if (task.optBoolean("reservation"))
                aq.id(R.id.speedy_indicator).text(R.string.reservation_booking);
            else aq.id(R.id.speedy_indicator).text(R.string.speedy_booking);

            // airport
            if (task.optJSONObject("reservation_detail") != null && task.optJSONObject("reservation_detail").optBoolean("airport"))
                aq.id(R.id.speedy_indicator).text(R.string.reservation_airport_booking).
                        background(R.drawable.tag_fristwin);

            // show small status
            String status = task.optString("last_status");
            if (status.equals("new")) {
                // unfilled / filled
                aq.id(R.id.speedy_status).visible();
                // optInt returns 0 when acceptance_count is missing, so such a task shows the
                // waiting state.
                int acceptanceCount = task.optInt("acceptance_count");

                // With 0 acceptances the waiting text is shown. With 3, for example, the
                // apply-count format is filled with 3 and the row switches to the select state.
                if (acceptanceCount == 0) {
                    aq.id(R.id.speedy_status).text(R.string.speedy_user_pick_waiting);
                    updateView(aq, mContext.getString(R.string.task_status_waiting), R.drawable.icon_status_waiting, R.drawable.btn_light);
                } else {
                    aq.id(R.id.speedy_status).text(
                            String.format(mContext.getString(R.string.speedy_user_pick_apply_count),
                                    acceptanceCount));
                    updateView(aq, mContext.getString(R.string.task_status_select), R.drawable.icon_status_select, R.drawable.btn_light);
                }
            } else if (status.equals("user_pick_accept") || status.equals("fcfw_accept")) {
                updateView(aq, mContext.getString(R.string.task_status_accept), R.drawable.icon_status_accept, R.drawable.btn_light);
            } else if (status.equals("cancel")) {
                updateView(aq, mContext.getString(R.string.task_status_cancel), R.drawable.icon_status_reject, R.drawable.btn_light);
            } else if (status.equals("complete")) {
                updateView(aq, mContext.getString(R.string.task_status_complete), R.drawable.icon_status_completed, R.drawable.btn_light);
            } else if (status.equals("arrived")) {
                updateView(aq, mContext.getString(R.string.task_status_arrived), R.drawable.icon_status_accept, R.drawable.btn_light);
            } else {
                // An unknown status shows the raw status string itself, with the unread icon.
                updateView(aq, status, R.drawable.icon_status_unread, R.drawable.btn_light);
            }
        }

        return convertView;
    }

    /**
     * Maps a SPECIFIED task's last_status to a label, an icon and a background. Only "new" uses
     * the white colour resource as background; any unknown status falls back to the default label
     * on the gray background.
     */
    private void setStatus(JSONObject task, AQuery aq) {
        String status = task.optString("last_status");
        if (status.equals("new")) {
            updateView(aq, mContext.getString(R.string.task_status_unread), R.drawable.icon_status_unread, R.color.white);
        } else if (status.equals("accept")) {
            updateView(aq, mContext.getString(R.string.task_status_accept), R.drawable.icon_status_accept, R.drawable.btn_light);
        } else if (status.equals("reject")) {
            updateView(aq, mContext.getString(R.string.task_status_reject), R.drawable.icon_status_reject, R.drawable.btn_light);
        } else if (status.equals("cancel")) {
            updateView(aq, mContext.getString(R.string.task_status_cancel), R.drawable.icon_status_reject, R.drawable.btn_light);
        } else if (status.equals("complete")) {
            updateView(aq, mContext.getString(R.string.task_status_complete), R.drawable.icon_status_completed, R.drawable.btn_light);
        } else if (status.equals("arrived")) {
            updateView(aq, mContext.getString(R.string.task_status_arrived), R.drawable.icon_status_accept, R.drawable.btn_light);
        } else {
            updateView(aq, mContext.getString(R.string.task_status_default), R.drawable.icon_status_unread, R.drawable.btn_gray_bg);
        }
    }

    /**
     * Every status path ends here. The icon goes in the top slot of the four compound-drawable
     * positions, and bg is a resource id handed to background: callers pass drawable ids, plus one
     * colour id for new SPECIFIED tasks.
     */
    private void updateView(AQuery aq, String text, int icon, int bg) {
        aq.id(R.id.text_booking_status).text(text);
        aq.id(R.id.text_booking_status).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        aq.id(R.id.item).background(bg);
    }

    /**
     * Keeps the given array and redraws; null is accepted and shows an empty list.
     */
    public void setData(JSONArray array) {
        data = array;
        notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    private String getDateString(long millis) {
        // Compares the year and day of year of millis with now, both in the default time zone. A
        // moment on the same calendar day gives the "today" string with only the time; anything
        // else, such as a task from the previous day, gets the full date and time.
        Time time = new Time();
        time.set(millis);

        if (time.year == now.year && time.yearDay == now.yearDay)
            return mContext.getString(R.string.task_date_today, dtfToday.format(new Date(millis)));
        else
            return dtf.format(new Date(millis));
    }
}
