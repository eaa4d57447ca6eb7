/*
 * Feeds a list from a JSON array of system messages, one row per array entry. setData swaps the
 * array and refreshes the list. getView then inflates or reuses a row and fills in the message
 * text and formatted creation time. The entry's type decides whether the row shows a donate link,
 * which opens the hosting activity's donate screen, or an update link, which opens the app's store
 * page.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class SystemMessageListAdapter extends BaseAdapter {

  private static final String TAG = "SystemMessageListAdapter";

  private JSONArray data = new JSONArray();
  private Context mContext;

  public SystemMessageListAdapter(Context ctx) {
    mContext = ctx;
  }

  @Override public int getCount() {
    // Setting a null array through setData gives an empty list rather than a crash.
    if (data != null) {
      return data.length();
    } else {
      return 0;
    }
  }

  @Override public JSONObject getItem(int i) {
    return data.optJSONObject(i);
  }

  @Override public long getItemId(int i) {
    return 0;
  }

  @Override public View getView(int i, View convertView, ViewGroup viewGroup) {
    if (convertView == null) {
      convertView = View.inflate(mContext, R.layout.item_system_message, null);
    }
    // optJSONObject returns null for an entry that is not an object, and the lines below
    // dereference it, so every array element must be a JSON object.
    final JSONObject systemObj = getItem(i);
    AQuery aq = new AQuery(convertView);
    aq.id(R.id.text_message).text(systemObj.optString("message"));
    String dateString = TimeDateFormat.getTaskDate(mContext, systemObj.optLong("create_at"));
    aq.id(R.id.text_time).text(dateString);
    // Both links are hidden before the type check because rows are recycled; without this a reused
    // row could keep a link from the message it showed before.
    aq.id(R.id.text_update).gone();
    aq.id(R.id.text_donate).gone();

    String type = systemObj.optString("type");

    if (type.equals("DONATE")) {
      aq.id(R.id.text_donate).visible().clicked(new View.OnClickListener() {
        // Requires the adapter's context to be a DriverBaseActivity; otherwise the click throws
        // ClassCastException.
        @Override public void onClick(View view) {
          ((DriverBaseActivity)mContext).startDonateMenuFragment();
        }
      });
    } else if (type.equals("APP_UPDATE")) {
      aq.id(R.id.text_update).visible().clicked(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.welnedor.android.taxi"));
          mContext.startActivity(intent);
        }
      });
    }

    return convertView;
  }

  public void setData(JSONArray data) {
    this.data = data;
    notifyDataSetChanged();
  }
}
