// The host's part for FCM (Google Play services, not on this host): this device's registration token and its
// topic subscriptions. Pushes themselves are delivered by the host calling the app's FirebaseMessagingService.
package org.welnedor.stub.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static String token;
    private static final Set<String> topics = ConcurrentHashMap.newKeySet();

    /** A fresh device: no token yet, no topics. */
    public static synchronized void resetDevice() { token = null; topics.clear(); }

    /** FCM rotates this device's token; the app hears of it through onNewToken. */
    public static synchronized String newToken() { return token = "fcm-" + UUID.randomUUID(); }

    public static boolean isSubscribed(String topic) { return topics.contains(topic); }

    @Implementation
    protected Task<String> getToken() {
        synchronized (ShadowFirebaseMessaging.class) { return Tasks.forResult(token != null ? token : newToken()); }
    }

    @Implementation
    protected Task<Void> deleteToken() {
        synchronized (ShadowFirebaseMessaging.class) { token = null; }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) { topics.add(topic); return Tasks.forResult(null); }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) { topics.remove(topic); return Tasks.forResult(null); }
}
