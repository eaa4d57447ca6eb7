/*
 * Shows comments from a JSON array, each row giving the commenter's name, a date-only time in the
 * default locale format, the comment text and a rating from rank. Drawing the last row calls
 * notifyOnGetMore, inherited from GetMoreAdapter, so reaching the end of the list sends that
 * signal.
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
public class DriverChooseCommentAdapter extends GetMoreAdapter {

    private static final String TAG = DriverChooseCommentAdapter.class.getSimpleName();

    private Context mContext;
    private JSONArray data = new JSONArray();
    private DateFormat df;

    /**
     * Constructor
     */

    public DriverChooseCommentAdapter(Context context) {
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

        // With 20 rows this fires when position 19 is drawn, and again every time that row is
        // redrawn; with no rows the target is -1, so it never fires.
        if (position == getCount() - 1)
            notifyOnGetMore();

        if (convertView == null)
            convertView = View.inflate(mContext, R.layout.comment_content, null);

        JSONObject mComment = getItem(position);
        AQuery aq = new AQuery(convertView);
        // Each item must hold a user object, because optJSONObject("user") is used without a null
        // check.
        aq.id(R.id.name).text(mComment.optJSONObject("user").optString("name"));
        // time is read as epoch milliseconds with optLong, so a missing value is formatted as
        // epoch 0.
        aq.id(R.id.date).text(df.format(new Date(mComment.optLong("time"))));

        if (!mComment.isNull("comment"))
            aq.id(R.id.comment).text(mComment.optString("comment"));
        else
            aq.id(R.id.comment).text("");

        (aq.id(R.id.rating).getRatingBar()).setRating(mComment.optInt("rank"));
        return convertView;
    }


    public void setData(JSONArray data) {
        this.data = data;

        notifyDataSetChanged();
    }
}
