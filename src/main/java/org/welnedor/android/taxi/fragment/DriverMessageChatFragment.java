/*
 * Shows the message thread between a driver and the passenger of one task, and posts new messages
 * to it. onCreate reads either a task id or a full task JSON from the arguments. onViewCreated
 * then renders the task header at once, or first fetches the task. Each onResume reloads the whole
 * thread and registers for pushed message events, which are filtered by task id. Sent and pushed
 * messages are appended to the shared dataArray, which the adapter redraws. Unsent text is saved
 * per task on destroy and restored when the view is rebuilt; a chosen template waits in
 * messageTemplate until the next onResume.
 */
package org.welnedor.android.taxi.fragment;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverMessageChatAdapter;
import org.welnedor.android.taxi.event.UpdateDriverMessageEvent;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.PhoneUtils;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

public class DriverMessageChatFragment extends BaseListFragment implements
		DriverMessageTemplateListFragment.OnMessageTemplateClickCallback {

	private static final String TAG = "DriverMessageChatFragment";
	/**
	 * How long after the task's last update a finished task still shows the call button: one day
	 * in milliseconds.
	 */
	private static final long PASSENGER_PHONE_ALIVE_TIME = DateUtils.DAY_IN_MILLIS;
	/**
	 * Passengers whose user version is below this number get the message version warning from
	 * chkUserVersion.
	 */
	private static int VERSION_MESSAGE = 1008;

	private AQuery aq;

	public TaxiApp mTaxiApp;
	/**
	 * Task id; the request URLs, the draft key, the notification tag and the event filter all use
	 * it.
	 */
	public String id;
	/**
	 * Full task JSON. When the fragment is created by id it stays null until getTaskInfo returns,
	 * so the readers reached through setTaskUI run only after it is set.
	 */
	public JSONObject item;
	private SharedPreferences driverKeepMessage;
	public DriverMessageChatAdapter mMessageChatAdapter;
	/**
	 * Messages currently shown; each load replaces it and updateChatUI appends to it.
	 */
	private JSONArray dataArray;
	/**
	 * Template text picked in the template list; it is empty when no template is waiting.
	 */
	private String messageTemplate;

	public static DriverMessageChatFragment newInstance(String id) {
		DriverMessageChatFragment c = new DriverMessageChatFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		c.setArguments(bundle);
		return c;
	}

	public static DriverMessageChatFragment newInstance(JSONObject item) {
		DriverMessageChatFragment c = new DriverMessageChatFragment();
		Bundle bundle = new Bundle();
		bundle.putString("data", item.toString());
		c.setArguments(bundle);
		return c;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate " + savedInstanceState);

		super.onCreate(savedInstanceState);

		// The "id" argument wins. Otherwise the id comes from the "data" task JSON, and if that
		// fails to parse, both id and item stay null.
		if (getArguments().containsKey("id"))
			id = getArguments().getString("id");
		else
			try {
				item = new JSONObject(getArguments().getString("data"));
				id = item.optString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		// Must be non-null before onResume calls isEmpty on it.
		messageTemplate = "";
		driverKeepMessage = getActivity().getSharedPreferences("driver_message",
				Context.MODE_PRIVATE);
		mTaxiApp = (TaxiApp) getActivity().getApplication();
		mMessageChatAdapter = new DriverMessageChatAdapter(getActivity());
		mTaxiApp.trackDriverScreenName("/DriverMessageChatFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so messages pushed while paused are not
		// appended; the full reload below covers them.
		EventBus.getDefault().register(this);
		// Marks this task's thread as on screen in the app; onPause clears the mark.
		mTaxiApp.setOnTopMessageTaskId(id + "_driver");

		// onClick from the template list only stores the text. It is applied here when this
		// fragment resumes after that list closes, then cleared so it is used only once.
		if (!messageTemplate.isEmpty()) {
			aq.id(R.id.edit_message).text(messageTemplate);
			aq.id(R.id.edit_message).getView().requestFocus();
			messageTemplate = "";
		}

		// Reset before the reload so updateChatUI has an array even before the request returns.
		dataArray = new JSONArray();
		getMessageData();
	}

	@Override
	public void onPause() {
		super.onPause();
		mTaxiApp.clearOnTopMessageTaskId();
		EventBus.getDefault().unregister(this);
		removeSubTitle();
	}

	public void onEventMainThread(UpdateDriverMessageEvent event) {
		JSONObject msgObj = event.getItem();

		// Events for other tasks are ignored.
		if (msgObj.optString("task").equals(id)) {
			updateChatUI(msgObj);
		}
	}

	@Override
	public void onDestroy() {

		// Keep the unsent text per task so it can be restored later
		String msg = aq.id(R.id.edit_message).getText().toString().trim();

		// An empty input removes a stored draft; otherwise the trimmed text is written under the
		// task id.
		String key = id;
		if (msg.isEmpty() && driverKeepMessage.contains(key))
			driverKeepMessage.edit().remove(key).commit();
		else
			driverKeepMessage.edit().putString(key, msg).commit();

		super.onDestroy();
	}

	private void removeSubTitle() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView " + savedInstanceState);
		View v = inflater.inflate(R.layout.driver_message_fragment,
				container, false);
		aq = new AQuery(v);

		// AQuery calls the public method named "send" on this fragment, so renaming send breaks
		// the button.
		aq.id(R.id.btn_send).clicked(this, "send");

		// Both start hidden; chkUserVersion and postMessage show them.
		aq.id(R.id.message_version_warning).gone();
		aq.id(R.id.progressLine).gone();

		aq.id(R.id.btn_message_template).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenKeyboard();
				((DriverBaseActivity) getActivity())
						.startDriverMessageTemplateListFragment(DriverMessageChatFragment.this, true);
			}
		});

		// Hidden until setTaskUI knows the task. It stays hidden for finished tasks updated more
		// than a day ago.
		aq.id(R.id.btn_phone).gone().clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenKeyboard();
				showPhoneWarningDialog();
			}
		});

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(mMessageChatAdapter);
		// A task passed in full is rendered at once; a task passed by id is fetched first.
		if (item != null)
			setTaskUI();
		else
			getTaskInfo();

		// A long press copies that row's message text to the clipboard.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = mMessageChatAdapter.getItem(position);
				String message = item.optString("message");

				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text",message);
				clipboard.setPrimaryClip(clip);

				Toast.makeText(getActivity(), R.string.message_copied,
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		// The saved draft is restored only into an empty input, so any text already present is not
		// overwritten.
		String msg = driverKeepMessage.getString(id, null);
		if (msg != null && aq.id(R.id.edit_message).getText().toString().isEmpty()) {
			aq.id(R.id.edit_message).text(msg);
		}
	}

	public boolean isTaskFinish() {
		// The task counts as finished when its latest status is complete, cancelled or rejected.
		Status taskStatus = CallInfo.getLatestStatusObject(item);
		return taskStatus.isCOMPLETE() || taskStatus.isCANCEL() || taskStatus.isREJECT();
	}

	private void getTaskInfo() {
		String url = API.driverTask(mTaxiApp.getDriverId(), id);
		aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
			@Override
			public void onSuccess(String url, JSONObject object, AjaxStatus status) {
				item = object;
				setTaskUI();
			}
		});
	}

	/**
	 * Requires item: the title becomes the passenger name, the subtitle the task type, and the
	 * phone button follows isPhoneAvailable.
	 */
	private void setTaskUI() {
		ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		supportActionBar.setTitle(getTitle());
		supportActionBar.setSubtitle(getSubTitle());
		aq.id(R.id.btn_phone).visibility(isPhoneAvailable() ? View.VISIBLE : View.GONE);
		chkUserVersion();
	}

	public String getTitle() {
		return item.optJSONObject("user").optString("name");
	}

	/**
	 * Maps the task type to a string resource; any other type falls back to message_call.
	 */
	private int getSubTitle() {
		String type = TaskUtil.getTaskType(item);

		if (type.equals(TaskUtil.TASK_SPECIFY))
			return R.string.task_specify;
		if (type.equals(TaskUtil.TASK_SPEEDY))
			return R.string.choose_role_speedy;
		if (type.equals(TaskUtil.TASK_RESERVATION))
			return R.string.choose_role_reservation;
		if (type.equals(TaskUtil.TASK_AIRPORT))
			return R.string.choose_role_airport;
		return R.string.message_call;
	}

	/**
	 * Loads the full thread, replaces dataArray, then cancels this task's notification (tag id,
	 * number 0) because its messages are now on screen.
	 */
	private void getMessageData() {
		aq.id(R.id.progressContainer).visible();

		String url = "https://app.example/api/v4/task/" + id + "/message";
		aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {

			@Override
			public void onSuccess(String url, JSONArray array, AjaxStatus status) {
				aq.id(R.id.progressContainer).gone();
				dataArray = array;
				mMessageChatAdapter.setData(dataArray);
				moveToLastMessage();
				NotificationManager notificationManager =
						(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

				notificationManager.cancel(id, 0);
			}

			@Override
			public void onHttpError(AjaxStatus status) {
				Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage()
						+ ", " + status.getError());
				aq.id(R.id.progressContainer).gone();
			}

		});
	}

	private void moveToLastMessage() {
		// Selects the last row; an empty thread gives -1.
		int lastData = dataArray.length() - 1;
		getListView().setSelection(lastData);
	}

	/**
	 * The input is disabled while sending and re-enabled in onPostLoading. On success the local
	 * message object, stamped by updateMsgObj, is appended without a reload and the input is
	 * cleared.
	 */
	public void postMessage() {
		aq.id(R.id.edit_message).enabled(false);

		try {
			final JSONObject msgObj = new JSONObject()
					.put("message", aq.id(R.id.edit_message).getText().toString()
							.trim());

			Log.d(TAG, "msgObj: " + msgObj.toString(2));

			aq.id(R.id.progressLine).visible();
			aq.ajax(getPostMessageApiUrl(), HttpUtil.toParams(msgObj), JSONObject.class, new ApiCallbackV4(getActivity()) {

				@Override
				public void onSuccess(String url, JSONObject json,
									  AjaxStatus status) {
					try {
						Log.d(TAG, json.toString(2));
						updateChatUI(updateMsgObj(msgObj));
						aq.id(R.id.edit_message).text("");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onApiError(JSONObject json) {
					super.onApiError(json);
					// On an API or HTTP error, a dialog offers a retry, which posts whatever the
					// input then holds.
					showMessageErrorDialog();
				}

				@Override
				public void onHttpError(AjaxStatus status) {
					super.onHttpError(status);
					showMessageErrorDialog();
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					aq.id(R.id.edit_message).enabled(true);
					aq.id(R.id.progressLine).gone();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}

	private boolean isPhoneAvailable() {
		// Shown for any unfinished task, or for a finished one updated at most a day ago. For
		// example, update_at 23 hours ago shows the button and 25 hours ago hides it. A missing
		// update_at reads as 0, which hides it for finished tasks.
		return !isTaskFinish() || System.currentTimeMillis() - item.optLong("update_at") <= PASSENGER_PHONE_ALIVE_TIME;
	}

	private void showPhoneWarningDialog() {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_driver_call_warning, null);
		AQuery aqd = new AQuery(dialogView);

		final AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.MaterialAlertDialog_rounded)
				.setView(dialogView)
				.setCancelable(false)
				.create();

		// OK starts greyed with no click handler; the checkbox listener below swaps its look and
		// handler.
		aqd.id(R.id.btn_ok).background(android.R.color.transparent)
				.textColorId(R.color.text_disable_black);
		aqd.id(R.id.btn_cancel).text(android.R.string.cancel).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

		// The OK button is only active while the agreement is checked
		aqd.id(R.id.chk_agreement).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					aqd.id(R.id.btn_ok).background(R.drawable.selector_white)
							.textColorId(R.color.text_color_orange)
							.clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									onPassengerClicked();
								}
							});
				} else {
					aqd.id(R.id.btn_ok).background(android.R.color.transparent)
							.textColorId(R.color.text_disable_black)
							.clicked(null);
				}
			}
		});
	}

	private void onPassengerClicked() {
		Log.d(TAG, "onPassengerClicked");
		// The call happens only when the task has a user object, and the tracker then records a
		// phone call event.
		JSONObject user = item.optJSONObject("user");
		if (user != null) {
			PhoneUtils.callPhone(getActivity(), user.optString("phone"));
			mTaxiApp.getDriverTracker().send(
					new HitBuilders.EventBuilder().setCategory("Driver").setAction("Phone Call")
							.build());
		}
	}

	private void showMessageErrorDialog() {
		new android.app.AlertDialog.Builder(getActivity()).setCancelable(true)
				.setMessage(R.string.message_send_error)
				.setPositiveButton(R.string.message_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						postMessage();
						dialog.dismiss();
					}
				})
				.create().show();
	}

	/**
	 * Shared by sent and pushed messages: appends one message, redraws the whole list and scrolls
	 * to the end.
	 */
	private void updateChatUI(JSONObject msgObj) {
		dataArray.put(msgObj);
		mMessageChatAdapter.setData(dataArray);
		moveToLastMessage();
	}

	public void send() {
		Log.d(TAG, "send");
		// Input that is empty or only whitespace shows a hint instead of posting.
		if (aq.id(R.id.edit_message).getText().toString()
				.trim().isEmpty()) {
			Toast.makeText(getActivity(), R.string.message_input_empty_hint,
					Toast.LENGTH_SHORT).show();
			return;
		}
		postMessage();
	}

	public String getPostMessageApiUrl() {
		// The driver id comes from the task's "driver" object, or from the logged-in driver while
		// the task info has not loaded.
		String driver = item == null ? mTaxiApp.getDriverId() : item.optJSONObject("driver").optString("id");
		// {0} is the driver id and {1} the task id.
		return API.format("https://app.example/api/v4/driver/{0}/task/{1}/message",
				driver, id);
	}

	/**
	 * Adds the current driver id and the local time so the appended message carries the same
	 * fields as loaded ones; put changes msgObj in place and returns it.
	 */
	public JSONObject updateMsgObj(JSONObject msgObj) {
		try {
			return msgObj.put("driver", mTaxiApp.getDriverId())
					.put("create_at", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
			return msgObj;
		}
	}

	private void chkUserVersion() {
		// A missing user version reads as 0, which is below VERSION_MESSAGE, so the warning shows.
		if (item.optJSONObject("user").optInt("version") < VERSION_MESSAGE)
			aq.id(R.id.message_version_warning).visible();
	}

	@Override
	public void onClick(JSONObject item) {
		Log.d(TAG, "onClick:" + item);
		// Only stores the text here; onResume puts it into the input.
		messageTemplate = item.optString("message");
	}

}
