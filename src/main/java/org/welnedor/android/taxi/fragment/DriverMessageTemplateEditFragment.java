/*
 * Creates a new driver message template, or edits an existing one. Without arguments it creates
 * one; given a template JSON, it edits that template and prefills its text. Save first checks for
 * non-empty text, then posts it to the create or edit URL. On success it gives the returned
 * object, with message set to the sent text, to the target fragment's
 * OnMessageTemplateSaveCallback, and then pops the back stack. The target fragment must implement
 * that callback, or onCreate throws.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

public class DriverMessageTemplateEditFragment extends BaseFragment {

	private static final String TAG = "DriverMessageTemplateEditFragment";

	private AQuery aq;
	private TaxiApp mTaxiApp;
	private JSONObject item;
	private boolean isEdit;

	private OnMessageTemplateSaveCallback callback;

	public static DriverMessageTemplateEditFragment newInstance() {
		return new DriverMessageTemplateEditFragment();
	}

	public static DriverMessageTemplateEditFragment newInstance(JSONObject item) {
		DriverMessageTemplateEditFragment c = new DriverMessageTemplateEditFragment();
		Bundle bundle = new Bundle();
		bundle.putString("data", item.toString());
		c.setArguments(bundle);
		return c;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.message_template);

		// Arguments exist only when a template was passed, and they turn on edit mode. If the JSON
		// fails to parse, item stays null and isEdit stays false.
		if(getArguments() != null) {
			try {
				item = new JSONObject(getArguments().getString("data"));
				isEdit = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			isEdit = false;
		}

		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/DriverMessageTemplateEditFragment");

		try {
			// The opener must set itself as target fragment; a target that does not implement the
			// callback fails here with ClassCastException.
			callback = (OnMessageTemplateSaveCallback) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement OnMessageTemplateSaveCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.message_template_edit_fragment, container, false);
		aq = new AQuery(v);

		aq.id(R.id.btn_save).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that is empty or only whitespace shows an error and sends nothing.
				if (!isDataOK())
					return;
				else
					editMessageTemplate();
			}
		});

		if(isEdit) {
			aq.id(R.id.edit_message).text(item.optString("message"));
		}

		return v;
	}

	private boolean isDataOK() {
		String msg = aq.id(R.id.edit_message).getText().toString().trim();

		if (msg.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.message_template_empty_error),
					Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	private void editMessageTemplate() {
		showTransmittingDialog();
		// An edit posts to the URL for the template's id; a new template posts to the driver's
		// template URL.
		String url = isEdit ?
				API.driverMessageTemplateEdit(mTaxiApp.getDriverId(), item.optString("id")):
				API.driverMessageTemplate(mTaxiApp.getDriverId());
		final String msg = aq.id(R.id.edit_message).getText().toString().trim();

		JSONObject msgObj;
		try {
			msgObj = new JSONObject().put("message", msg);

			aq.ajax(url, HttpUtil.toParams(msgObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject obj, AjaxStatus status) {
					try {
						Log.d(TAG, obj.toString(2));
						Toast.makeText(getActivity(), R.string.add_message_template_success,
								Toast.LENGTH_SHORT).show();

						// The returned object gets the sent text as its message, and isEdit tells
						// the caller whether this was an edit or a new template.
						callback.onSave(isEdit, obj.put("message", msg));
						requireActivity().getSupportFragmentManager().popBackStack();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					// Runs once the request finishes, so the transmitting dialog closes on any
					// outcome.
					dismissTransmittingDialog();
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Implemented by the fragment that opens this one as its target.
	 */
	public interface OnMessageTemplateSaveCallback {
		void onSave(boolean isEdit, JSONObject json);
	}

}
