// Stand-in for the Maps SDK's MapView (needs Play services): an empty view holding a stand-in GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private boolean started, resumed; // the lifecycle the host forwarded

    public MapView(Context context) { this(context, null); }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MapsInitializer.initialize(context);
    }

    /**
     * savedInstanceState is ignored here, while the real view restores map state from it.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(getContext());
        for (OnMapReadyCallback c : waiting) deliver(c);
        waiting.clear();
    }

    /**
     * These only record the state, whereas the real view starts and stops its rendering with them.
     */
    public void onStart() { started = true; }
    public void onResume() { resumed = true; }
    public void onPause() { resumed = false; }
    public void onStop() { started = false; }

    public void onDestroy() {
        if (map != null) map.clear();
        map = null;
        started = resumed = false;
        waiting.clear();
    }

    /** The old synchronous getter: the map once onCreate has run, else null. */
    public GoogleMap getMap() { return map; }

    /** Calls back onMapReady on the main looper once the view is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) waiting.add(callback);
        else deliver(callback);
    }

    private void deliver(OnMapReadyCallback callback) {
        main.post(() -> { if (map != null) callback.onMapReady(map); });
    }
}
