/*
 * Binds a JSON array of saved locations to fav_location_item rows, showing each entry's name,
 * address text and optional note. setData swaps the array and refreshes the list, and
 * setShowNearestItem marks row 0 as nearest on later binds. When built with showActionButton, each
 * row gets a more icon whose popup menu reports edit or delete for that row's position to the
 * ActionListener given to setActionListener.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.PopupMenu;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;

public class FavLocationAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "FavLocationAdapter";

	private JSONArray data = new JSONArray();

	private Context mContext;
	private ActionListener actionListener;
	/**
	 * Affects only row 0, and only on binds after it is set, because setShowNearestItem does not
	 * call notifyDataSetChanged.
	 */
	private boolean showNearestItem = false;
	private boolean showActionButton;

	/**
	 * Both callbacks receive the row's adapter position, not the JSON entry.
	 */
	public static interface ActionListener {
		void onDel(int position);
		void onEdit(int position);
	}

	public FavLocationAdapter(Context context, boolean showActionButton) {
		mContext = context;
		this.showActionButton = showActionButton;
	}

	@Override
	public int getCount() {
			// A null array passed to setData yields an empty list instead of failing.
			if (data != null)
				return data.length();
			else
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.fav_location_item, null);
		}
		final JSONObject result = getItem(position);
        final AQuery aq =  new AQuery(convertView);

        // With the flag on, row 0 reads like "Home（nearest）": the localized nearest string is
        // wrapped in full-width parentheses.
        if (showNearestItem && position == 0)
        aq.id(R.id.text_name).text(result.optString("name") + "（" +mContext.getString(R.string.nearest) + "）");
		else  aq.id(R.id.text_name).text(result.optString("name"));
		aq.id(R.id.text_addr).text(result.optString("text"));
		// optString gives an empty string for a missing key, so rows without a note hide the view.
		// Otherwise the note is prefixed with the hint label and made visible again, which
		// recycled rows need.
		if (result.optString("note") != null && result.optString("note").isEmpty())
		    aq.id(R.id.text_note).gone();
		else
		    aq.id(R.id.text_note).text(mContext.getString(R.string.fav_address_hint) + "：" + result.optString("note")).visible();

		// Every bind sets the icon's visibility and listener explicitly, since a recycled row may
		// carry the previous row's state.
		if (showActionButton) {
            aq.id(R.id.img_more).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(mContext, aq.id(R.id.img_more).getView());
                    popup.getMenuInflater().inflate(R.menu.fav_location_menu, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Any menu item other than edit is treated as delete, and returning
                            // true marks the click as handled.
                            if (item.getItemId() == R.id.edit) {
                                actionListener.onEdit(position);
                            }
                            else {
                                actionListener.onDel(position);
                            }
                            return true;
                        }
                    });
                }
            });
        }
        else {
            aq.id(R.id.img_more).gone();
        }

         return convertView;
	}

	public void setData(JSONArray result) {
		data = result;
		notifyDataSetChanged();
	}

    public void setShowNearestItem(boolean value) {
        showNearestItem = value;
    }

    public void setActionListener(ActionListener listener) {
	    this.actionListener = listener;
    }
}
