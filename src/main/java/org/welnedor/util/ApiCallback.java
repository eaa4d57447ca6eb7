/*
 * Base AQuery callback for JSON object replies that sorts each reply into an HTTP failure, an API
 * error or a success. callback runs onPostLoading first, then exactly one of onHttpError,
 * onApiError or onSuccess, then onFinish. Subclasses can therefore hide loading UI and clean up
 * without checking the outcome. Both error paths show a short toast built from the api_error
 * string resource, using the context given to the constructor.
 */
package org.welnedor.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;

import timber.log.Timber;

public abstract class ApiCallback extends AjaxCallback<JSONObject> {
    private Context ctx;
    public ApiCallback(Context context) {
        super();
        this.ctx = context;
    }

    @Override
    public void callback(String url, JSONObject result, AjaxStatus status) {
        super.callback(url, result, status);
        Timber.d("callback: %s", url);
        onPostLoading();
        // With no parsed JSON body the reply is handled as a transport failure, and status then
        // carries the code, message and any raw error body.
        if(result == null){
            onHttpError(status);
        }
        else {
            try {
                Timber.d("Result: %s", result.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Any reply with an "error" key counts as an API error whatever the HTTP status, so
            // {"error":{"message":"x"}} never reaches onSuccess.
            if(result.has("error")){
                onApiError(result);
            }
            else {
                onSuccess(url, result, status);
            }
        }
        // Runs after every branch, since no branch above returns early.
        onFinish();
    }

    /**
     * Accepts both error shapes: a nested object, whose "message" is shown after a pretty-printed
     * log, or a plain value such as {"error":"bad token"}, whose string form is shown directly.
     */
    public void onApiError(JSONObject object){
        final JSONObject error = object.optJSONObject("error");
        if(error == null) {
            Toast.makeText(ctx, ctx.getString(R.string.api_error, object.optString("error")), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Timber.d("error: %s", error.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(ctx, ctx.getString(R.string.api_error, error.optString("message")), Toast.LENGTH_SHORT).show();
    }

    /**
     * Tries to read the raw error body as JSON; when it holds an "error" object with a non-empty
     * "code", the toast shows code and message, e.g. "42 Not found", and returns early.
     */
    public void onHttpError(AjaxStatus status){
        logStatus(status);
        try {
            if(status.getError() != null) {
                JSONObject error = (new JSONObject(status.getError())).optJSONObject("error");
                if(error != null) {
                    String errorCode = error.optString("code");
                    String errorMessage = error.optString("message");
                    if(!TextUtils.isEmpty(errorCode)) {
                        Toast.makeText(ctx, ctx.getString(R.string.api_error, errorCode + " " + errorMessage), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when there is no error body, it lacks an error object or code, or the body was
        // not valid JSON.
        Toast.makeText(ctx, ctx.getString(R.string.api_error, status.getMessage()), Toast.LENGTH_SHORT).show();
    }

    public void logStatus(AjaxStatus status){
        Timber.d("status.getCode(): %s", status.getCode());
        Timber.d("status.getMessage(): %s", status.getMessage());
        Timber.d("status.getError(): %s", status.getError());
    }

    /**
     * No-op hooks for subclasses, run before and after the outcome handler respectively.
     */
    public void onPostLoading(){}
    public void onFinish(){}

    /**
     * Called only for a non-null result with no "error" key.
     */
    public abstract void onSuccess(String url, JSONObject result, AjaxStatus status);
}
