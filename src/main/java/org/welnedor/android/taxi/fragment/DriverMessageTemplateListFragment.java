/*
 * Shows the driver's message templates fetched from the server and lets the driver add, edit or
 * delete them, or pick one when opened in pick mode. The fetched JSONArray is kept in dataArray
 * and handed to MessageTemplateAdapter by setListView. Deletes, and saves coming back from the
 * edit fragment, change that array locally instead of fetching it again. Every add, edit and
 * delete first passes checkFeatureAvailable, which opens the unavailable screen when it fails. In
 * pick mode the target fragment receives the tapped template, then this fragment pops itself off
 * the back stack.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.MessageTemplateAdapter;
import org.welnedor.android.taxi.callback.OnMessageTemplateEditCallback;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

public class DriverMessageTemplateListFragment extends BaseListFragment implements DriverMessageTemplateEditFragment.OnMessageTemplateSaveCallback{
	private static final String TAG = DriverMessageTemplateListFragment.class.getSimpleName();
	
	AQuery aq;
	
	private OnMessageTemplateClickCallback callback;
	
	private TaxiApp mTaxiApp;
	/**
	 * Templates as loaded from the server; null until the first fetch succeeds, which onResume
	 * uses to choose between fetching and redrawing.
	 */
	JSONArray dataArray;
	MessageTemplateAdapter mMessageTemplateAdapter;
	
	private boolean canClick;
	/**
	 * Index recorded in onEdit so that onSave can overwrite the same slot once the edit screen
	 * returns.
	 */
	private int position_edit;
	
	/**
	 * canClick turns on pick mode; in that mode onCreate casts the target fragment to
	 * OnMessageTemplateClickCallback, so the caller should set one that implements it.
	 */
	public static DriverMessageTemplateListFragment newInstance(boolean canClick){
		DriverMessageTemplateListFragment fragment = new DriverMessageTemplateListFragment();
		Bundle args = new Bundle();
		args.putBoolean("canClick", canClick);
		fragment.setArguments(args);
		return fragment;
	}

	public DriverMessageTemplateListFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.message_template);
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/DriverMessageTemplateListFragment");
		setHasOptionsMenu(true);
		
		canClick = getArguments().getBoolean("canClick");
		if(canClick){
			try {
				callback = (OnMessageTemplateClickCallback) getTargetFragment();
			} catch (ClassCastException e) {
				// Rethrown with a message naming the target fragment, so a wrong target fails as
				// soon as this fragment is created.
				throw new ClassCastException(getTargetFragment().toString() + " must implement OnMessageTemplateClickCallback");
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_message_template, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add:
				// On failure the gate has already opened the unavailable screen, so nothing more
				// is done here.
				if (checkFeatureAvailable()){
					((DriverBaseActivity) getActivity()).startDriverMessageTemplateEditFragment(this);					
				}
				break;
			default: break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_template_list_fragment, container, false);
		aq = new AQuery(view);
		// All three regions start hidden; the fetch shows the spinner and setListView later
		// reveals either the list or the empty layout.
		aq.id(R.id.progressContainer).gone();
		aq.id(R.id.layout_empty).gone();
		aq.id(android.R.id.list).gone();
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Outside pick mode a tap does nothing, so the selector is made transparent to hide the
		// press highlight.
		if (!canClick)
			getListView().setSelector(android.R.color.transparent);
		// Built and wired only on the first view creation of this fragment instance; later view
		// creations reuse the existing adapter.
		if (mMessageTemplateAdapter == null){
			mMessageTemplateAdapter = new MessageTemplateAdapter(getActivity());
			setListAdapter(mMessageTemplateAdapter);
			mMessageTemplateAdapter.setOnMessageTemplateCallback(new OnMessageTemplateEditCallback() {
				@Override
				public void onEdit(int position) {
					if(checkFeatureAvailable()){
						// Saved before navigating so the edited object is written back at this
						// index.
						position_edit = position;
						((DriverBaseActivity) getActivity()).startDriverMessageTemplateEditFragment(DriverMessageTemplateListFragment.this, dataArray.optJSONObject(position));
					}
				}
				@Override
				public void onDelete(int position) {
					if(checkFeatureAvailable())
						showDelChkDialog(position);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first show fetches from the server; later resumes, such as a return from the edit
		// screen, redraw the array that was updated locally.
		if(dataArray == null)
			getMessageTemplateData();
		else
			setListView();
	}

	private void getMessageTemplateData() {
		aq.id(R.id.progressContainer).visible();
		aq.ajax(API.driverMessageTemplate(mTaxiApp.getDriverId()), JSONArray.class, new ArrayApiCallbackV4(getActivity()){
			@Override
			public void onSuccess(String url, JSONArray dataArray, AjaxStatus status) {
				// The callback's own dataArray parameter hides the field, hence the qualified
				// assignment.
				DriverMessageTemplateListFragment.this.dataArray = dataArray;
				setListView();
			}

			@Override
			public void onPostLoading() {
				super.onPostLoading();
				// Only onSuccess calls setListView, so the spinner is hidden here once loading
				// ends.
				aq.id(R.id.progressContainer).gone();
			}
		});
	}
	
	private void setListView() {
		// An empty array shows the empty layout and does not update the adapter, which is only
		// hidden.
		if(dataArray.length() == 0){
			aq.id(R.id.layout_empty).visible();
			aq.id(android.R.id.list).gone();
		}else{
			aq.id(R.id.layout_empty).gone();
			aq.id(android.R.id.list).visible();
			mMessageTemplateAdapter.setData(dataArray);
		}
	}
	
	// Message templates require a donation total of at least 500
	private boolean checkFeatureAvailable(){
		boolean isAvailable = true;
		SharedPreferences pref = mTaxiApp.getPrefDriver();
		// A missing donate_sum counts as 0, so a driver with no stored total fails the check.
		if(!(pref.getInt("donate_sum", 0) >= 500)){
			isAvailable = false;
			((DriverBaseActivity) getActivity()).startDriverMessageTemplateUnavailableFragment();
		}
		return isAvailable;
	}
	
	private void showDelChkDialog(final int position){
		new AlertDialog.Builder(getActivity())
	    .setMessage(getString(R.string.dialog_del_message_template))
	    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delMessageTemplate(position);
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	private void delMessageTemplate(final int position) {
		showTransmittingDialog();
		// The template's server id names the resource; the request carries an empty JSON object
		// and uses the DELETE method.
		String msgId = dataArray.optJSONObject(position).optString("id");
		JSONObject json = new JSONObject();
		aq.ajax(API.driverMessageTemplateEdit(mTaxiApp.getDriverId(), msgId), HttpUtil.toParams(json), JSONObject.class, new ApiCallbackV4(getActivity()){
			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				Toast.makeText(getActivity(), R.string.del_message_template_success, Toast.LENGTH_SHORT).show();
				// The row is removed locally only after the server confirms the delete.
				delLocalMessageList(position);
			}
			@Override
			public void onPostLoading() {
				super.onPostLoading();
				dismissTransmittingDialog();
			}
		}.method(AQuery.METHOD_DELETE));
	}
	
	private void delLocalMessageList(int position){
		JSONArray tmp = new JSONArray();
		// Rebuilds the array without the element at position; for example, deleting index 1 from
		// [A, B, C] gives [A, C].
		for(int i=0; i<dataArray.length(); i++){
			if(i!=position)
				tmp.put(dataArray.optJSONObject(i));
		}
		dataArray = tmp;
		setListView();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(canClick){
			// Hands the chosen template to the target fragment, then leaves this screen by popping
			// the back stack.
			callback.onClick(mMessageTemplateAdapter.getItem(position));
			requireActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onSave(boolean isEdit, JSONObject data) {
		Log.d(TAG, "onSave isEdit:"+isEdit+" data:"+data);
		// The list is not redrawn here; onResume redraws it when this fragment comes back into
		// view. While no list has loaded, onResume fetches it, the new template included.
		if(isEdit){
			try {
				// Replaces the element at the index saved in onEdit; a JSONException is only
				// logged.
				dataArray.put(position_edit, data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(dataArray != null){
			// A new template goes to the front of the local list.
			dataArray = addMessageTemplate(data);
		}
	}
	
	/**
	 * Returns a new array with data first and the existing items after it in order; adding X to
	 * [A, B] gives [X, A, B].
	 */
	private JSONArray addMessageTemplate(JSONObject data){
		JSONArray tmp = new JSONArray();
		tmp.put(data);
		for(int i=0; i<dataArray.length(); i++){
			tmp.put(dataArray.optJSONObject(i));
		}
		return tmp;
	}

	/**
	 * Implemented by the target fragment in pick mode; receives the tapped template's JSON.
	 */
	public interface OnMessageTemplateClickCallback{
		void onClick(JSONObject data);
	}
}
