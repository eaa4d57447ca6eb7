/*
 * Lets a driver edit the note and fare of one task and send them to the server. newInstance stores
 * the task JSON as a string argument, and onCreate parses it back into item. onCreateView fills
 * the two fields from the task's driver_extra object, and onViewCreated binds the save button.
 * save posts the field values and pops the back stack on success. item must be parsed before
 * onCreateView reads it, and aq, created there, is reused by save.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class DriverTaskNoteFragment extends BaseFragment {
	protected static final String TAG = "DriverTaskNoteFragment";
	private TaxiApp mTaxiApp;
	private AQuery aq;
	
	private JSONObject item;

	/**
	 * Creates a new DriverTaskNoteFragment carrying the given task data.
	 * 
	 * @param item the task as JSON
	 * @return the new fragment
	 */
	public static DriverTaskNoteFragment newInstance(JSONObject item) {
		DriverTaskNoteFragment fragment = new DriverTaskNoteFragment();
		Bundle bundle = new Bundle();
		// A Bundle cannot hold a JSONObject, so the task travels as its string form and is parsed
		// again in onCreate.
		bundle.putString("data", item.toString());
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		try {
			item = new JSONObject(getArguments().getString("data", null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setTitle(R.string.task_note_and_fare_title);
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackScreenName("/Task/Note");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.task_note_fragment, container, false);

		aq = new AQuery(root);
		
		// optJSONObject gives null when the key is absent or not an object, so both fields then
		// stay empty.
		JSONObject driver_extra = item.optJSONObject("driver_extra");

		if(driver_extra != null)
		{
			// The isNull check skips JSON null, which optString would otherwise turn into the
			// literal text "null".
			if(!driver_extra.isNull("fare"))
			{
				aq.id(R.id.edit_fare).text(driver_extra.optString("fare"));
			}
			if(!driver_extra.isNull("note"))
			{
				aq.id(R.id.edit_note).text(driver_extra.optString("note"));
			}
		}
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// AQuery binds the handler by method name through reflection, which is why save is public
		// and marked unused.
		aq.id(R.id.btn_save).clicked(this, "save");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressWarnings("unused")
	public void save() {
		try {
			// The trimmed note is always sent, even when it is empty.
			JSONObject driver_task_request = new JSONObject()
				.put("note", aq.id(R.id.edit_note).getText().toString().trim())
				;
			
			// Fare is added only when the field has text, so an empty field leaves fare out of the
			// request entirely.
			if( !aq.id(R.id.edit_fare).getText().toString().isEmpty())
			{
				driver_task_request.put("fare", Integer.valueOf(aq.id(R.id.edit_fare).getText().toString()) );
			}
			
			String url = API.format("https://service.example/api/v4/driver/{0}/task/{1}/note", mTaxiApp.getDriverId(),
					item.optString("id"));

			
			
			showTransmittingDialog();
			
			// AQuery sends the converted request fields as the body of a POST.
			aq.ajax(url, HttpUtil.toParams(driver_task_request), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject resp, AjaxStatus status) {
					try {
						Log.d(TAG, resp.toString(2));
						requireActivity().getSupportFragmentManager().popBackStack();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					// Closes the dialog opened just before the request was sent.
					dismissTransmittingDialog();
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
