// The host's part for the Play Store (not on this host: the served AppUpdateManager answers ERROR_API_NOT_AVAILABLE):
// AppUpdateManagerFactory.create hands the app one store per device, the served app-update 2.1.0 FakeAppUpdateManager,
// which offers no update until a test says what the store has; the store's update screen returns its result to the
// activity that started it, as on a device.
package org.welnedor.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static PlayStore store;

    @Implementation
    protected static AppUpdateManager create(Context context) { return store(context); }

    /** This device's Play Store. */
    public static synchronized PlayStore store(Context context) {
        Context app = context.getApplicationContext();
        // The store lasts while the application context stays the same; a new application, as a
        // fresh test brings, gets a fresh store.
        if (store == null || store.app != app) store = new PlayStore(app);
        return store;
    }

    public static class PlayStore extends FakeAppUpdateManager {
        final Context app;
        private Activity caller;
        private int requestCode;

        PlayStore(Context app) { super(app); this.app = app; }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
            caller = activity;
            this.requestCode = requestCode;
            return super.startUpdateFlowForResult(info, type, activity, requestCode);
        }

        /** The person backs out of the store's update screen. */
        public void decline() {
            userRejectsUpdate();
            // FakeAppUpdateManager only records the choice, so the result is handed to the
            // starting activity here.
            shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }

        /** The person accepts; a flexible update then downloads in the background. */
        public void accept() {
            userAcceptsUpdate();
            shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }
}
