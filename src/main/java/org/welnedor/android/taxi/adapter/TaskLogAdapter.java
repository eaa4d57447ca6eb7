/*
 * Renders taxi task records from a JSON array as rows showing pickup time, origin, optional
 * destination, driver name and a booking status badge. getView reads the task and splits on its
 * type. SPECIFIED tasks get their badge from setStatus. Every other type shows a booking tag and
 * takes its badge from last_status and the acceptance count. Both paths end in updateView, which
 * writes the text, the top icon and the row background. setData replaces the whole array.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class TaskLogAdapter extends BaseAdapter {

  private static final String TAG = "TaskLogAdapter";

  private JSONArray data = new JSONArray();
  private Context mContext;
  /**
   * Set once in the constructor; getDateString compares against it, so "today" means the day the
   * adapter was created, not the day a row is drawn.
   */
  private android.text.format.Time now = new android.text.format.Time();
  private DateFormat dtf = DateFormat.getDateTimeInstance();
  private DateFormat dtfToday = DateFormat.getTimeInstance(DateFormat.MEDIUM);

  public TaskLogAdapter(Context ctx) {
    mContext = ctx;
    now.setToNow();
  }

  @Override public int getCount() {
    return data == null ? 0 : data.length();
  }

  @Override public JSONObject getItem(int i) {
    return data.optJSONObject(i);
  }

  @Override public long getItemId(int i) {
    return 0;
  }

  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    if (view == null) {
      view = View.inflate(mContext, R.layout.task_log_item, null);
    }
    final JSONObject taskObj = getItem(i);
    AQuery aq = new AQuery(view);
    JSONObject pickupObj = taskObj.optJSONObject("pick_up");
    long pickupTime = TaskUtil.getTaskTime(taskObj);

    aq.id(R.id.datetime).text(TimeDateFormat.getTaskDate(mContext, pickupTime));

    aq.id(R.id.location).text(R.string.task_log_item_from, pickupObj.optString("text"));

    // isNull is true both when "to" is absent and when it is JSON null; either way the destination
    // is cleared so a recycled row does not show a previous task's destination.
    if (!taskObj.isNull("to")) {
      JSONObject destinationObj = taskObj.optJSONObject("to");
      aq.id(R.id.to).text(R.string.task_log_item_to, destinationObj.optString("text"));
    } else {
      aq.id(R.id.to).text("");
    }

    aq.id(R.id.user_name).gone();

    // The name is shown only when a driver object exists and is hidden otherwise, so recycled rows
    // lose a stale name.
    if (taskObj.optJSONObject("driver") != null) {
      aq.id(R.id.driver_name).visible();
      JSONObject driver = taskObj.optJSONObject("driver");
      aq.id(R.id.driver_name).text(driver.optString("name"));
    } else {
      aq.id(R.id.driver_name).gone();
    }

    // Hidden by default; only the non-SPECIFIED "new" branch below makes it visible again.
    aq.id(R.id.speedy_status).gone();

    if (taskObj.optString("type").equals("SPECIFIED")) {
      // specified
      aq.id(R.id.speedy_indicator).gone();
      setStatus(taskObj, aq);
    } else {
      // Default tag for non-SPECIFIED tasks; the reservation flag then picks between reservation
      // and speedy text.
      aq.id(R.id.speedy_indicator).visible().background(R.drawable.tag_speedyticket);
      if (taskObj.optBoolean("reservation")) {
        aq.id(R.id.speedy_indicator).text(R.string.reservation_booking);
      } else {
        aq.id(R.id.speedy_indicator).text(R.string.speedy_booking);
      }


      // Airport reservations override both the text and the background set just above, so this
      // check must stay after them.
      if (taskObj.optJSONObject("reservation_detail") != null
        && taskObj.optJSONObject("reservation_detail").optBoolean("airport")) {
        aq.id(R.id.speedy_indicator).text(R.string.reservation_airport_booking);
        aq.id(R.id.speedy_indicator).background(R.drawable.tag_fristwin);
      }

      String last_status = taskObj.optString("last_status");

      if (last_status.equals("new")){
        aq.id(R.id.speedy_status).visible();
        // A missing count reads as 0, which shows the waiting badge; for example, 3 acceptances
        // formats the apply-count string with 3 and shows the select badge.
        int count = taskObj.optInt("acceptance_count");
        if (count == 0) {
          aq.id(R.id.speedy_status).text(R.string.speedy_user_pick_waiting);
          updateView(aq, mContext.getString(R.string.task_status_waiting), R.drawable.icon_status_waiting, R.drawable.btn_light);
        } else {
          aq.id(R.id.speedy_status).text(String.format(mContext.getString(R.string.speedy_user_pick_apply_count), count));
          updateView(aq, mContext.getString(R.string.task_status_select), R.drawable.icon_status_select, R.drawable.btn_light);
        }

      } else {
        // user_pick_accept and fcfw_accept both show the accepted badge.
        if (last_status.equals("user_pick_accept") || last_status.equals("fcfw_accept")) {
          updateView(aq, mContext.getString(R.string.task_status_accept), R.drawable.icon_status_accept, R.drawable.btn_light);
        } else if (last_status.equals("cancel")) {
          updateView(aq, mContext.getString(R.string.task_status_cancel),  R.drawable.icon_status_reject, R.drawable.btn_light);
        } else if (last_status.equals("complete")) {
          updateView(aq, mContext.getString(R.string.task_status_complete), R.drawable.icon_status_completed, R.drawable.btn_light);
        } else if (last_status.equals("arrived")) {
          updateView(aq, mContext.getString(R.string.task_status_arrived), R.drawable.icon_status_accept, R.drawable.btn_light);
        } else {
          // Statuses not listed above are shown as the raw status string with the unread icon; a
          // missing status gives empty text.
          updateView(aq, last_status, R.drawable.icon_status_unread, R.drawable.btn_light);

        }
      }
    }

    return view;
  }

  /**
   * Maps the last_status of a SPECIFIED task to a badge. Unlike the other path it also handles
   * accept and reject. Anything unmatched, including a missing status read as an empty string,
   * falls back to the default text on a gray background.
   */
  private void setStatus(JSONObject userTaskObj, AQuery aq) {
    String last_status = userTaskObj.optString("last_status");
    if (last_status.equals("new")) {
      updateView(aq, mContext.getString(R.string.task_status_unread), R.drawable.icon_status_unread, R.color.white);
    } else if (last_status.equals("accept")) {
      updateView(aq, mContext.getString(R.string.task_status_accept), R.drawable.icon_status_accept, R.drawable.btn_light);
    } else if (last_status.equals("reject")) {
      updateView(aq, mContext.getString(R.string.task_status_reject), R.drawable.icon_status_reject, R.drawable.btn_light);
    } else if (last_status.equals("cancel")) {
      updateView(aq, mContext.getString(R.string.task_status_cancel), R.drawable.icon_status_reject, R.drawable.btn_light);
    } else if (last_status.equals("complete")) {
      updateView(aq,mContext.getString(R.string.task_status_complete), R.drawable.icon_status_completed, R.drawable.btn_light);
    } else if (last_status.equals("arrived")) {
      updateView(aq, mContext.getString(R.string.task_status_arrived), R.drawable.icon_status_accept, R.drawable.btn_light);
    } else {
      updateView(aq, mContext.getString(R.string.task_status_default), R.drawable.icon_status_unread, R.drawable.btn_gray_bg);
    }
  }

  private void updateView(AQuery aq, String text, int iconRes, int bgRes) {
    aq.id(R.id.text_booking_status).text(text);
    // The icon goes in the top slot, above the status text, and the zeros clear the other three
    // slots.
    aq.id(R.id.text_booking_status).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
    aq.id(R.id.item).background(bgRes);
  }

  public void setData(JSONArray data) {
    this.data = data;
    notifyDataSetChanged();
  }

  private String getDateString(long timestamp) {
    Time formatted = new Time();
    formatted.set(timestamp);
    // A timestamp counts as today only if its year and day-of-year both match; a time from this
    // afternoon gives the today string around a medium time, while yesterday gives the full date
    // and time.
    if (formatted.year == now.year && formatted.yearDay == now.yearDay) {
      return mContext.getString(R.string.task_date_today, dtfToday.format(new Date(timestamp)));
    } else {
      return dtf.format(new Date(timestamp));
    }
  }

}
