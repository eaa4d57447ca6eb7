/*
 * Serves as the shared base for driver screens: it loads task JSON from the server through AQuery,
 * keeps the latest task in a shared field, and swaps in fragments by calling the base class's
 * startFragment with a fixed tag for each screen. onCreate creates the AQuery instance and then,
 * when Play Services and a driver id are both present, registers the driver and subscribes to the
 * driver broadcast topic, so every ajax-based opener depends on onCreate having run. Several
 * methods look fragments up again by those tags (the notification, open-list and history-list
 * screens), so a tag changed in one place has to change in the others. Subclasses supply
 * onApplySuccess, and the message-template screens bypass startFragment with their own
 * transactions.
 */
package org.welnedor.android.taxi;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.welnedor.android.taxi.fragment.BlockPassengerFragment;
import org.welnedor.android.taxi.fragment.CommentListFragment;
import org.welnedor.android.taxi.fragment.CommentPassengerFragment;
import org.welnedor.android.taxi.fragment.CommentReplyPassengerFragment;
import org.welnedor.android.taxi.fragment.DonateMenuFragment;
import org.welnedor.android.taxi.fragment.DriverAdFreeIntroFragment;
import org.welnedor.android.taxi.fragment.DriverBlockUserIntroFragment;
import org.welnedor.android.taxi.fragment.DriverEstimateInfoIntroFragment;
import org.welnedor.android.taxi.fragment.DriverFavCommentFragment;
import org.welnedor.android.taxi.fragment.DriverFavCommentUnavailableFragment;
import org.welnedor.android.taxi.fragment.DriverFavManagerUnavailableFragment;
import org.welnedor.android.taxi.fragment.DriverFavTaskHistoryListFragment;
import org.welnedor.android.taxi.fragment.DriverHeroImageUnavailableFragment;
import org.welnedor.android.taxi.fragment.DriverMessageChatFragment;
import org.welnedor.android.taxi.fragment.DriverMessageTemplateEditFragment;
import org.welnedor.android.taxi.fragment.DriverMessageTemplateListFragment;
import org.welnedor.android.taxi.fragment.DriverMessageTemplateUnavailableFragment;
import org.welnedor.android.taxi.fragment.DriverNewTaskNotificationFragment;
import org.welnedor.android.taxi.fragment.DriverPriorityExposureIntroFragment;
import org.welnedor.android.taxi.fragment.DriverRegisterSubmittedFragment;
import org.welnedor.android.taxi.fragment.DriverReservationTaskInfoFragment;
import org.welnedor.android.taxi.fragment.DriverRingtoneUnavailableFragment;
import org.welnedor.android.taxi.fragment.DriverServiceCenterFragment;
import org.welnedor.android.taxi.fragment.DriverSettingFragment;
import org.welnedor.android.taxi.fragment.DriverSettingRingtoneFragment;
import org.welnedor.android.taxi.fragment.DriverStatusPagerFragment;
import org.welnedor.android.taxi.fragment.DriverStatusPlanFragment;
import org.welnedor.android.taxi.fragment.DriverStoreAgreementFragment;
import org.welnedor.android.taxi.fragment.DriverStoreAvailableFragment;
import org.welnedor.android.taxi.fragment.DriverStorePaymentHistoryListFragment;
import org.welnedor.android.taxi.fragment.DriverStoreProcessFragment;
import org.welnedor.android.taxi.fragment.DriverStoreRegisterAddressFragment;
import org.welnedor.android.taxi.fragment.DriverStoreRegisterBankInfoFragment;
import org.welnedor.android.taxi.fragment.DriverStoreRegisterIdCardFragment;
import org.welnedor.android.taxi.fragment.DriverStoreRegisterPersonalInfoFragment;
import org.welnedor.android.taxi.fragment.DriverStoreStreetHailAvailableFragment;
import org.welnedor.android.taxi.fragment.DriverStoreStreetHailUnavailableFragment;
import org.welnedor.android.taxi.fragment.DriverStoreSubmittedFragment;
import org.welnedor.android.taxi.fragment.DriverStoreTermsFragment;
import org.welnedor.android.taxi.fragment.DriverStoreUnavailableFragment;
import org.welnedor.android.taxi.fragment.DriverSystemStatusFragment;
import org.welnedor.android.taxi.fragment.DriverTaskApplyListFragment;
import org.welnedor.android.taxi.fragment.DriverTaskHistoryListFragment;
import org.welnedor.android.taxi.fragment.DriverTaskInfoFragment;
import org.welnedor.android.taxi.fragment.DriverTaskNoteFragment;
import org.welnedor.android.taxi.fragment.DriverTaskOngoingListFragment;
import org.welnedor.android.taxi.fragment.DriverTaskOpenListFragment;
import org.welnedor.android.taxi.fragment.DriverTaskPaymentHistoryListFragment;
import org.welnedor.android.taxi.fragment.InviteDriverStoreFragment;
import org.welnedor.android.taxi.fragment.QRCodeFragment;
import org.welnedor.android.taxi.fragment.ReportPassengerFragment;
import org.welnedor.android.taxi.fragment.ReportTaskFragment;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

import timber.log.Timber;

public abstract class DriverBaseActivity extends BaseActivity {
    private static final String TAG = DriverBaseActivity.class.getSimpleName();
    /**
     * AQuery bound to this activity; it is created in onCreate and dereferenced directly by every
     * open*ById method, so those methods must not run before onCreate.
     */
    AQuery aq;
    /**
     * Most recently opened task JSON; overwritten by openNewTaskNotification and by the call-info,
     * reservation-info and new-task-notification starters, while the list, comment and report
     * starters leave it untouched. Package-private so subclasses and same-package code can read
     * it.
     */
    JSONObject task;

    /**
     * Only setInvitationType and getInvitationType touch this; it stays null until set, and
     * nothing else in this class reads it.
     */
    private String invitationType;

    /**
     * Role value reported to BaseActivity; DriverPhoneValidateActivity returns 0 from the same
     * hook.
     */
    @Override
    int getRole() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before any open*ById call, since those use aq without a null check.
        aq = new AQuery(this);

        registerGCM();
    }

    /**
     * Registration needs both a usable Play Services install and a stored driver id; with Play
     * Services present but no driver id, nothing happens and nothing is logged.
     */
    private void registerGCM() {
        if (checkPlayServices()) {
            if (mTaxiApp.getDriverId() != null) {
                mTaxiApp.registerDriverGCM();
                // The topic subscription runs only in this branch, after the driver registration
                // call.
                subscribeDriverTopic();
            }
        }
        else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Fetches the task by id and, on success, shows it through startCallInfoFragment under the
     * "callinfo" tag, passing pushBack straight through. Only onSuccess adds behaviour here, so
     * loading and error handling are whatever ApiCallbackV4 provides.
     */
    public void openTaskById(final String taskId, final boolean pushBack) {
        Log.d(TAG, "openTaskById");
        aq.ajax(API.task(taskId), JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onPostLoading() {
                super.onPostLoading();
            }

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                startCallInfoFragment(json, pushBack);
            }
        });
    }

    /**
     * Uses the driver-scoped endpoint, built from the stored driver id and the task id, rather
     * than the plain task endpoint used by openTaskById.
     */
    public void openTaskAndMessageById(final String taskId) {
        Log.d(TAG, "openTaskById");
        aq.ajax(API.driverTask(mTaxiApp.getDriverId(), taskId), JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onPostLoading() {
                super.onPostLoading();
            }

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                // Order matters: the task info screen is started first and the chat second, both
                // with pushBack true, so the chat is the later of the two fragment transactions.
                startCallInfoFragment(json, true);
                startDriverMessageChatFragment(json);
            }
        });
    }

    /**
     * Loads the task, stores it in task, then picks a screen by its reservation flag. A missing or
     * false "reservation" makes optBoolean return false and shows the new-task notification; true
     * routes to the open task list and shows a toast instead.
     */
    public void openNewTaskNotification(final String taskId, final boolean playSound) {
        Log.d(TAG, "openNewTaskNotification");
        aq.ajax(API.task(taskId), JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onPostLoading() {
                super.onPostLoading();
            }

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                task = json;
                boolean isReservation = json.optBoolean("reservation");
                if (!isReservation) {
                    // pushBack is fixed to true here, and playSound becomes the notification
                    // fragment's showNotification flag.
                    startNewTaskNotificationFragment(json, true, playSound);
                } else {
                    // The task id and playSound are forwarded so that an existing open list can be
                    // reused, or a new one created with them.
                    startDriverTaskOpenListFragmentForNotification(taskId, playSound);
                    // 跳转至预约列表
                    Toast.makeText(DriverBaseActivity.this, getString(R.string.new_order_reservation), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Subclasses decide what follows a successful apply; nothing in this class calls it.
     */
    public abstract void onApplySuccess();

    /**
     * Shares the "callinfo" tag with startReservationInfoFragment, so a tag lookup cannot tell the
     * two screens apart.
     */
    public void startCallInfoFragment(JSONObject task, boolean pushBack) {
        this.task = task;
        Fragment f = DriverTaskInfoFragment.newInstance(task);
        startFragment(f, "callinfo", pushBack);
    }

    /**
     * Differs from startReservationInfoFragment only by the extra true argument to newInstance and
     * the separate "callinfo_open" tag.
     */
    public void startOpenReservationInfoFragment(JSONObject task, boolean pushBack) {
        this.task = task;
        Fragment f = DriverReservationTaskInfoFragment.newInstance(task, true);
        startFragment(f, "callinfo_open", pushBack);
    }

    public void startReservationInfoFragment(JSONObject task, boolean pushBack) {
        this.task = task;
        Fragment f = DriverReservationTaskInfoFragment.newInstance(task);
        startFragment(f, "callinfo", pushBack);
    }

    /**
     * When a fragment tagged "task_notification" is already present, the back stack is popped
     * inclusively to the entry of that name, removing it and anything above it. The new
     * notification is then started under the same tag. Example: with list, notification A, then
     * chat on the stack and entries named by tag, a second notification pops chat and A and lands
     * above list.
     */
    public void startNewTaskNotificationFragment(JSONObject task, boolean pushBack, boolean showNotification) {
        this.task = task;

        if (getSupportFragmentManager().findFragmentByTag("task_notification") != null) {
            getSupportFragmentManager().popBackStack("task_notification", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Fragment f = DriverNewTaskNotificationFragment.newInstance(task, showNotification);
        startFragment(f, "task_notification", pushBack);
    }

    public void startDriverFavTaskHistoryListFragment(JSONObject passenger) {
        Fragment f = DriverFavTaskHistoryListFragment.newInstance(passenger);
        startFragment(f, "fav_task_history", true);
    }

    public void startDriverTaskPaymentHistoryListFragment(String taskId) {
        Fragment f = DriverTaskPaymentHistoryListFragment.newInstance(taskId);
        startFragment(f, "driver_task_payment_history", true);
    }

    public void startDriverStorePaymentHistoryListFragment() {
        Fragment f = DriverStorePaymentHistoryListFragment.newInstance();
        startFragment(f, "driver_store_payment_history", true);
    }

    /**
     * Takes passengerId then taskId, while startReportTaskFragment takes taskId then passengerId;
     * each caller must keep the order its method expects.
     */
    public void startReportPassengerFragment(String passengerId, String taskId) {
        Fragment f = ReportPassengerFragment.newInstance(passengerId, taskId);
        startFragment(f, "report", true);
    }

    public void startReportTaskFragment(String taskId, String passengerId) {
        Fragment f = ReportTaskFragment.newInstance(taskId, passengerId);
        startFragment(f, "report_task", true);
    }

    /**
     * Unlike most starters here, the caller decides whether this screen is pushed.
     */
    public void startBlockPassengerFragment(String passengerId, String taskId, boolean pushBack) {
        Fragment f = BlockPassengerFragment.newInstance(passengerId, taskId);
        startFragment(f, "block", pushBack);
    }


    /**
     * Both overloads share the "comment_user" tag; the three-argument one also hands an existing
     * comment to the fragment.
     */
    public void startCommentPassengerFragment(String passengerId, JSONObject task) {
        Fragment f = CommentPassengerFragment.newInstance(passengerId, task);
        startFragment(f, "comment_user", true);
    }

    public void startCommentPassengerFragment(String passengerId, JSONObject task, JSONObject comment) {
        Fragment f = CommentPassengerFragment.newInstance(passengerId, task, comment);
        startFragment(f, "comment_user", true);
    }

    public void startCommentReplyPassengerFragment(String passengerId, JSONObject comment) {
        Fragment f = CommentReplyPassengerFragment.newInstance(passengerId, comment);
        startFragment(f, "comment_reply_list", true);
    }

    public void startCommentPassengerListFragment(JSONObject passenger, boolean pushBack) {
        Fragment f = CommentListFragment.newInstance(passenger);
        startFragment(f, "comment_list", pushBack);
    }

    public void startSettingFragment() {
        Fragment f = DriverSettingFragment.newInstance();
        startFragment(f, "setting", true);
    }

    public void startSystemStatusFragment() {
        Fragment f = DriverSystemStatusFragment.newInstance();
        startFragment(f, "system_status", true);
    }

    public void startServiceCenterFragment() {
        Fragment f = DriverServiceCenterFragment.newInstance();
        startFragment(f, "service_center", true);
    }

    public void startDriverStatusPagerFragment() {
        Fragment f = DriverStatusPagerFragment.newInstance();
        startFragment(f, "driver_status_pager", true);
    }

    /**
     * Uses the same tag as the no-argument overload; position is handed to the pager fragment
     * unchecked.
     */
    public void startDriverStatusPagerFragment(int position) {
        Fragment f = DriverStatusPagerFragment.newInstance(position);
        startFragment(f, "driver_status_pager", true);
    }

    /**
     * Uses the newInstanceSingle factory and the "driver_vip" tag rather than a tag matching the
     * class name.
     */
    public void startDriverStatusPlanFragment() {
        Fragment f = DriverStatusPlanFragment.newInstanceSingle();
        startFragment(f, "driver_vip", true);
    }

    /**
     * Opens the list with no notification and no task id, unlike
     * startDriverTaskOpenListFragmentForNotification.
     */
    public void startDriverTaskOpenListFragment() {
        Fragment f = DriverTaskOpenListFragment.newInstance(false, null);
        startFragment(f, "task_open_list", true);
    }

    /**
     * An open list already found under "task_open_list" is reused. popBackStack with flag 0 pops
     * only the entries above the one with that name, bringing it back on top, and taskId is
     * ignored in that case. Its notification is restarted only when notification is true.
     * Otherwise a new list receives both values and is pushed.
     */
    public void startDriverTaskOpenListFragmentForNotification(String taskId, boolean notification) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DriverTaskOpenListFragment driverTaskOpenListFragment = (DriverTaskOpenListFragment) fragmentManager.findFragmentByTag("task_open_list");
        if (driverTaskOpenListFragment != null) {
            fragmentManager.popBackStack("task_open_list", 0);
            if (notification) {
                driverTaskOpenListFragment.restartNotification();
            }
        } else {
            Fragment f = DriverTaskOpenListFragment.newInstance(notification, taskId);
            startFragment(f, "task_open_list", true);
        }
    }

    public void startDriverTaskAcceptListFragment() {
        Fragment f = DriverTaskApplyListFragment.newInstance();
        startFragment(f, "task_accept_list", true);
    }

    public void startDriverTaskOngoingListFragment() {
        Fragment f = DriverTaskOngoingListFragment.newInstance();
        startFragment(f, "task_ongoing_list", true);
    }

    public void startDriverTaskHistoryListFragment() {
        Fragment f = DriverTaskHistoryListFragment.newInstance();
        startFragment(f, "task_history_list", true);
    }

    public void setInvitationType(String type) {
        invitationType = type;
    }

    public String getInvitationType() {
        return invitationType;
    }

    /**
     * clearDriver runs before the Logout analytics event, and the tracker is fetched from mTaxiApp
     * after the driver data is cleared.
     */
    @Override
    void clearUser() {
        mTaxiApp.clearDriver();

        mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Driver")
                .setAction("Logout")
                .build());
    }

    /**
     * The intro starters forward their flag to the fragment unchanged and push it under a tag of
     * their own.
     */
    public void startDriverPriorityExposureIntroFragment(Boolean isPermanently) {
        Fragment f = DriverPriorityExposureIntroFragment.newInstance(isPermanently);
        startFragment(f, "priority_exposure", true);
    }

    public void startDriverEstimateInfoIntro(Boolean isPermanently) {
        Fragment f = DriverEstimateInfoIntroFragment.newInstance(isPermanently);
        startFragment(f, "estimate_info", true);
    }

    public void startDonateMenuFragment() {
        Fragment driverDonateMenuFragment = DonateMenuFragment.newInstance();
        startFragment(driverDonateMenuFragment, "setting_donate", true);
    }

    /**
     * The unavailable-screen starters pass paymentId, ringtoneId or heroImage to the fragment as
     * given, with no range check here.
     */
    public void startDriverFavManagerUnavailableFragment(int paymentId) {
        Fragment f = DriverFavManagerUnavailableFragment.newInstance(paymentId);
        startFragment(f, "fav_mgr_unavailable", true);
    }

    public void startDriverSettingRingtoneFragment() {
        Fragment f = DriverSettingRingtoneFragment.newInstance();
        startFragment(f, "setting_ringtone", true);
    }

    public void startDriverRingtoneUnavailableFragment(int ringtoneId) {
        Fragment f = DriverRingtoneUnavailableFragment.newInstance(ringtoneId);
        startFragment(f, "ringtone_unavailable", true);
    }

    public void startDriverAdFreeIntroFragmentFragment(boolean isPermanent) {
        Fragment f = DriverAdFreeIntroFragment.newInstance(isPermanent);
        startFragment(f, "ad_free_intro", true);
    }

    public void startDriverBlockUserIntroFragmentFragment(boolean isShownDialog) {
        Fragment f = DriverBlockUserIntroFragment.newInstance(isShownDialog);
        startFragment(f, "block_user_intro", true);
    }

    public void startDriverHeroImageUnavailableFragment(int heroImage) {
        Fragment f = DriverHeroImageUnavailableFragment.newInstance(heroImage);
        startFragment(f, "hero_image_unavailable", true);
    }

    public void startDriverMessageTemplateUnavailableFragment() {
        Fragment f = DriverMessageTemplateUnavailableFragment.newInstance();
        startFragment(f, "message_template_unavailable", true);
    }

    public void startDriverFavCommentUnavailableFragment(int paymentId) {
        Fragment f = DriverFavCommentUnavailableFragment.newInstance(paymentId);
        startFragment(f, "fav_comment_unavailable", true);
    }

    public void startDriverFavFragment(JSONObject passenger) {
        Fragment f = DriverFavCommentFragment.newInstance(passenger);
        startFragment(f, "fav_comment", true);
    }

    /**
     * Both overloads share the "payment_unavailable" tag; closable is forwarded by both, paymentId
     * only by this one.
     */
    public void startDriverStoreUnavailableFragment(int paymentId, boolean closable) {
        Fragment f = DriverStoreUnavailableFragment.newInstance(paymentId, closable);
        startFragment(f, "payment_unavailable", true);
    }

    public void startDriverStoreUnavailableFragment(boolean closable) {
        Fragment f = DriverStoreUnavailableFragment.newInstance(closable);
        startFragment(f, "payment_unavailable", true);
    }

    /**
     * hideLimit and closable are passed through unchecked.
     */
    public void startDriverStoreStreetHailUnavailableFragment(int hideLimit, boolean closable) {
        Fragment f = DriverStoreStreetHailUnavailableFragment.newInstance(hideLimit, closable);
        startFragment(f, "street_hail_store_unavailable", true);
    }

    public void startDriverStoreStreetHailAvailableFragment() {
        Fragment f = DriverStoreStreetHailAvailableFragment.newInstance();
        startFragment(f, "street_hail_payment_available", true);
    }

    /**
     * The store-flow starters all push their fragment under tags beginning "payment_" or
     * "driver_store_" that differ from the class names, so any tag lookup must use these exact
     * strings.
     */
    public void startDriverStoreAvailableFragment() {
        Fragment f = DriverStoreAvailableFragment.newInstance();
        startFragment(f, "payment_available", true);
    }

    public void startDriverStoreProcessFragment() {
        Fragment f = DriverStoreProcessFragment.newInstance();
        startFragment(f, "payment_process", true);
    }

    public void startDriverStoreSubmittedFragment() {
        Fragment f = DriverStoreSubmittedFragment.newInstance();
        startFragment(f, "payment_submitted", true);
    }

    public void startDriverStoreAgreementFragment() {
        Fragment f = DriverStoreAgreementFragment.newInstance();
        startFragment(f, "payment_agreement", true);
    }

    public void startDriverStoreTermsFragment() {
        Fragment f = DriverStoreTermsFragment.newInstance();
        startFragment(f, "driver_store_terms", true);
    }

    public void startDriverStoreRegisterProfileFragment() {
        Fragment f = DriverStoreRegisterPersonalInfoFragment.newInstance();
        startFragment(f, "payment_register_profile", true);
    }

    public void startDriverStoreRegisterIdCardFragment() {
        Fragment f = DriverStoreRegisterIdCardFragment.newInstance();
        startFragment(f, "payment_register_id_card", true);
    }

    public void startDriverStoreRegisterAddressFragment() {
        Fragment f = DriverStoreRegisterAddressFragment.newInstance();
        startFragment(f, "payment_register_address", true);
    }

    public void startDriverStoreRegisterBankInfoFragment() {
        Fragment f = DriverStoreRegisterBankInfoFragment.newInstance();
        startFragment(f, "payment_register_bank", true);
    }

    public void startDriverTaskNoteFragment(JSONObject task) {
        Fragment f = DriverTaskNoteFragment.newInstance(task);
        startFragment(f, "task_note", true);
    }

    public void startQRCodeFragment() {
        Fragment f = QRCodeFragment.newInstance();
        startFragment(f, "qrcode", true);
    }

    public void startDriverMessageChatFragment(JSONObject task) {
        Fragment f = DriverMessageChatFragment.newInstance(task);
        startFragment(f, "message", true);
    }

    public void startInviteDriverStoreFragment() {
        Fragment f = InviteDriverStoreFragment.newInstance();
        startFragment(f, "invite_driver_store", true);
    }

    public void startDriverRegisterSubmittedFragment() {
        Fragment f = DriverRegisterSubmittedFragment.newInstance();
        startFragment(f, "driver_register_submitted", true);
    }

    /**
     * Bypasses startFragment and replaces content_frame directly so that it can set a target
     * fragment, with request code 0, for the editor to report back to. The back-stack entry is
     * unnamed, so it cannot be popped by name. commitAllowingStateLoss lets the commit go through
     * after state is saved, at the cost that the change may not survive a state restore.
     */
    public void startDriverMessageTemplateEditFragment(Fragment target) {
        Fragment f = DriverMessageTemplateEditFragment.newInstance();
        f.setTargetFragment(target, 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.content_frame, f, "message_template_edit")
                .addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Same transaction as the one-argument overload, but the editor is created with the given
     * input JSON.
     */
    public void startDriverMessageTemplateEditFragment(Fragment target, JSONObject input) {
        Fragment f = DriverMessageTemplateEditFragment.newInstance(input);
        f.setTargetFragment(target, 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.content_frame, f, "message_template_edit")
                .addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Only the bottom-sheet variant gets a target fragment and a direct replace under
     * "message_template". Otherwise a fresh instance goes through startFragment with the same tag
     * and no target.
     */
    public void startDriverMessageTemplateListFragment(Fragment target, boolean isBottomSheet) {

        Fragment f = DriverMessageTemplateListFragment.newInstance(isBottomSheet);
        if (isBottomSheet) {
            f.setTargetFragment(target, 0);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, f, "message_template")
                    .addToBackStack(null);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            startFragment(DriverMessageTemplateListFragment.newInstance(isBottomSheet), "message_template", true);
        }
    }

    /**
     * Subscribes to the fixed driver broadcast topic and only logs the outcome with Timber; a
     * failed subscription is not retried here.
     */
    public void subscribeDriverTopic() {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

        // 設定接收司機群發訊息
        String topic = "DRIVER_SYSTEM_MESSAGE";
        firebaseMessaging.subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "subscribeTopic DRIVER_SYSTEM_MESSAGE success";
                        if (!task.isSuccessful()) {
                            msg = "subscribeTopic DRIVER_SYSTEM_MESSAGE failed";
                        }
                        Timber.d(msg);
                    }
                });
    }

    /**
     * Forwards the archive request to the history list when one is found under
     * "task_history_list"; when that screen is absent, the call does nothing.
     */
    public void archiveTask(String taskId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DriverTaskHistoryListFragment driverTaskHistoryListFragment = (DriverTaskHistoryListFragment) fragmentManager.findFragmentByTag("task_history_list");
        if (driverTaskHistoryListFragment != null) {
            driverTaskHistoryListFragment.archiveTask(taskId);
        }
    }

}
