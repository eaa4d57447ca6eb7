/*
 * A dialog lists the service tags and reports the chosen row index to the fragment that opened it.
 * newInstance puts the arrow direction and the preselected position into the arguments. onCreate
 * reads them and casts the target fragment to ServiceTagCallback, so the target must be set before
 * creation. onCreateView picks the top or bottom arrow holder with a matching list background, and
 * onViewCreated builds the tag rows and hands them to the adapter. onStart and
 * onConfigurationChanged size the window from dimension resources, depending on the orientation.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.adapter.ChooseTagListAdapter;
import org.welnedor.android.taxi.util.TagUtil;

public class ServiceTagFragment extends DialogFragment {
	static final String TAG = "ServiceTagFragment";
	
	private boolean mIsArrowUp;
	private ChooseTagListAdapter mChooseTagListAdapter;
	private JSONArray tagArray;
	private int mPosition;
	private AQuery aq;
	
	public static ServiceTagFragment newInstance(boolean isArrowUp, int position) {
		ServiceTagFragment s = new ServiceTagFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isArrowUp", isArrowUp);
		bundle.putInt("position", position);
		s.setArguments(bundle);
		return s;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		Bundle bundle = getArguments();
		// Arguments must come from newInstance; the defaults, arrow up and position 0, only cover
		// missing keys, not a missing bundle.
		mIsArrowUp = bundle.getBoolean("isArrowUp", true);
		mPosition = bundle.getInt("position", 0);
		
		try {
            // Casting null succeeds, so without a target fragment mCallback stays null until a row
            // click uses it; a target that does not implement the interface fails here at once.
            mCallback = (ServiceTagCallback) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getTargetFragment().toString()
                    + " must implement onServiceTagSelected");
        }
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.choose_tag_listfragment, container, false);
		aq = new AQuery(view);
		if (mIsArrowUp) {
			aq.id(R.id.holder_top).visible();
			aq.id(R.id.holder_bottom).gone();
			aq.id(android.R.id.list).background(R.drawable.dialog_fromtop);
		} else {
			aq.id(R.id.holder_top).gone();
			aq.id(R.id.holder_bottom).visible();
			aq.id(android.R.id.list).background(R.drawable.dialog_frombottom);
		}
		// Both holders use AQuery's name-based binding, so a tap on either arrow area calls
		// dismiss().
		aq.id(R.id.holder_top).clicked(this, "dismiss");
		aq.id(R.id.holder_bottom).clicked(this, "dismiss");
		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // request a window without the title
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			// A transparent window leaves only the list's own arrow drawable visible instead of
			// the default dialog frame.
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		setWindowSize();
	}

	private void setWindowSize() {
		if (getDialog() != null) {
			// Width is the same in both orientations; only the height switches, to
			// dialog_choose_tag_height_land in landscape.
			int width = getResources().getDimensionPixelSize(
					R.dimen.dialog_choose_tag_width);
			int height;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				height = getResources().getDimensionPixelSize(
						R.dimen.dialog_choose_tag_height_land);
			} else {
				height = getResources().getDimensionPixelSize(
						R.dimen.dialog_choose_tag_height);
			}
			
			getDialog().getWindow().setLayout(width, height);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When a rotation is handled without recreating the fragment, onStart does not run again,
		// so the size is re-applied here.
		setWindowSize();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mChooseTagListAdapter = new ChooseTagListAdapter(getActivity());
		ListView listView = aq.id(android.R.id.list).getListView();
		listView.setAdapter(mChooseTagListAdapter);
		// The tag rows must be built before setData; mPosition tells the adapter which row is
		// preselected.
		setTagArray();
		mChooseTagListAdapter.setData(tagArray, mPosition);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "onItemClick tag:" + position);
				// The position reported is an index into TagUtil.TAGS, because setTagArray adds
				// rows in that array's order.
				mCallback.onServiceTagSelected(position);
				dismiss();
			}
			
		});
	}
	
	private void setTagArray() {
		tagArray = new JSONArray();
		String[] tagNames = TagUtil.TAGS;
		String[] tagDisCN = getResources().getStringArray(R.array.tags);
		String[] tagDisEN = getResources().getStringArray(R.array.tags_info);
		// The loop is bounded by TagUtil.TAGS only, so both resource arrays must be at least as
		// long; for example, with 5 tags and 4 names, reading index 4 throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < tagNames.length; ++i) {
			JSONObject entry = new JSONObject();
			String name = tagNames[i];
			String disCN = tagDisCN[i];
			String disEN = tagDisEN[i];
			try {
				// Row i gets its id from TAGS[i], its name from R.array.tags and its info from
				// R.array.tags_info.
				entry.put("id", name).put("name", disCN).put("info", disEN);
				tagArray.put(entry);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	/**
	 * Set in onCreate from the target fragment and called by row clicks.
	 */
	ServiceTagCallback mCallback;
	
	public interface ServiceTagCallback {
		public void onServiceTagSelected(int position);
	}
	
}
