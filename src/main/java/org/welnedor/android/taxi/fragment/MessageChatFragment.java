/*
 * Chat screen for the messages of one task, created either from a bare task id or from the full
 * task JSON. When only the id is known, the task is fetched after the view exists. Its data sets
 * the action bar title (driver name), a subtitle chosen by task type, and a warning when the
 * driver's version is below VERSION_MESSAGE. Each onResume empties the local message array, marks
 * the task as on top in TaxiApp, registers on EventBus and reloads the messages; onPause reverses
 * the first two steps and clears the subtitle. Sent messages and matching UpdateMessageEvents are
 * appended to the same array, and an unsent draft is kept in SharedPreferences under the task id.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.MessageChatAdapter;
import org.welnedor.android.taxi.event.UpdateMessageEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

public class MessageChatFragment extends BaseListFragment {
    /*-********************************
     * Constants
     **********************************/

    private static final String TAG = MessageChatFragment.class.getSimpleName();
    // minimum driver app version that supports messages
    private static int VERSION_MESSAGE = 1008;

    public MessageChatAdapter mMessageChatAdapter;
    public TaxiApp mTaxiApp;
    public JSONObject item;
    /**
     * The task id is used in both URLs, as the draft key, as the notification tag and as the event
     * filter.
     */
    public String id;

    private AQuery aq;
    /**
     * The server response replaces this array, while sent and incoming messages are appended to
     * it. The adapter is handed the whole array again after each change.
     */
    private JSONArray dataArray;
    /**
     * Maps each task id to the unsent text of its input field.
     */
    private SharedPreferences userKeepMessage;


    /*-********************************
     * Factory
     **********************************/

    public static MessageChatFragment newInstance(String id) {
        MessageChatFragment fragment = new MessageChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static MessageChatFragment newInstance(JSONObject data) {
        MessageChatFragment fragment = new MessageChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", data.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    /*-********************************
     * Life Cycle
     **********************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);

        super.onCreate(savedInstanceState);

        // An "id" argument wins. Otherwise the "data" JSON is parsed and its "id" used, and if
        // parsing fails, id stays null.
        if (getArguments().containsKey("id")) {
            id = getArguments().getString("id");
        } else {
            try {
                item = new JSONObject(getArguments().getString("data"));
                id = item.optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        userKeepMessage = getActivity().getSharedPreferences("user_message", Context.MODE_PRIVATE);
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mMessageChatAdapter = new MessageChatAdapter(getActivity());

        // [ TRACK ]
        mTaxiApp.trackDriverScreenName("/MessageChatFragment");
    }

    @Override
    public void onResume() {
        super.onResume();

        // [ WATCH ]
        mTaxiApp.setOnTopMessageTaskId(id + "_user");
        // Registration here is paired with unregistration in onPause, so events arrive only while
        // the fragment is resumed and it is never registered twice.
        EventBus.getDefault().register(this);

        // An event arriving before the response is appended to this empty array, which the
        // response then replaces.
        dataArray = new JSONArray();

        // [ LOAD DATA ]
        getMessageData();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        mTaxiApp.clearOnTopMessageTaskId();

        this.removeSubTitle();
    }

    /**
     * EventBus finds this handler by the onEventMainThread name and calls it on the main thread.
     * Messages for other tasks are ignored.
     */
    public void onEventMainThread(UpdateMessageEvent event) {
        JSONObject originMsg = event.getItem();
        if (originMsg.optString("task").equals(id)) {
            updateChatUI(originMsg);
        }
    }

    @Override
    public void onDestroy() {
        // [ SAVE Draft ]
        String draft = aq.id(R.id.edit_message).getText().toString().trim();
        String taskId = id;
        // An empty draft deletes a stored key, but when no key exists the else branch stores an
        // empty string. Any non-empty text overwrites the previous draft.
        if (draft.isEmpty() && userKeepMessage.contains(taskId)) {
            userKeepMessage.edit().remove(taskId).commit();
        } else {
            userKeepMessage.edit().putString(taskId, draft).commit();
        }
        super.onDestroy();
    }

    /*-********************************
     * UI
     **********************************/

    private void removeSubTitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setSubtitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);

        View rootView = inflater.inflate(R.layout.message_fragment, container, false);

        // [ DOM ]
        aq = new AQuery(rootView);
        // Bound by method name through reflection, so renaming send breaks the button silently.
        aq.id(R.id.btn_send).clicked(this, "send");
        // Stays hidden unless chkDriverVersion finds an old driver version.
        aq.id(R.id.message_version_warning).gone(); // hide upgrade warning
        aq.id(R.id.progressLine).gone();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(mMessageChatAdapter);

        // [ LOAD TASKINFO ]
        if (this.item != null) {
            setTaskUI();
        } else {
            getTaskInfo();
        }

        // [ COPY ON LONG CLICK ]
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject msgObj = mMessageChatAdapter.getItem(position);
                String message = msgObj.optString("message");
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", message);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.message_copied, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // [ DRAFT ]
        String draft = userKeepMessage.getString(id, null);
        // A draft is restored only into an empty field, so text already in the field is not
        // overwritten.
        if (draft != null && aq.id(R.id.edit_message).getText().toString().isEmpty()) {
            aq.id(R.id.edit_message).text(draft);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    private void getTaskInfo() {
        String url = API.userTask(mTaxiApp.getUserId_2(), id);
        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject item, AjaxStatus status) {
                MessageChatFragment.this.item = item;
                setTaskUI();
            }
        });
    }

    private void setTaskUI() {
        // [ ActionBar ]
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitle());
        actionBar.setSubtitle(getSubTitle());

        // [ driver version ]
        chkDriverVersion();
    }

    public String getTitle(){
        // Taken from the task's "driver" object, the same object chkDriverVersion reads.
        return item.optJSONObject("driver").optString("name");
    }

    /**
     * Returns a string resource id, not text. Any task type outside the four listed maps to
     * message_call.
     */
    private int getSubTitle() {
        // show by task type
        int subTitle;
        String taskType = TaskUtil.getTaskType(item);
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            subTitle = R.string.task_specify;
        } else if (taskType.equals(TaskUtil.TASK_SPEEDY)) {
            subTitle = R.string.choose_role_speedy;
        } else if (taskType.equals(TaskUtil.TASK_RESERVATION)) {
            subTitle = R.string.choose_role_reservation;
        } else if (taskType.equals(TaskUtil.TASK_AIRPORT)) {
            subTitle = R.string.choose_role_airport;
        } else {
            subTitle = R.string.message_call;
        }
        return subTitle;
    }


    /*-********************************
     * Task
     **********************************/

    // [ loading data ]
    private void getMessageData() {

        aq.id(R.id.progressContainer).visible();

        // Read URL for the task's messages, keyed by the task id alone, while posting goes through
        // a user-scoped URL.
        String url = "https://api.taxi.example/api/v4/task/" + id + "/message";
        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
                aq.id(R.id.progressContainer).gone();
            }

            @Override
            public void onSuccess(String url, JSONArray data, AjaxStatus status) {
                aq.id(R.id.progressContainer).gone();
                dataArray = data;
                mMessageChatAdapter.setData(dataArray);

                // [ move ]
                moveToLastMessage();

                // [ Clear Notification ]
                NotificationManager notificationManager = (NotificationManager) MessageChatFragment.this.getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is cancelled with the task id as tag and 0 as id.
                notificationManager.cancel(id, 0);
            }
        });
    }

    private void moveToLastMessage() {
        // The index of the last message: with 5 messages the list selects position 4.
        int itemPos = dataArray.length() - 1;
        getListView().setSelection(itemPos);
    }

    /**
     * The input is disabled while the request runs and re-enabled in onPostLoading. On success the
     * local copy is appended and the field cleared; on either error a retry dialog is shown.
     */
    public void postMessage() {
        // [ SEND ]
        aq.id(R.id.edit_message).enabled(false);
        try {
            final JSONObject msgObj = new JSONObject()
                    .put("message", aq.id(R.id.edit_message).getText().toString().trim());
            Log.d(TAG, "msgObj: " + msgObj.toString(2));

            aq.id(R.id.progressLine).visible();

            aq.ajax(getPostMessageApiUrl(), HttpUtil.toParams(msgObj), JSONObject.class,
                    new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject data, AjaxStatus status) {
                            try {
                                Log.d(TAG, data.toString(2));
                                // updateMsgObj adds "user" and "create_at" to the sent object, and
                                // the result is appended locally without waiting for a reload.
                                updateChatUI(updateMsgObj(msgObj));
                                aq.id(R.id.edit_message).text("");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onApiError(JSONObject data) {
                            super.onApiError(data);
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
        }
    }

    private void showMessageErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setMessage(R.string.message_send_error)
                .setPositiveButton(R.string.message_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Retry calls postMessage directly, re-reading the field's current text
                        // and skipping send's empty check.
                        postMessage();
                        di.dismiss();
                    }
                }).create().show();
    }

    // [ Update UI ]
    private void updateChatUI(final JSONObject msgObj) {
        dataArray.put(msgObj);
        mMessageChatAdapter.setData(dataArray);
        // [ move ]
        moveToLastMessage();
    }


    public JSONObject updateMsgObj(final JSONObject msgObj) {
        try {
            // put returns the same object, so msgObj itself gains the sender id and the current
            // time in epoch milliseconds.
            return msgObj.put("user", mTaxiApp.getUserId_2()).put("create_at", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msgObj;
    }

    public void send() {
        Log.d(TAG, "send");

        // The text is trimmed before the check, so "   " counts as empty and only shows the hint.
        if (aq.id(R.id.edit_message).getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), R.string.message_input_empty_hint, Toast.LENGTH_SHORT).show();
        } else {
            postMessage();
        }
    }

    public String getPostMessageApiUrl() {
        // The poster's id comes from the task's "user" object, or from the signed-in user while
        // the task info has not loaded.
        String userId = item == null ? String.valueOf(mTaxiApp.getUserId_2())
                : item.optJSONObject("user").optString("id");
        // {0} takes the poster's user id and {1} the task id.
        return API.format("https://api.taxi.example/api/v4/user/{0}/task/{1}/message",
                userId, id);
    }

    // [ Function ]
    private void chkDriverVersion() {
        // optInt gives 0 when "version" is missing, so such a driver also gets the warning.
        if (item.optJSONObject("driver").optInt("version") < VERSION_MESSAGE) {
            aq.id(R.id.message_version_warning)
                    .text(R.string.message_version_warning_driver)
                    .visible();
        }
    }
}
