/*
 * Shows tags from a JSON array as rows of name and info text, with a check image on the one row
 * whose index was passed to setData; setData always changes the data and the selection together,
 * then asks the list to redraw.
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

//FIXME:[WARNING] getview cause layout, should use holder
public class ChooseTagListAdapter extends BaseAdapter {

	private static final String TAG = ChooseTagListAdapter.class.getSimpleName();

	private Context mContext;
	private JSONArray data = new JSONArray();
	/**
	 * Index of the selected row; it stays 0 until setData runs, so the first row shows as selected
	 * by default.
	 */
	private int mPosition;

	/**
	 * Constructor
	 */

	public ChooseTagListAdapter(Context context) {
		this.mContext = context;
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

		JSONObject mTag = getItem(position);

		// convertView is not reused here; each call inflates a fresh row.
		View mRowLayout = View.inflate(mContext, R.layout.item_choose_tag, null);
		AQuery aq = new AQuery(mRowLayout);

        (aq.id(R.id.text_name)).text(mTag.optString("name"));
        aq.id(R.id.text_info).text(mTag.optString("info"));
		if(position == mPosition){
            aq.id(R.id.img_select).visible();
		}else{
            // invisible keeps the image's space, so selected and unselected rows keep the same
            // layout.
            aq.id(R.id.img_select).invisible();
		}
		
		return mRowLayout;
	}

	public void setData(JSONArray data, int position) {
		this.data = data;
		this.mPosition = position;
		notifyDataSetChanged();
	}

}
