/*
 * Renders search results in the search_item layout; each result is a JSON object with a name, a
 * distance and an id. For ids that TaxiUtil.isDriver accepts, the row shows the driver avatar. The
 * name colour, avatar opacity and status icon depend on whether the driver is online and
 * available, and an online, available driver may also show a taxiline name. Every row then gets
 * its average rank from LayoutUtil and an in-app payment tag when the item's vip_feature enables
 * it. setData replaces the array and triggers a redraw.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.TaxiUtil;

public class SearchAdapter extends BaseAdapter {
	
	private static final String TAG = "SearchAdapter";
	private Context mContext;
	/**
	 * Shows at most one decimal and drops trailing zeros, e.g. 3.0 becomes "3" and 2.46 becomes
	 * "2.5".
	 */
	DecimalFormat daysFormatter = new DecimalFormat("#.#");
	
	/**
	 * Starts empty. setData may set it to null, and getCount then returns 0.
	 */
	private JSONArray data;
	
	public SearchAdapter(Context context) {
		data = new JSONArray();
		mContext = context;
	}
	
	@Override
	public int getCount() {
		if(data != null) {
			return data.length();
		}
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
		
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.search_item, null);
		}
		final JSONObject item = getItem(position);
		
		AQuery aq = new AQuery(convertView);
		
		//name.
		aq.id(R.id.name).text(item.optString("name"));
		// The distance string is put into the distance_km resource as-is. When the key is missing,
		// optString supplies "".
		aq.id(R.id.distance).text(mContext.getString(R.string.distance_km, item.optString("distance")));
		
		String id = item.optString("id");
		
		String photo = null;
		if(!item.isNull("photo")) {
			if(!item.optJSONObject("photo").isNull("photo")) {
				photo = item.optJSONObject("photo").optString("photo");
			}
		}
		
		// Hidden first, because the recycled row may come from a driver that showed one. It
		// becomes visible again only for an online, available driver with a non-empty taxiline
		// name.
		aq.id(R.id.taxiline).gone();
		
		// Only driver ids get the avatar, the status views and the name styling below.
		if(TaxiUtil.isDriver(id)) {
		  aq.id(R.id.avatar_taxiline).gone();
		  aq.id(R.id.avatar_driver).visible();
		  
		  LayoutUtil.setDriverAvatar(aq.id(R.id.avatar_driver).getImageView(), item);
		  
		  boolean available = TaxiUtil.isAvailable(item);
		  TextView name = aq.id(R.id.name).getTextView();
		  // There are three states. Online and available gives a black name, full opacity and the
		  // "on" icon. Online but unavailable shows the "unavailable" label. Offline shows the
		  // "offline" label. The last two both grey the name, halve the avatar opacity and use the
		  // "off" icon.
		  if(TaxiUtil.isOnline(item)) {
		    aq.id(R.id.offline).gone();
		    name.setTextColor(mContext.getResources().getColor(android.R.color.black));
		    aq.id(R.id.avatar_driver).getImageView().setAlpha(1.0f);
		    if (available) {
		    	aq.id(R.id.unavailable).gone();
		    	name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_status_on, 0, 0, 0);
		    	if(item.has("taxiline")){
		    		String taxiline = item.optJSONObject("taxiline").optString("name");
		    		// An empty taxiline name leaves the label hidden.
		    		if(taxiline.length() > 0){
		    			aq.id(R.id.taxiline).text(taxiline).visible();
		    		}
		    	}
		    }
		    else {
		    	aq.id(R.id.offline).gone();
		    	aq.id(R.id.unavailable).visible();
			    name.setTextColor(mContext.getResources().getColor(R.color.text_color_disable));
			    aq.id(R.id.avatar_driver).getImageView().setAlpha(0.5f);
			    name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_status_off, 0, 0, 0);
		    }
		  } else {
		    aq.id(R.id.offline).visible();
		    aq.id(R.id.unavailable).gone();
		    name.setTextColor(mContext.getResources().getColor(R.color.text_color_disable));
		    aq.id(R.id.avatar_driver).getImageView().setAlpha(0.5f);
		    name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_status_off, 0, 0, 0);
		  }
			
		}
		
		LayoutUtil.setAvgRank(aq, item);
		
		// inapp payment
    aq.id(R.id.text_inapp_payment).gone();
    // The tag is hidden just above and shown only when vip_feature is present and its
    // inapp_payment flag is true.
    if(!item.isNull("vip_feature")) {
      if(item.optJSONObject("vip_feature").optBoolean("inapp_payment")) {
        aq.id(R.id.text_inapp_payment).visible();
      }
    }

		return convertView;
	}
	
	/**
	 * Converts TaxiUtil.getTimePastByHour into an hours-ago label. A result of Double.MAX_VALUE is
	 * treated as unknown and returns the fallback text.
	 */
	private String getTimePastString(JSONObject item) {
		
		double days = TaxiUtil.getTimePastByHour(item);
		
		if(days < Double.MAX_VALUE) {
			return (daysFormatter.format(days) + " 小時前");
		}
		else {
			return "不可知";
		}
	}
	
	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

}
