// Stand-in for the support library's LocalBroadcastManager, which the Facebook SDK 5.x names (it predates androidx); forwards to androidx's.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class LocalBroadcastManager {
    private final androidx.localbroadcastmanager.content.LocalBroadcastManager m;

    private LocalBroadcastManager(Context context) { m = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context); }

    /**
     * Returns a new wrapper on each call, unlike the support library's single instance; every
     * wrapper still shares androidx's one manager.
     */
    public static LocalBroadcastManager getInstance(Context context) { return new LocalBroadcastManager(context); }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) { m.registerReceiver(receiver, filter); }

    public void unregisterReceiver(BroadcastReceiver receiver) { m.unregisterReceiver(receiver); }

    public boolean sendBroadcast(Intent intent) { return m.sendBroadcast(intent); }
}
