/*
 * Lists the selectable driver service tags followed by a final "next" row, then writes the checked
 * tag ids into the edited Driver and opens the note step. setTagArray builds one JSON item per tag
 * from TagUtil.DRIVER_TAGS and two parallel string-array resources, pre-checking tags the driver
 * already has and leaving out system tags. onViewCreated appends the item flagged isNext. A click
 * toggles isChecked in tagArray and sends the array back to the adapter, while the next row stores
 * the tags and moves on.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.ServiceListAdapter;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.TagUtil;

public class DriverRegisterServiceListFragment extends BaseListFragment {
	private ServiceListAdapter	mServiceListAdapter;
	private Driver	mDriver;
	private TaxiApp	mTaxiApp;
	private AQuery	aq;
	/**
	 * onListItemClick uses the clicked position as an index into this array, which relies on the
	 * adapter listing it in the same order.
	 */
	private JSONArray tagArray;
	
	private boolean onRegisterProcess;
	private static final String TAG = DriverRegisterServiceListFragment.class.getSimpleName();

	public static DriverRegisterServiceListFragment newInstance(boolean onRegisterProcess)  {
		DriverRegisterServiceListFragment fragment = new DriverRegisterServiceListFragment();
		Bundle args = new Bundle();
		args.putBoolean("onRegisterProcess", onRegisterProcess);
		fragment.setArguments(args);
		return fragment;
	}
	
	public DriverRegisterServiceListFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);
		mTaxiApp = (TaxiApp) getActivity().getApplication();
		onRegisterProcess = getArguments().getBoolean("onRegisterProcess", false);
		mDriver = mTaxiApp.getDriverEdit();
		mServiceListAdapter = new ServiceListAdapter(getActivity());
		setTitle(R.string.profile);
		mTaxiApp.trackDriverScreenName("/Driver/Register/Service");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView "+savedInstanceState);
		View v = inflater.inflate(R.layout.register_driver_service, container, false);
		aq = new AQuery(v);
		aq.id(R.id.text_service).textColorId(R.color.text_color_orange);//主色调
		aq.id(R.id.text_service_arrow).textColorId(R.color.text_color_orange);//主色调
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(mServiceListAdapter);
		// The list is rebuilt from mDriver every time the view is created, so toggles not yet
		// saved by next are lost when the view is recreated.
		setTagArray();
		try {
			// The isNext item has no id and no isChecked, so setDriver never collects it.
			tagArray.put(new JSONObject().put("isNext", true));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mServiceListAdapter.setData(tagArray);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated "+savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		JSONObject jo = mServiceListAdapter.getItem(position);
		if(jo.optBoolean("isNext")){
			next();
		} else {
			boolean checked = jo.optBoolean("isChecked", false);
			try {
				jo.put("isChecked", !checked);
				// Writes the toggled item back at its own index, replacing it rather than
				// appending.
				tagArray.put(position, jo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mServiceListAdapter.setData(tagArray);
		}
	}

	private void next() {
		setDriver();
		mTaxiApp.setDriverEdit(mDriver);
		((DriverActivity) getActivity()).startRegisterNoteFragment(onRegisterProcess);
	}

	/**
	 * Stores the ids of checked items as a JSON array string; for example, checked ids "a" and "c"
	 * give ["a","c"], and none checked gives [].
	 */
	private void setDriver() {
		// driver tag
		JSONArray tagCheckedArray = new JSONArray();
		JSONObject service;
		for (int i = 0; i < tagArray.length(); i++) {
			service = tagArray.optJSONObject(i);
			if (service.optBoolean("isChecked")) {
				tagCheckedArray.put(service.optString("id"));
			}
		}
		Log.d(TAG, "@tagCheckedArray:"+tagCheckedArray);
		mDriver.setTag(tagCheckedArray.toString());
		Log.d(TAG, "driver: "+mDriver.toString());
	}

	private void setTagArray() {
		tagArray = new JSONArray();
		String[] driverTags = TagUtil.DRIVER_TAGS;
		String[] driverTagsName = getResources().getStringArray(R.array.tags_driver);
		String[] driverTagsInfo = getResources().getStringArray(R.array.tags_info_driver);
		Set<String> driverTagHashSet = new HashSet<String>(mDriver.getTagArrayList());
		Set<String> systemTagHashSet = new HashSet<String>(Arrays.asList(TagUtil.TAGS_SYSTEM));
		// The loop starts at 1, skipping index 0 of all three arrays; the two resource arrays are
		// indexed in step with DRIVER_TAGS and need at least as many entries.
		for(int i = 1; i < driverTags.length; i++) {
			String tagId = driverTags[i];
			String tagName = driverTagsName[i];
			String info = driverTagsInfo[i];
			try {
				JSONObject service = new JSONObject().put("id", tagId).put("name", tagName).put("info", info);
				if(driverTagHashSet.contains(tagId)) service.put("isChecked", true);
				// System tags are dropped even when the driver has them, and because setDriver
				// rebuilds the list only from tagArray, they are absent from what it stores.
				if(!systemTagHashSet.contains(tagId)) tagArray.put(service);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
