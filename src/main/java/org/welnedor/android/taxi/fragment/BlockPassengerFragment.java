/*
 * Lets the user block a passenger by sending a typed reason to the driver blacklist endpoint, then
 * stores that reason locally. The factory puts the passenger id and an optional task into the
 * arguments. onCreate reads them and opens the "driver_blacklist" preferences, and onCreateView
 * builds the AQuery wrapper that onViewCreated uses to bind the submit button. submit checks the
 * text and posts it as JSON-derived params; on success it saves the reason under the passenger id
 * and pops the back stack, while onPostLoading closes the transmitting dialog.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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

public class BlockPassengerFragment extends BaseFragment {
	protected static final String TAG = "BlockPassengerFragment";
	private AQuery aq;
	private String id;
	private SharedPreferences pref_blacklist;
	private TaxiApp mTaxiApp;
	private String task;

	public static BlockPassengerFragment newInstance(String id, String task) {
		BlockPassengerFragment f = new BlockPassengerFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putString("task", task);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Defaults to null when absent; putOpt in submit then leaves the "task" key out of the
		// request.
		task = getArguments().getString("task", null);
		id = getArguments().getString("id");
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackScreenName("/block");
		pref_blacklist = getActivity().getSharedPreferences("driver_blacklist",
				Context.MODE_PRIVATE);
		setTitle(R.string.block_user_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.block_passenger_fragment, container,
				false);
		aq = new AQuery(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// AQuery binds the click by method name, so submit must stay public and keep this exact
		// name.
		aq.id(R.id.btn_submit).clicked(this, "submit");
	}

	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
	}


	public void submit() {
		// Text that is only whitespace counts as empty, but when the check passes the untrimmed
		// text is what gets sent and saved.
		if (aq.id(R.id.editTextblock).getText().toString().trim().isEmpty()) {
			Toast.makeText(getActivity(),
					getString(R.string.dialog_add_blacklist_warning),
					Toast.LENGTH_LONG).show();
		} else {
			try {
				JSONObject j = new JSONObject()
						.put("user", id)
						.put("description",
								aq.id(R.id.editTextblock).getText())
						.putOpt("task", task);
				Log.d(TAG, "block: " + j.toString(2));
				// The dialog opens before the request; the callback's onPostLoading override is
				// what closes it.
				showTransmittingDialog();
				aq.ajax(API.driverBlacklist(mTaxiApp.getDriverId()),
						HttpUtil.toParams(j), JSONObject.class,
						new ApiCallbackV4(getActivity()) {
							@Override
							public void onSuccess(String url, JSONObject json,
									AjaxStatus status) {
								try {
									Log.d(TAG, json.toString(2));
									// Runs only in the success callback, so a reason is stored
									// locally only after the server reports success.
									saveBlackList();
									Toast.makeText(
											BlockPassengerFragment.this.getActivity(),
											R.string.block_user_submit_success,
											Toast.LENGTH_SHORT).show();
									// requireActivity throws if the fragment is no longer attached
									// when the response arrives.
									BlockPassengerFragment.this.requireActivity()
											.getSupportFragmentManager()
											.popBackStack();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onPostLoading() {
								super.onPostLoading();
								BlockPassengerFragment.this.dismissTransmittingDialog();
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keyed by passenger id, so blocking the same passenger again overwrites the earlier reason;
	 * commit writes synchronously.
	 */
	private void saveBlackList() {
		pref_blacklist
				.edit()
				.putString(id,
						aq.id(R.id.editTextblock).getText().toString())
				.commit();
	}
}
