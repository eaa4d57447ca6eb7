/*
 * Queues Firebase token registration as background work and performs it according to the account's
 * role. enqueueRegister marks the intent with the REGISTER flag and an optional token, and
 * enqueueWork adds the role string and the user id before handing the intent to the job framework.
 * Later, onHandleWork runs on a worker thread and copies those extras into the role and uid
 * fields. It then calls initFCMManager to pick a user or driver FCMManager, and only after that
 * can checkAndUpdateToken use the manager, so the two calls must stay in this order.
 */
package org.welnedor.android.taxi.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.welnedor.android.taxi.manager.FCMManager;
import org.welnedor.android.taxi.model.BaseUser;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.model.User;

import timber.log.Timber;

public class FCMTokenRegistrationService extends JobIntentService {
    public static final String REGISTER = "REGISTER";
    public static final String UID = "UID";
    public static final String ROLE = "ROLE";
    public static final String EXTRA_TOKEN = "TOKEN";

    /**
     * Job id 2 identifies this service's work; the other job services here use 1 and 3.
     */
    static final int JOB_ID = 2;
    private String role;
    private String uid;
    private FCMManager fcmManager;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void enqueueRegister(Context context, BaseUser user) {
        enqueueRegister(context, user, null);
    }

    public static void enqueueRegister(Context context, BaseUser user, String token) {
        Timber.d("enqueueRegister token=%s", token);

        Intent intent = new Intent()
                .putExtra(REGISTER, true);

        if (token != null) {
            intent.putExtra(EXTRA_TOKEN, token);
        }

        enqueueWork(context, user, intent);
    }

    private static void enqueueWork(Context context, BaseUser user, Intent intent) {
        // ROLE is only added for User and Driver instances, the two roles initFCMManager
        // recognises.
        if (user instanceof User) {
            Timber.d("User: %s", user.getId());
            intent.putExtra(ROLE, "user");
        } else if (user instanceof Driver) {
            Timber.d("Driver: %s", user.getId());
            intent.putExtra(ROLE, "driver");
        }

        intent.putExtra(UID, user.getId());

        enqueueWork(context, FCMTokenRegistrationService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Timber.d("onHandleWork");

        role = intent.getStringExtra(ROLE);
        uid = intent.getStringExtra(UID);
        String token = intent.getStringExtra(EXTRA_TOKEN);

        initFCMManager();

        if (intent.getBooleanExtra(REGISTER, false)) {
            checkAndUpdateToken(token);
        }
    }

    private void initFCMManager() {
        if (role.equals("user")) {
            fcmManager = FCMManager.getUserFCMManager(this, uid);
        } else if (role.equals("driver")) {
            fcmManager = FCMManager.getDriverFCMManager(this, uid);
        }
    }

    public void checkAndUpdateToken(String token) {
        Timber.d("checkAndUpdateToken token=%s", token);

        // A null token, as sent by the two-argument enqueueRegister, selects the no-argument
        // register on the manager.
        if (token != null) {
            fcmManager.register(token);
        } else {
            fcmManager.register();
        }
    }
}
