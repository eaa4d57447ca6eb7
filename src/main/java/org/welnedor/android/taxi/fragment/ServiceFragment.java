/*
 * Shows the details of one service entry that arrives as JSON. onCreate parses it into a Service.
 * onViewCreated binds that Service to the inflated layout. onActivityCreated fetches the driver's
 * comments and appends them below. Every later callback reads the Service built in onCreate, so it
 * must exist before the view is bound. Buttons are wired by method name to call, booking, comment
 * and showDriverLocation; booking and comment open the login screen instead when TaxiApp has no
 * provider.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.util.ArrayApiCallback;

/**
 * A subclass can override initService to build its own Service from jsonItem.
 */
public class ServiceFragment extends Fragment {
	protected static final String TAG = ServiceFragment.class.getSimpleName();

	private AQuery aq;
	protected JSONObject jsonItem;	//json from API
	protected Service service;	//internal actionable data object
	/**
	 * Uses the default locale's date style to format each comment's timestamp in the comments
	 * callback.
	 */
	private DateFormat df = DateFormat.getDateInstance();
	private TaxiApp mTaxiApp;

	/**
	 * The JSON goes into the arguments Bundle as a string because a Bundle cannot hold a
	 * JSONObject. onCreate parses it back, so it also survives fragment re-creation.
	 */
	public static ServiceFragment newInstance(JSONObject item) {
		ServiceFragment fragment = new ServiceFragment();
		Bundle args = new Bundle();
		args.putString("item", item.toString());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			jsonItem = new JSONObject(getArguments().getString("item"));
			Log.d(TAG, "service "+jsonItem.toString(2));
			// Only runs when parsing succeeds. The lines after the catch still read service.id.
			initService();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This field AQuery is bound to the activity, so the comments callback can find views such
		// as comment_layout anywhere in the activity's hierarchy.
		aq = new AQuery(getActivity());
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackScreenName("/Service/"+this.service.id);
	}

	protected void initService() {
		this.service = new Service(jsonItem);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.service, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This local AQuery is scoped to the fragment's own view and shadows the activity-wide
		// field for the rest of this method.
		AQuery aq = new AQuery(view);
		if (service.isAvailable()) {
			aq.id(R.id.offline).gone();
		} else {
			aq.id(R.id.offline).visible();
		}
		aq.id(R.id.name).text(service.name);
		aq.id(R.id.distance).text(getString(R.string.service_distance,
				service.distance));
		aq.id(R.id.phone).text(service.phone);
		aq.id(R.id.plate).text(service.plate);
		aq.id(R.id.model).text(service.model);
		aq.id(R.id.note).text(getNote());
		// AQuery calls these handlers by their string names through reflection, so the target
		// methods must stay public, take no arguments and keep these exact names.
		aq.id(R.id.call).clicked(this, "call");
		aq.id(R.id.booking).clicked(this, "booking");
		aq.id(R.id.comment).clicked(this, "comment");
		// The location area only becomes clickable when the service has coordinates.
		if (service.loc != null) {
			aq.id(R.id.locationholder).clicked(this, "showDriverLocation");
		}

		if(service.isDriver()){
			// With no photo URL, a Facebook account's avatar falls back to a URL built from the id
			// with its first three characters removed.
			if (service.isFacebookAccount()) {
				if (service.photo != null)
					aq.id(R.id.avatar).image(service.photo);
				else
					aq.id(R.id.avatar).image("http://graph.facebook.com/"+service.id.substring(3)+"/picture?type=large");
				aq.id(R.id.avatar).getImageView().setScaleType(ScaleType.CENTER_CROP);
			} else if (service.photo != null) {
				aq.id(R.id.avatar).image(service.photo);
				aq.id(R.id.avatar).getImageView().setScaleType(ScaleType.CENTER_CROP);
			}
	
			// A driver who is not available gets a half-transparent avatar and distance icon.
			if (!service.isAvailable()) {
				aq.id(R.id.avatar).getImageView().setAlpha(0.5f);
				aq.id(R.id.distanceIcon).getImageView().setAlpha(0.5f);
			}
			aq.id(R.id.booking).visible();
			aq.id(R.id.booking_disabled).gone();
		} else {	//non-driver user
			aq.id(R.id.booking).gone();
			aq.id(R.id.booking_disabled).visible();
			aq.id(R.id.car_info).gone();
		}

		//resize call button to half of the window width
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The cast requires callholder's parent to be a LinearLayout. The height is set to half
		// the screen width, so a 1080 px wide screen gives a 540 px tall call area.
		LayoutParams params = (LayoutParams) aq.id(R.id.callholder).getView().getLayoutParams(); 
		params.height = dm.widthPixels / 2;
		aq.id(R.id.callholder).getView().setLayoutParams(params);
		
		//update tag info
		if (service.tag.length() == 0) {
			aq.id(R.id.tag_panel).gone();
		} else {
			aq.id(R.id.tag_panel).visible();
			LinearLayout tag_panel = (LinearLayout) aq.id(R.id.tag_panel).getView();
			int padding = ((int) getResources().getDimension(R.dimen.register_tag_padding));
			int margin = ((int) getResources().getDimension(R.dimen.register_tag_margin));
			// Tags are laid out three per row. For example, 4 tags give 4/3+1 = 2 rows and six
			// cells.
			int row = (service.tag.length()/3) + 1;
			for (int i=0; i<row; ++i) {
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams LLParams = new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				layout.setLayoutParams(LLParams);
				for (int x=i*3; x<(i+1)*3; ++x) {
					TextView textview = new TextView(getActivity());
					LayoutParams param = new LayoutParams(
			                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					param.weight = 1;
					param.gravity = Gravity.CENTER;
				    param.setMargins(margin, margin, margin, margin);
					textview.setLayoutParams(param);
					textview.setGravity(Gravity.CENTER);
					textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) getResources().getDimension(R.dimen.register_tag_textsize)));
					// Cells past the last tag stay in the row as transparent blanks so that the
					// weights keep the columns aligned. With 4 tags, cells 4 and 5 are blank.
					if (x < service.tag.length()) {
						textview.setText(getStringFromTag(service.tag.optString(x)));
						textview.setTextColor(getResources().getColor(R.color.tag_text_check_unpress));
						textview.setBackgroundResource(R.drawable.bg_selected_toggle_unpressed);
					} else {
						textview.setText("");
						textview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					}
					textview.setPadding(padding, padding, padding, padding);
					layout.addView(textview);
				}
				tag_panel.addView(layout);
			}
		}
	}

	/**
	 * Turns a tag such as "a-b" into the string resource name "tag_a_b". getIdentifier returns 0
	 * when no such resource exists, and then the method returns "unknown".
	 */
	private String getStringFromTag(String tag) {
		tag = tag.replace("-", "_");
		int resID = getResources().getIdentifier("tag_"+tag, "string", getActivity().getPackageName());
		if (resID > 0)
			return getResources().getString(resID);
		return "unknown";
	}

	protected String getNote() {
		// A null or whitespace-only intro is replaced by a fixed placeholder text.
		return ((service.intro == null || service.intro.trim().length() == 0)? "沒有說明": service.intro);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreate, so service.id is already set. The progress_comment spinner stays
		// visible until one of the callbacks below hides it.
		aq.ajax("http://api.backend.example/comment/driver/"+service.id, JSONArray.class, new ArrayApiCallback(getActivity()) {

			@Override
			public void onSuccess(String url, JSONArray json, AjaxStatus status) {
				aq.id(R.id.progress_comment).gone();
				try {
					LayoutInflater li = LayoutInflater.from(getActivity());
					LinearLayout commentLayout = (LinearLayout) aq.id(R.id.comment_layout).getView();
					// Each array element is inflated into its own comment row. A JSONException
					// stops the loop but keeps the rows already added.
					for (int i=0; i<json.length(); ++i) {
						JSONObject cmtObj = json.getJSONObject(i);

						View view = li.inflate(R.layout.comment, null);
						AQuery caq = new AQuery(view);
						caq.id(R.id.name).text(cmtObj.optJSONObject("user").optString("name"));
						// The time field is read as epoch milliseconds.
						caq.id(R.id.date).text(df.format(new Date(cmtObj.optLong("time"))));
						// A null comment leaves the layout's default text in place.
						if (!cmtObj.isNull("comment"))
							caq.id(R.id.comment).text(cmtObj.optString("comment"));
						caq.id(R.id.rating).getRatingBar().setRating(cmtObj.optInt("rank"));
						commentLayout.addView(view);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 

			@Override
			public void onHttpError(com.androidquery.callback.AjaxStatus status) {
				Log.d(TAG, "Status: "+status.getCode()+", "+status.getMessage()+", "+status.getError());
				aq.id(R.id.progress_comment).gone();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides the action bar title each time the fragment returns to the foreground.
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
	}

	public void call() {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + service.phone));
		startActivity(callIntent);
		mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
	      .setCategory("User")
	      .setAction("Phone Call")
	      .build());
	}

	/**
	 * Passes the service id along so the next screen knows which driver is meant. The login route
	 * gets code 1 here, while comment passes 2.
	 */
	public void booking() {
		Log.d(TAG, "booking");
		if(mTaxiApp.getProvider()!=null){
			((MainActivity) getActivity()).startBookingFragment(service.id);
		} else {
			((MainActivity) getActivity()).startLoginFragment(service.id, 1);
		}
	}

	public void comment() {
		Log.d(TAG, "comment");
		if(mTaxiApp.getProvider()!=null){
			((MainActivity) getActivity()).startCommentFragment(service.id, null);
		} else {
			((MainActivity) getActivity()).startLoginFragment(service.id, 2);
		}
	}

	public void showDriverLocation() {
		// Availability is checked again here because the click handler is attached whenever loc
		// exists, even for an offline driver.
		if (service.loc != null && service.isAvailable()) {
			double lat = service.loc.optDouble("lat");
			double lng = service.loc.optDouble("lng");
			((MainActivity) getActivity()).startDriverMapFragment(service.id, lat, lng, new JSONArray().put(jsonItem));
		}
	}
}
