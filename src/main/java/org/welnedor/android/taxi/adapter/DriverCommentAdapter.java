/*
 * Shows comments from a JSON array with the commenter's name, a date-only time, the comment text,
 * a rating from rank and, when the comment has a reply, the reply's date and text. Drawing the
 * last row calls notifyOnGetMore from GetMoreAdapter, as the other get-more lists do.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;

//FIXME:[WARNING] getview cause layout, should use holder
public class DriverCommentAdapter extends GetMoreAdapter {

    private static final String TAG = DriverCommentAdapter.class.getSimpleName();

    private Context mContext;
    private JSONArray data = new JSONArray();
    private DateFormat df;

    /**
     * Constructor
     */

    public DriverCommentAdapter(Context context) {
        df = DateFormat.getDateInstance();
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

        // getCount()-1 is the last index, so this runs whenever the final row is bound, redraws
        // included; an empty list gives -1, which no position matches.
        if (position == getCount()-1) {
            notifyOnGetMore();
        }

        if (convertView == null)
            convertView = View.inflate(mContext, R.layout.comment_reply, null);

        JSONObject mComment = getItem(position);

        AQuery aq = new AQuery(convertView);
        // Every item needs a user object, because it is dereferenced directly.
        aq.id(R.id.name).text(mComment.optJSONObject("user").optString("name"));
        aq.id(R.id.date).text(df.format(new Date(mComment.optLong("time"))));

        if (!mComment.isNull("comment"))
            aq.id(R.id.comment).text(mComment.optString("comment"));
        else
            aq.id(R.id.comment).text("");

        (aq.id(R.id.rating).getRatingBar()).setRating(mComment.optInt("rank"));

        //reply
        if (mComment.isNull("reply_time")) {
            // reply_time decides whether the reply block shows: a missing or null value hides it;
            // otherwise the block shows the reply date wrapped in parentheses and the
            // reply_comment text.
            aq.id(R.id.reply_layout).gone();
        } else {
            aq.id(R.id.reply_layout).visible();
            aq.id(R.id.reply_date).text("(" + df.format(new Date(mComment.optLong("reply_time"))) + ")");
            aq.id(R.id.reply_comment).text(mComment.optString("reply_comment"));
        }

        return convertView;
    }


    public void setData(JSONArray data) {
        this.data = data;

        notifyDataSetChanged();
    }
}
