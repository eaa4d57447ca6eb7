// Stand-in for AQuery 0.25.9's AQuery (shadows it): adds textColorId, backgroundColorId, JSON post/put.
package com.androidquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.Constants;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class AQuery extends AbstractAQuery<AQuery> {
    { policy(0); } // the served AbstractAQuery leaves policy null until its first reset(), so a first image() call would fail

    public AQuery(Activity act) { super(act); }

    public AQuery(View root) { super(root); }

    public AQuery(Context context) { super(context); }

    public AQuery(Activity act, View root) { super(act, root); }

    /**
     * Takes a colour resource id and resolves it through the view's context before setting the
     * colour.
     */
    public AQuery textColorId(int colorId) { return textColor(ContextCompat.getColor(getContext(), colorId)); }

    public AQuery backgroundColorId(int colorId) { return backgroundColor(ContextCompat.getColor(getContext(), colorId)); }

    /** POSTs jo as an application/json body. */
    public <K> AQuery post(String url, JSONObject jo, Class<K> type, AjaxCallback<K> callback) {
        callback.url(url).type(type).method(Constants.METHOD_POST).header("Content-Type", "application/json")
                .param(Constants.POST_ENTITY, json(jo));
        return ajax(callback);
    }

    /** PUTs jo as an application/json body. */
    public <K> AQuery put(String url, JSONObject jo, Class<K> type, AjaxCallback<K> callback) {
        return put(url, "application/json", json(jo), type, callback);
    }

    private static StringEntity json(JSONObject jo) {
        try {
            StringEntity entity = new StringEntity(jo.toString(), "UTF-8");
            entity.setContentType("application/json");
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
