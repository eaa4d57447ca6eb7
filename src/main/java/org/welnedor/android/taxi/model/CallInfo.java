/*
 * Reads one call's fields from a JSON object, with opt defaults of 0 or empty strings, and offers
 * static helpers that find the call's latest status and decide whether it is waiting for the user
 * to pick a driver.
 */
package org.welnedor.android.taxi.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallInfo {
    String name;
    long time;
    String startLocation;
    String endLocation;
    String note;
    String phone;
    int status;

    public CallInfo(JSONObject callJSONO) {
        // A missing time reads as 0 and a missing status as 0.
        time = callJSONO.optLong("time");
        startLocation = callJSONO.optString("start");
        endLocation = callJSONO.optString("end");
        note = callJSONO.optString("note");
        name = callJSONO.optString("name");
        phone = callJSONO.optString("phone");
        status = callJSONO.optInt("status");
    }

    /**
     * Prefers a "last_status_info" object; otherwise it takes the last element of the "status"
     * array. An empty array asks for index -1, which optJSONObject answers with null, so the
     * method returns null.
     */
    public static Status getLatestStatusObject(JSONObject callJSONO) {
        if (callJSONO.has("last_status_info")) {
            JSONObject statusInfo = callJSONO.optJSONObject("last_status_info");
            if (statusInfo != null) {
                return Status.fromJSON(statusInfo);
            }
        }

        JSONArray statusHistory = callJSONO.optJSONArray("status");
        if (statusHistory != null) {
            JSONObject latestStatusInfo = statusHistory.optJSONObject(statusHistory.length() - 1);
            if (latestStatusInfo != null) {
                return Status.fromJSON(latestStatusInfo);
            }
        }

        return null;
    }

    /**
     * Status is looked up before the test. If the type is "USER_PICK" and no status info exists,
     * the call is not treated as being in choose driver mode.
     */
    public static boolean isInChooseDriverMode(JSONObject callJSONO) {
        String callType = callJSONO.optString("type");
        Status status = getLatestStatusObject(callJSONO);
        return callType.equals("USER_PICK") && status != null && status.isNEW() && !callJSONO.has("driver");
    }
}
