// Stand-in for androidx core 1.6.0's ServiceCompat (shadows it): its members plus startForeground with a type.
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public final class ServiceCompat {
    public static final int START_STICKY = 1;
    public static final int STOP_FOREGROUND_REMOVE = 1;
    public static final int STOP_FOREGROUND_DETACH = 2;

    private ServiceCompat() {}

    /** The foreground service type is passed on from API 29, where it exists. */
    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        if (Build.VERSION.SDK_INT >= 29) service.startForeground(id, notification, foregroundServiceType);
        else service.startForeground(id, notification);
    }

    public static void stopForeground(Service service, int flags) {
        if (Build.VERSION.SDK_INT >= 24) service.stopForeground(flags);
        else service.stopForeground((flags & STOP_FOREGROUND_REMOVE) != 0);
    }
}
