/*
 * Shows an alert over the lock screen for a taxi push message passed as a JSON string in the
 * "data" intent extra. handleIntent parses that extra into the shared data, msgType, task and
 * isCancel fields, and setDialogFragment then picks one dialog from the message type or status.
 * Every builder reads those fields, so handleIntent must run before any of them, both on first
 * launch and from onNewIntent. When a dialog is accepted, startActivityByTask or a button handler
 * opens the matching screen in a fresh task, and the popup then finishes itself with no transition
 * animation. CustomDialogFragment answers through EventBus with an UpdateDialogEvent, which is
 * only received while the activity is started.
 */
package org.welnedor.android.taxi;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.dialog.DialogUtil;
import org.welnedor.android.taxi.event.UpdateDialogEvent;
import org.welnedor.android.taxi.fragment.CustomDialogFragment;
import org.welnedor.android.taxi.manager.MyRingtoneManager;
import org.welnedor.android.taxi.manager.NotificationMediaManager;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class DialogPopupActivity extends FragmentActivity{
    
    private static final String TAG = "DialogPopupActivity";

    private AQuery aq;
    private NotificationMediaManager mediaManager;
    private MyRingtoneManager myRingtoneManager;
    private TaxiApp mTaxiApp;
    /**
     * Wake lock lifetime in milliseconds, so the screen stays forced on for 10 seconds after each
     * message.
     */
    private static final int SCREEN_ON_TIMEOUT = 10000;
    private String msgType, task;
    /**
     * The whole parsed payload. Every dialog builder and startActivityByTask read it, and it is
     * replaced on each new intent.
     */
    private JSONObject data;
    /**
     * Taken from the payload's "cancel" flag, defaulting to false. Only the SPEEDY_APPLY_FAIL
     * branch reads it, to choose between the cancel text and the fail text.
     */
    private boolean isCancel;
    private final String PASSENGER = "passenger_task";
    private final String DRIVER = "driver_task";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags let the popup show above the keyguard and light the display without
        // the user unlocking. turnOnScreen adds a wake lock on top of them.
        getWindow().addFlags(
                (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        setContentView(R.layout.activity_dialog_popup);
        aq = new AQuery(DialogPopupActivity.this);
        mediaManager = NotificationMediaManager.getInstance(this);
        myRingtoneManager = new MyRingtoneManager(this);
        mTaxiApp = (TaxiApp) getApplication();
        handleIntent(getIntent());
    }
    
    /**
     * Does nothing when the "data" extra is missing. A payload that fails to parse is logged and
     * no dialog appears, so the activity stays open and shows only its layout.
     */
    private void handleIntent(Intent intent) {
        String data = intent.getStringExtra("data");
        if (null != data) {
            try {
                this.data = new JSONObject(data);
                Log.d(TAG, "data: " + this.data.toString(2));
                
                msgType = this.data.optString("type");
                // optString returns the JSON text when "task" holds a nested object, and the plain
                // string when it holds an id. getTaskUserInfo and getTaskID depend on this and
                // parse it again.
                task = this.data.optString("task");
                isCancel = this.data.optBoolean("cancel", false);
                setDialogFragment();
                // Runs after the dialog is queued, so each new message re-lights the screen for
                // another full timeout.
                turnOnScreen(SCREEN_ON_TIMEOUT);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later calls to getIntent see this message rather than
        // the one that first launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Registration covers only the started period. An UpdateDialogEvent posted while the
        // activity is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }
    
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    
    /**
     * Branches are tested in order, and the type checks come before the status checks. So a
     * SPEEDY_NEW message whose status is "cancel" still gets the SPEEDY_NEW dialog. Only a type
     * that matches none of the earlier checks falls through to the "cancel" and "complete" status
     * tests. msgType comes from optString, so it is never null here. An empty type simply reaches
     * the last branch.
     */
    private void setDialogFragment() throws JSONException {
        String type = msgType;
        if (msgType.equals("SPEEDY_USER_PICK_APPLY")) {
            setDialogContent(type, 
                    R.string.speedy_user_pick_apply,
                    getString(R.string.speedy_user_pick_apply_msg) + getTaskUserInfo(), 
                    R.string.dialog_view, true);
        } else if (type.equals("SPEEDY_FCFW_ACCEPTED")) {
            setDialogContent(type, 
                    R.string.speedy_user_fcfw_accepted,
                    getString(R.string.speedy_user_fcfw_accepted_msg) + getTaskUserInfo(), 
                    R.string.dialog_view, true);
        } else if (type.equals("arrived")) {
            showDriverArrivedDialog();
        } else if (msgType.equals("SPEEDY_NEW")) {
            setDialogContent(type, 
                    R.string.speedy_driver_apply_success, 
                    getString(R.string.speedy_driver_apply_success_msg) + getTaskUserInfo(), 
                    R.string.dialog_view, true);
        } else if (type.equals("SPEEDY_APPLY_SUCCESS")) {
            showApplySuccessDialog();
        } else if (msgType.equals("SPEEDY_APPLY_FAIL")) {
            if (isCancel) {
                setDialogContent(type,
                        R.string.speedy_task_dialog_title_apply_cancel, 
                        getString(R.string.speedy_driver_apply_cancel_msg) + getTaskUserInfo(), 
                        R.string.confirm, false);
            } else {
                setDialogContent(type,
                        R.string.speedy_driver_apply_fail, 
                        getTaskUserInfo(), 
                        R.string.confirm, false);
            }
        } else if (data.optString("status").equals("cancel")) {
            // The role decides the dialog. A "user" role gets the generic cancel text plus
            // passenger info. Any other role, including a missing one, reads the driver name and
            // pick-up time from the nested task object.
            if (data.optString("role").equals("user")) {
                setDialogContent(msgType, 
                        R.string.speedy_task_dialog_title_apply_cancel, 
                        getString(R.string.notification_title_cancel) + getTaskUserInfo(), 
                        R.string.dialog_view, true);
            } else {
                Log.d(TAG, "@@ driver cancel");
                String driverName = data.optJSONObject("task").optJSONObject("driver").optString("name");
                String taskDate = TimeDateFormat.getTaskDate(this, data.optJSONObject("task").optLong("pick_up_time"));
                String msg = data.optString("msg");
                setDialogContent(msgType, 
                        R.string.notification_title_cancel, 
                        getString(R.string.cancel_task_dialog_message, driverName, taskDate, msg), 
                        R.string.dialog_view_task, 
                        false);
            }
            
            // Runs after setDialogContent, so the cancel voice starts one second after the
            // notification sound already begun there.
            playCancelVoice();
            
        } else if (data.optString("status").equals("complete")) {
            setDialogContent(type, 
                    R.string.notification_title_complete, 
                    getTaskUserInfo(), 
                    R.string.dialog_view, true);
        } else if (type.equals("SYSTEM_MESSAGE")) {
            setMessageDialog();
        } else if (msgType.equals("HAIL_PAYMENT_SUCCESS")) {
            setHailPaymentSuccessDialog();
        } else if (msgType.equals("PAYMENT_SUCCESS")) {
            setPaymentSuccessDialog();
        } else {
            // Fallback for unknown messages. The title is the platform's generic alert title and
            // the body is the raw type string, for example "PROMO" shows as the text PROMO.
            setDialogContent(type, 
                    android.R.string.dialog_alert_title, 
                    type, 
                    R.string.dialog_view, true);
        }
    }
    
    /**
     * For an "arrived" message the click goes to startActivityByTask with that type. Unless the
     * payload status is "cancel" or "complete", this reaches its last branch, which forwards the
     * whole payload to PassengerPopupActivity.
     */
    private void showDriverArrivedDialog() {

        DialogUtil.getDriverArrivedDialog(this, data.optJSONObject("driver"), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityByTask(msgType);
                finish();
                overridePendingTransition(0, 0);
                
            }
        }).show();
        
        mediaManager.startNotification();
    }

    
    /**
     * Builds two lines: a passenger-name line when "user" is present and not JSON null, and a
     * pick-up-time line when "pick_up_time" exists. A missing part leaves its newline empty. For
     * example, a task with a user but no time gives "\n" + name line + "\n". If the task text does
     * not parse as a JSON object, for example when it is a bare id, the whole payload is read
     * instead.
     */
    private String getTaskUserInfo() {
        JSONObject task = new JSONObject();
        Log.d(TAG, "@Task:" + this.task);
        try {
            task = new JSONObject(this.task);
        } catch (JSONException e) {
            task = data;
        }
        String msg = "\n" + (!task.isNull("user") ? getString(R.string.dialog_passenger_name, task.optJSONObject("user").optString("name")): "")
                + "\n" + (task.has("pick_up_time") ? getString(R.string.dialog_pickup_time, TimeDateFormat.getTaskDate(this, task.optLong("pick_up_time"))) : "");
        return msg;
    }
    
    /**
     * Returns the "id" of the task object. When the task text is not a JSON object, it is taken as
     * the id itself, so a task value of 42 yields "42".
     */
    private String getTaskID() {
        JSONObject task = new JSONObject();
        Log.d(TAG, "@Task:" + this.task);
        try {
            task = new JSONObject(this.task);
            return task.optString("id");
        } catch (JSONException e) {
            return this.task;
        }
    }
    /**
     * Cancels the notification with this id using a null tag. startActivityByTask passes
     * optInt("notifyId"), which is 0 when the key is absent.
     */
    private void clearNotification(int notifyID){
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyID);
    }
    
    /**
     * Hail payments keep the user, amount and time at the top level of the payload.
     * setPaymentSuccessDialog reads the same fields from the nested task object instead.
     */
    private void setHailPaymentSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_paid_receive, null);
        builder.setView(view);
        
        AQuery aq = new AQuery(view);
        
        final String userName = data.optJSONObject("user").optString("name");
        String amount = data.optString("amount");
        final String time = TimeDateFormat.getTaskDate(this, data.optLong("time"));
        
        aq.id(R.id.text_user_info).text(userName);
        aq.id(R.id.text_amount).text(amount);
        aq.id(R.id.time_receive_paid).text(getString(R.string.time_receive_paid, time));
        
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
        // Back, an outside touch and the confirm button all end here, so any way of closing the
        // dialog also closes the popup activity.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // AlertDialog creates its buttons only when shown, so getButton must come after show() or
        // it has no button to return.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_orange));

        mediaManager.startCashier();
    }
    
    /**
     * Confirm opens DriverActivity with the nested task id, the payload type and the full payload
     * text. The user name and amount come from data.task, but the time is read from the top-level
     * "time" field.
     */
    private void setPaymentSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_paid_receive, null);
        builder.setView(view);
        
        AQuery aq = new AQuery(view);
        final JSONObject item = data.optJSONObject("task");
        final String userName = item.optJSONObject("user").optString("name");
        String amount = item.optString("amount");
        final String time = TimeDateFormat.getTaskDate(this, data.optLong("time"));
        
        aq.id(R.id.text_user_info).text(userName);
        aq.id(R.id.text_amount).text(amount);
        aq.id(R.id.time_receive_paid).text(getString(R.string.time_receive_paid, time));
        
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("taskId", item.optString("id"));
                i.putExtra("type", data.optString("type"));
                i.putExtra("data", data.toString());
                i.setClass(DialogPopupActivity.this, DriverActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_orange));

        mediaManager.startCashier();
    }
    
    private void setMessageNotification() {
        JSONObject payload = data.optJSONObject("payload");
        String taskId = payload.optString("task");
        String msgType = payload.optString("type");
        String msg = payload.optString("message");
        String title = payload.isNull("user_name") ? 
                (getString(R.string.driver_reply_title) + payload.optString("driver_name")) 
                : payload.optString("user_name");
        Intent intent = getMessageChatIntent(msgType, taskId, payload);
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "SYSTEM_HIGH_CUSTOM")
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(title)
                .setContentText(msg)
                .setSound(mTaxiApp.getNotificationSoundUri())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setContentIntent(pIntent);
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(taskId, 0, mBuilder.build());
        Log.d(TAG, "setMessageNotification payload.optInt(\"create_at\"):" + payload.optInt("create_at"));
    }
    
    
    /**
     * Builds the intent that opens a chat message's task. A payload with no "user", or a null one,
     * goes to ChooseRole. Otherwise it goes to DriverActivity. In both cases the task id, type and
     * payload text are passed as extras, and the target starts as the root of a cleared task.
     */
    private Intent getMessageChatIntent(String msgType, String taskId, JSONObject payload) {
        Intent i = new Intent();
        i.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | 
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("taskId", taskId);
        i.putExtra("type", msgType);
        i.putExtra("data", payload.toString());
        if (payload.isNull("user")) {
            i.setClass(this, ChooseRole.class);
        } else {
            i.setClass(this, DriverActivity.class);
        }

        return i;
    }
    
    /**
     * Handles SYSTEM_MESSAGE. All display fields come from the nested "payload" object, and the
     * title is the user name when present, otherwise the driver name. OK opens the chat target and
     * finishes. Any other way of closing the dialog only finishes the activity.
     */
    public void setMessageDialog() {
        
        final JSONObject payload = data.optJSONObject("payload");
        final String taskId = payload.optString("task");
        final String msgType = payload.optString("type");
        String msg = payload.optString("message");
        String title = payload.isNull("user_name") ? 
                payload.optString("driver_name") 
                : payload.optString("user_name");
        final Dialog dialog = new Dialog(this, R.style.MessageDialog);
        dialog.setContentView(R.layout.dialogfragment_message);
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);
        // The layout size is set on the dialog window after setContentView, which fixes the dialog
        // to the medium dimension resources.
        dialog.getWindow().setLayout(width, height);
        
        TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
        textTitle.setText(title);
        TextView textContent = (TextView) dialog.findViewById(R.id.text_content);
        textContent.setText(msg);
        
        TextView btnOK = ((TextView)dialog.findViewById(R.id.btn_ok));
        btnOK.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = getMessageChatIntent(msgType, taskId, payload);
                startActivity(i);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        dialog.show();
        // The listener is attached after show(), which still covers every later dismissal,
        // including the one caused when the activity finishes from the OK button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Shows exactly one CustomDialogFragment under the tag "dialog". Any fragment already using
     * that tag is removed in the same transaction, so a second message arriving through
     * onNewIntent replaces the first dialog instead of stacking on it. The bundle carries the
     * resolved title text, the body, the button label, a medium size, whether to show a cancel
     * button, and the message type the fragment reports back.
     */
    private void setDialogContent(String type, int title, String content, int ok, boolean showCancel) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(title));
        bundle.putString("content", content);
        bundle.putString("text_ok", getString(ok));
        bundle.putString("size", CustomDialogFragment.SIZE_MEDIUM);
        bundle.putBoolean("showCancel", showCancel);
        bundle.putString("type", type);
        CustomDialogFragment.newInstance(bundle)
                .show(ft, "dialog");
        mediaManager.startNotification();
    }
    
    /**
     * EventBus delivers to this method name on the main thread. An accepted dialog first tries to
     * open the screen for the reported type. In every other case the popup simply closes.
     */
    public void onEventMainThread(UpdateDialogEvent event) {
        Log.d(TAG, "onEvent");
        if (event.isAccept()) {
            if (startActivityByTask(event.getType())) return;
        }

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Routes by type first, then by payload status. SPEEDY_NEW, SPEEDY_APPLY_SUCCESS, a user-role
     * cancel and "complete" all open DriverActivity with the task id. A non-user cancel clears its
     * notification and sends a small {type: cancel, task: id} payload to PassengerPopupActivity.
     * SPEEDY_APPLY_FAIL starts nothing. Every other type forwards the full payload to
     * PassengerPopupActivity.
     */
    private boolean startActivityByTask(String type) {
        Intent i = new Intent();
        if (type.equals("SPEEDY_NEW")) {
            i.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | 
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("taskId", getTaskID());
            i.setClass(this, DriverActivity.class);
        } else if (type.equals("SPEEDY_APPLY_SUCCESS")) {
            i.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | 
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("taskId", getTaskID());
            i.setClass(this, DriverActivity.class);
        } else if(type.equals("SPEEDY_APPLY_FAIL")){ 
            return false;
        } else {
            if (data.optString("status").equals("cancel")) {
                if (data.optString("role").equals("user")) {
                    i.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("taskId", getTaskID());
                    i.setClass(this, DriverActivity.class);
                } else {
                    clearNotification(data.optInt("notifyId"));
                    i.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    try {
                        // getJSONObject and getString throw when the task object or its id is
                        // missing. The exception is only logged, and then no target class is set
                        // on the intent.
                        i.putExtra("data", new JSONObject()
                        .putOpt("type", "cancel")
                        .putOpt("task", data.getJSONObject("task").getString("id")).toString());
                        i.setClass(this, PassengerPopupActivity.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if(data.optString("status").equals("complete")) {
                i.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("taskId", getTaskID());
                i.setClass(this, DriverActivity.class);
            } else {
                i.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("data", data.toString());
                i.setClass(this, PassengerPopupActivity.class);
            }
        }
        startActivity(i);
        return false;
    }
    
    
    
    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken. The timed acquire releases
     * it automatically after the timeout, and ON_AFTER_RELEASE lets the screen stay on briefly
     * after that release.
     */
    private void turnOnScreen(long timeout) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE), TAG);
        
        wl.acquire(timeout);
    }
    
    /**
     * Handles SPEEDY_APPLY_SUCCESS with the task's passenger line. OK opens DriverActivity for the
     * task and then dismisses. Cancel only dismisses. Either way the dismiss listener finishes the
     * popup.
     */
    public void showApplySuccessDialog() {
        final Dialog dialog = new Dialog(this, R.style.TimeDialog);
        dialog.setContentView(R.layout.dialog_apply_success);
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
        // The height uses the plain dialog_height resource, while the width uses the medium size
        // like the other custom dialogs.
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_height);
        dialog.getWindow().setLayout(width, height);
        ((TextView)dialog.findViewById(R.id.text_task_info)).setText(getTaskUserInfo());
        ((TextView)dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("taskId", getTaskID());
                i.setClass(DialogPopupActivity.this, DriverActivity.class);
                startActivity(i);
                overridePendingTransition(0, 0);
                dialog.dismiss();
            }
        });
        ((TextView)dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
        
        mediaManager.startNotification();
    }

    
    /**
     * new Handler() binds to the looper of the calling thread, which is the main thread on this
     * path, so the voice plays there one second later. It plays even if the popup has already
     * finished by then.
     */
    private void playCancelVoice() {
        Log.d(TAG, "playCancelVoice");
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                myRingtoneManager.playCancelVoice();
            }
        }, 1000);
    }
}
