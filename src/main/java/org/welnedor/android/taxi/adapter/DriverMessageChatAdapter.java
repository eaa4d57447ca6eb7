/*
 * Renders a message thread from a JSON array as chat rows. Each item's message and create_at time
 * go into either a question block or a reply block, chosen by whether the item has a driver value.
 * Rows are inflated once and reused.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.TimeDateFormat;

//FIXME:[WARNING] getview cause layout, should use holder
public class DriverMessageChatAdapter extends BaseAdapter {

    private static final String TAG = DriverMessageChatAdapter.class.getSimpleName();

    private Context mContext;
    private JSONArray data = new JSONArray();

    /**
     * Constructor
     */

    public DriverMessageChatAdapter(Context context) {

        mContext = context;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            convertView = View.inflate(mContext, R.layout.item_message_chat_item, null);
        }

        JSONObject item = getItem(position);
        AQuery aq = new AQuery(convertView);

        (aq.id(R.id.layout_question)).gone();
        // Both blocks are hidden first and exactly one is shown below, so a reused row never keeps
        // the block from its previous item.
        aq.id(R.id.layout_reply).gone();

        String message = item.optString("message");
        // create_at is formatted once and used by whichever block is shown; a missing value is
        // passed as 0.
        String formattedDate = TimeDateFormat.getTaskDate(mContext, item.optLong("create_at"));

        // An item whose driver value is absent or null goes to the question block; any other
        // driver value, even an empty string, makes it a reply.
        if (item.isNull("driver")) {
            //question
            (aq.id(R.id.layout_question)).visible();
            (aq.id(R.id.text_question)).text(message);
            (aq.id(R.id.text_question_date)).text(formattedDate);


        } else {
            //reply
            (aq.id(R.id.layout_reply)).visible();
            (aq.id(R.id.text_reply)).text(message);
            (aq.id(R.id.text_reply_date)).text(formattedDate);
        }


        return convertView;
    }


    public void setData(JSONArray data) {
        this.data = data;

        notifyDataSetChanged();
    }

}
