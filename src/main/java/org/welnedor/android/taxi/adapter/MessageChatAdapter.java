/*
 * Renders a JSON array of chat messages into item_message_chat_item rows, each holding a question
 * layout and a reply layout of which only one is shown. An entry whose user field is missing or
 * null is drawn as a question, and any other entry as a reply, with the message text and a date
 * that TimeDateFormat formats from create_at. setData replaces the array and refreshes the list.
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

public class MessageChatAdapter extends BaseAdapter {
    private static final String TAG = "MessageChatAdapter";

    private JSONArray data = new JSONArray();
    private Context mContext;

    public MessageChatAdapter(Context context) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_message_chat_item, null);
        }
        final JSONObject result = getItem(position);
        AQuery aq = new AQuery(convertView);

        // Both layouts are hidden first, so a recycled row never shows the side used by its
        // previous message.
        aq.id(R.id.layout_question).gone();
        aq.id(R.id.layout_reply).gone();

        String message = result.optString("message");
        // optLong yields 0 when create_at is absent.
        String date = TimeDateFormat.getTaskDate(mContext, result.optLong("create_at"));
        if (result.isNull("user")) {
            aq.id(R.id.layout_question).visible();
            aq.id(R.id.text_question).text(message);
            aq.id(R.id.text_question_date).text(date);
        }
        else {
            aq.id(R.id.layout_reply).visible();
            aq.id(R.id.text_reply).text(message);
            aq.id(R.id.text_reply_date).text(date);
        }

        return convertView;
    }

    public void setData(JSONArray result) {
        data = result;
        notifyDataSetChanged();
    }
}
