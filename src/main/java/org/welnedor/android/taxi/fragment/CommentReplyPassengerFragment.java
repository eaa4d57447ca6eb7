/*
 * Lets a driver write or change a reply to a passenger's comment on a task. The factory stores the
 * task id and the comment JSON as arguments, and onCreate parses them back. onViewCreated shows
 * the passenger's text and pre-fills any earlier reply. The submit button calls comment(), which
 * refuses empty input, then posts the reply with a timestamp and closes the screen on success.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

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

public class CommentReplyPassengerFragment extends BaseFragment{
	protected static final String TAG = "CommentReplyPassengerFragment";
	
	private AQuery aq;
	private String task;
	/**
	 * Parsed from the arguments; its "comment", "reply_comment" and "id" fields feed the view and
	 * the URL.
	 */
	private JSONObject comment;
	private TaxiApp mTaxiApp;
	
	public static CommentReplyPassengerFragment newInstance(String task, JSONObject comment) {
		CommentReplyPassengerFragment fragment = new CommentReplyPassengerFragment();
		Bundle args = new Bundle();
		args.putString("task", task);
		args.putString("comment", comment.toString());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		task = getArguments().getString("task", null);
		if (getArguments().containsKey("comment")){
			try {
				// If parsing fails, comment stays null.
				comment = new JSONObject(getArguments().getString("comment", null));
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());
		setTitle(R.string.driver_reply_page_title);	
		mTaxiApp.trackScreenName("/CommentReplyPassenger");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comment_reply_passenger_fragment, container, false);
		aq = new AQuery(view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// AQuery finds the handler by reflection, so the public method must stay named comment.
		aq.id(R.id.btn_submit).clicked(this, "comment");
		aq.id(R.id.text_passenger_comment).text(comment.optString("comment"));
		
		// isNull is true for a missing key and for JSON null, so only an actual earlier reply is
		// pre-filled.
		if (!comment.isNull("reply_comment")) {
			aq.id(R.id.editTextComment).text(comment.optString("reply_comment"));
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void comment() {
		// Only a completely empty field is refused; text made of spaces is still sent.
		if (aq.id(R.id.editTextComment).getText().toString().isEmpty()) {
			Toast.makeText(getActivity(), R.string.driver_reply_edit_empty_msg, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			JSONObject replyObj = new JSONObject()
			    .put("reply_comment", aq.id(R.id.editTextComment).getText())
			    .put("reply_time", System.currentTimeMillis());
			Log.d(TAG, "replyObj: " + replyObj.toString(2));

			// Placeholders take the task id and the id of the passenger comment being answered.
			String url = API.format("https://service.example/api/v4/task/{0}/driver_comment/{1}/reply", task, comment.optString("id"));

			// Stays visible until onPostLoading closes it.
			showTransmittingDialog();

			// A request with params goes out from AQuery as a POST.
			aq.ajax(url, HttpUtil.toParams(replyObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					try {
						Log.d(TAG, json.toString(2));
						
						Toast.makeText(getActivity(), R.string.driver_reply_submit_success, Toast.LENGTH_SHORT).show();

						FragmentManager fm = requireActivity().getSupportFragmentManager();
						// After a successful reply, goes back to the screen that opened this one.
						fm.popBackStack();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					dismissTransmittingDialog();
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}		
}
