/*
 * Runs GeoUtil.getGeo2Area off the main thread and reports to a Geo2AreaCallback. onStart fires on
 * the UI thread before the lookup starts, and onFinish receives the Geo2Area, or null when the
 * lookup threw an IOException.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.welnedor.android.taxi.geo.Geo2Area;
import org.welnedor.android.taxi.geo.GeoUtil;

public class Geo2AreaUtil extends AsyncTask<Void, Void, Geo2Area> {
    private final Context ctx;
    private Geo2AreaCallback cb;

    public Geo2AreaUtil(Context ctx, Geo2AreaCallback cb) {
        // Keeps only the application context, so the running task holds no reference to an
        // Activity passed in.
        this.ctx = ctx.getApplicationContext();
        this.cb = cb;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cb.onStart();
    }

    @Override
    protected Geo2Area doInBackground(Void... params) {
        try {
            return GeoUtil.getGeo2Area(ctx);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed lookup yields null, so onFinish is still called for it.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Geo2Area geo2Area) {
        super.onPostExecute(geo2Area);
        cb.onFinish(geo2Area);

    }

    public interface Geo2AreaCallback {
        void onStart();

        void onFinish(Geo2Area geo2Area);
    }

}
