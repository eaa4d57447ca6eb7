/*
 * Binds passenger comments from a JSON array into reused rows that show the driver's name, a date
 * from TimeDateFormat.getCommentHiddenDate, the comment text and a rating bar set from rank. The
 * rank is read with optInt, so a missing rank shows zero stars and a rank of 4.5 shows as 4.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.text.DateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.TimeDateFormat;

//FIXME:[WARNING] getview cause layout, should use holder
public class CommentAdapter extends BaseAdapter {

    private static final String TAG = CommentAdapter.class.getSimpleName();

    private Context mContext;
    private JSONArray data = new JSONArray();
    private DateFormat df;

    /**
     * Constructor
     */

    public CommentAdapter(Context context) {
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

        // A recycled row is filled again field by field below, so every path must set each field,
        // including the branches that set empty text.
        if (convertView == null)
            convertView = View.inflate(mContext, R.layout.comment_content_passenger, null);


        JSONObject mComment = getItem(position);

        AQuery aq = new AQuery(convertView);

        // isNull is true both for a missing key and for a JSON null, so either case clears the
        // name.
        if (!mComment.isNull("driver")) {
            JSONObject driver = mComment.optJSONObject("driver");
            aq.id(R.id.name).text(driver.optString("name"));
        } else {
            aq.id(R.id.name).text("");
        }

        // optLong gives 0 when time is missing, and that 0 is passed on unchanged.
        aq.id(R.id.date).text(TimeDateFormat.getCommentHiddenDate(mContext, mComment.optLong("time")));

        // On Android, optString turns a JSON null into the text "null", so this isNull check is
        // what leaves the field blank instead.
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
