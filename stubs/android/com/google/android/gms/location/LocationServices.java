// Stand-in for LocationServices (needs Play services): an Api whose client connects at once and answers from LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class LocationServices {
    static final Api.ClientKey<LocationClient> KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<LocationClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocationClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
                    return new LocationClient(context, looper, callbacks);
                }
            }, KEY);
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    static LocationClient connected(GoogleApiClient client) {
        LocationClient c = client.getClient(KEY);
        if (!c.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return c;
    }

    /** The client GoogleApiClient builds for API: it needs no Play services, so it binds and connects at once. */
    static final class LocationClient implements Api.Client {
        final Context context;
        final Looper looper;
        private final GoogleApiClient.ConnectionCallbacks connection;
        final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
        private boolean connecting, connected;
        private String lastDisconnect;

        LocationClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connection) {
            this.context = context;
            this.looper = looper;
            this.connection = connection;
        }

        /**
         * Connects on the looper's next pass without binding any service, unlike the real client,
         * which binds to Play services and can fail. A connection failure is never reported here.
         */
        @Override public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connecting = true;
            new Handler(looper).post(() -> {
                if (!connecting) return; // disconnected meanwhile
                connecting = false;
                connected = true;
                callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
            });
        }

        @Override public void disconnect(String reason) {
            lastDisconnect = reason;
            disconnect();
        }

        @Override public void disconnect() {
            for (android.location.LocationListener l : listeners.values()) FusedLocationProviderApi.remove(context, l);
            listeners.clear();
            connecting = connected = false;
        }

        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return connecting; }
        /** GoogleApiClient asks for the service once bound; there is none to fetch, so the client reports itself connected. */
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
            new Handler(looper).post(() -> { if (connected) connection.onConnected(null); });
        }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public android.content.Intent getSignInIntent() { throw new UnsupportedOperationException("location needs no sign-in"); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter w, String[] args) {
            w.println(prefix + "LocationServices stand-in: connected=" + connected + " listeners=" + listeners.size());
        }
        @Override public IBinder getServiceBrokerBinder() { return null; } // no remote service: answers come from LocationManager in-process
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return context.getPackageName(); }
        /**
         * 0 demands no version of Play services; real clients require a minimum version.
         */
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public String getLastDisconnectMessage() { return lastDisconnect; }
    }
}
