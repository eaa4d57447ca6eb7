/*
 * Helpers for an AQuery-based JSON API. toParams wraps a JSON object or array as a UTF-8
 * application/json POST entity under AQuery.POST_ENTITY. The other methods parse the error body
 * from AjaxStatus.getError(), read as {"error": {...}}, to get a message, a 3D-verification flag
 * or its payment URL. Parsing failures are printed and answered with a default value rather than
 * thrown.
 */
package org.welnedor.android.taxi.util;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    public static Map<String, Object> toParams(JSONObject json) {
        try {
            // Returns null only if UTF-8 is reported unsupported. The map's single entry makes
            // AQuery send the entity as the request body.
            StringEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(AQuery.POST_ENTITY, entity);
            return map;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Map<String, Object> toParams(JSONArray json) {
        try {
            StringEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(AQuery.POST_ENTITY, entity);
            return map;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getSpgatewayErrorMessage(String errorMsg, AjaxStatus status) {
        // Only a 400 status is parsed. For example, errorMsg "Payment failed" with error code
        // CARD_DECLINED returns "Payment failed\nCARD_DECLINED", while a nested spgateway_error
        // returns that object's message instead.
        if (status.getCode() == 400) {
            try {
                JSONObject error = new JSONObject(status.getError()).getJSONObject("error");
                if (error.has("spgateway_error")) {
                    return error.optJSONObject("spgateway_error").optString("message"); //金流回傳的message
                } else {
                    return errorMsg + "\n" + error.optString("code");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorMsg;
    }

    public static boolean required3D(AjaxStatus status) {
        try {
            JSONObject error = new JSONObject(status.getError()).getJSONObject("error");
            String errorCode = error.optString("code");
            // True only for the exact code 3D_REQUIRED. Any status code is checked, and a body
            // that cannot be parsed gives false.
            if (errorCode.equals("3D_REQUIRED")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String get3DLink(AjaxStatus status) {
        try {
            JSONObject error = new JSONObject(status.getError()).getJSONObject("error");
            // optString yields an empty string when payment_url is absent, the same value returned
            // when parsing fails.
            String payment_url = error.optString("payment_url");
            return payment_url;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getRefundErrorMessage(AjaxStatus status) {
        String errorMsg = "";
        try {
            JSONObject error = new JSONObject(status.getError()).getJSONObject("error");
            // errorMsg stays empty if parsing fails before this line. Once past it every path
            // returns, so the result is the gateway message, the error code or an empty string.
            errorMsg = error.optString("code");
            if (error.has("spgateway_error")) {
                return error.optJSONObject("spgateway_error").optString("message"); //金流回傳的message
            } else {
                return error.optString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorMsg;
    }
}
