/*
 * Forward-geocodes a place-name query on a background thread into at most five Address matches.
 * The result is null for an empty query or when the geocoder throws an IOException; otherwise it
 * is a list, which may be empty.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetLocationTask extends AsyncTask<String, Void, List<Address>> {
    private static final String TAG = GetLocationTask.class.getSimpleName();

    Context localContext;

    /**
     * Keeps the query passed to execute(), so it can still be read after the task runs.
     */
    protected String inputLocation;

    public GetLocationTask(Context context) {
        super();
        localContext = context;

    }

    @Override
    protected List<Address> doInBackground(String... params) {
        List<Address> addresses = null;

        inputLocation = params[0];
        // A null or empty query returns null before any Geocoder is created.
        if (TextUtils.isEmpty(inputLocation)) {
            return addresses;
        }
        Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

        try {
            //params comes from the execute() call: params[0] is the query location, at most 5 results
            addresses = geocoder.getFromLocationName(inputLocation, 5);
        } catch (IOException e) {
            Log.e(TAG, "IO_Exception_getFromLocation");
            e.printStackTrace();
        }

        return addresses;

    }

    @Override
    protected void onPostExecute(List<Address> address) {
        super.onPostExecute(address);
    }


}
