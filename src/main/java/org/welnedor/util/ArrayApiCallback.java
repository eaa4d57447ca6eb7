/*
 * Counterpart of ApiCallback for replies whose body is a JSON array, logging through android Log.
 * callback calls onPostLoading, then onHttpError for a null result or onSuccess otherwise, and
 * finally onFinish. Unlike the object version it does not look for an error field in the result.
 */
package org.welnedor.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.welnedor.android.taxi.R;

public abstract class ArrayApiCallback extends AjaxCallback<JSONArray> {
    private static final String TAG = ArrayApiCallback.class.getSimpleName();
    Context ctx;

    public ArrayApiCallback(Context context) {
        this.ctx = context;
    }

    @Override
    public void callback(String url, JSONArray result, AjaxStatus status) {
        super.callback(url, result, status);
        Log.d(TAG, url);
        onPostLoading();
        // A null array goes to onHttpError, while an empty array [] is not null and reaches
        // onSuccess.
        if(result == null){
            onHttpError(status);
        }
        else {
            try {
                Log.d(TAG, result.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onSuccess(url, result, status);
        }
        onFinish();
    }

    public void onApiError(JSONArray array){

    }

    /**
     * Toasts status.getMessage() without parsing the error body, then logs code, message and error
     * on one line.
     */
    public void onHttpError(AjaxStatus status){
        Toast.makeText(ctx, ctx.getString(R.string.api_error, status.getMessage()), Toast.LENGTH_SHORT).show();
        Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
    }

    public void onPostLoading(){}
    public void onFinish(){}

    public abstract void onSuccess(String url, JSONArray result, AjaxStatus status);
}
