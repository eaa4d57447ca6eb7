// Stand-in for the Facebook sign-in (needs the Facebook app and network; shadows LoginManager): signs in this device's account, or a test's person, with a fresh token.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final String PREFS = "facebook-signin-stand-in";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final SecureRandom random = new SecureRandom();
    private static LoginManager instance;
    private static String testId, testName;

    private final Handler main = new Handler(Looper.getMainLooper());
    private CallbackManager registeredWith;
    private FacebookCallback<LoginResult> callback;

    LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /** For tests only: the next sign-ins are this person's (null id: this device's own account again). */
    public static synchronized void setPersonForTest(String id, String name) {
        if (id != null && (name == null || name.isEmpty())) throw new IllegalArgumentException("the person needs a name");
        testId = id;
        testName = name;
    }

    /** The sign-in's outcome goes to callback (the one registered last). */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (callbackManager == null) throw new IllegalArgumentException("a CallbackManager is required");
        registeredWith = callbackManager;
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        if (callbackManager != registeredWith) return;
        registeredWith = null;
        callback = null;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) { logIn(fragment.requireContext(), permissions); }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) { logIn(activity, permissions); }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Nothing is shown and no network is used, unlike the real LoginManager, which starts
     * Facebook's sign-in screen and reports through CallbackManager.onActivityResult. Here the
     * result is posted straight to the registered callback on the main thread. onCancel and
     * onError are never called.
     */
    private void logIn(Context context, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context.getApplicationContext());
        String id, name;
        synchronized (LoginManager.class) {
            id = testId;
            name = testName;
        }
        if (id == null) { // this device's own account, made on its first sign-in
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            id = prefs.getString("id", null);
            name = prefs.getString("name", null);
            if (id == null) {
                id = String.valueOf(100000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000L);
                String device = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
                name = device != null && !device.isEmpty() ? device : Build.MODEL;
                prefs.edit().putString("id", id).putString("name", name).apply();
            }
        }
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        StringBuilder token = new StringBuilder();
        for (byte b : secret) token.append(String.format("%02x", b));
        // Every requested permission is granted and none is declined, unlike a real sign-in, where
        // the person may refuse some of them.
        Set<String> granted = new HashSet<>(permissions);
        Date now = new Date();
        final AccessToken accessToken = new AccessToken(token.toString(), FacebookSdk.getApplicationId(), id, granted, Collections.<String>emptySet(), Collections.<String>emptySet(),
                AccessTokenSource.TEST_USER, new Date(now.getTime() + 60 * DAY), now, new Date(now.getTime() + 90 * DAY));
        int space = name.lastIndexOf(' ');
        final Profile profile = new Profile(id, space > 0 ? name.substring(0, space) : name, null, space > 0 ? name.substring(space + 1) : null,
                name, Uri.parse("https://www.facebook.com/" + id));
        final LoginResult result = new LoginResult(accessToken, granted, Collections.<String>emptySet());
        final FacebookCallback<LoginResult> cb = callback;
        main.post(() -> {
            AccessToken.setCurrentAccessToken(accessToken);
            Profile.setCurrentProfile(null); // the served Profile.equals throws comparing profiles without a middle name
            Profile.setCurrentProfile(profile);
            if (cb != null) cb.onSuccess(result);
        });
    }
}
