/*
 * Lists message templates from a JSON array in item_message_template rows. Templates flagged
 * default show only their text. The others get a more button whose popup menu reports edit or
 * delete for that row's position to an OnMessageTemplateEditCallback. The rows come from this
 * class's own array, kept apart from GetMoreAdapter's state.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.callback.OnMessageTemplateEditCallback;

public class MessageTemplateAdapter extends GetMoreAdapter {
    private static final String TAG = "MessageTemplateAdapter";

    private JSONArray data = new JSONArray();
    private Context mContext;

    /**
     * Distinct from the get-more callback held by GetMoreAdapter; this one receives edit and
     * delete requests.
     */
    private OnMessageTemplateEditCallback callback;

    /**
     * Leaves mContext unset, and rows are inflated from mContext, so rows are built only by an
     * instance created with a Context.
     */
    public MessageTemplateAdapter(){}

    public MessageTemplateAdapter(Context context) {
        mContext = context;
    }

    public void setOnMessageTemplateCallback(OnMessageTemplateEditCallback callback) {
        this.callback = callback;
    }

    /**
     * Both forwarders drop the request when no callback is set.
     */
    protected void onDelete(int position) {
        if (this.callback != null)
            this.callback.onDelete(position);
    }

    protected void onEdit(int position) {
        if (this.callback != null)
            this.callback.onEdit(position);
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
            convertView = View.inflate(mContext, R.layout.item_message_template, null);
        }
        JSONObject result = getItem(position);
        final AQuery aq = new AQuery(convertView);

        aq.id(R.id.text_message).text(result.optString("message"));
        // optBoolean is false when the key is missing, so templates without the flag are editable.
        if (result.optBoolean("default"))
            aq.id(R.id.btn_more).gone();
        else {
            // The listener is reassigned on each bind, so a recycled button always reports the
            // position of the row it now shows.
            aq.id(R.id.btn_more).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(mContext, aq.id(R.id.btn_more).getView());
                    popup.getMenuInflater().inflate(R.menu.fav_location_menu, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The popup reuses the saved-location menu; any item other than its
                            // edit item goes to delete.
                            if (item.getItemId() == R.id.edit) {
                                onEdit(position);
                            }
                            else {
                                onDelete(position);
                            }
                            return true;
                        }
                    });
                }
            });
        }

        return convertView;
    }

    public void setData(JSONArray result) {
        data = result;
        notifyDataSetChanged();
    }
}
