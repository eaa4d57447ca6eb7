/*
 * Carries a user's choice about an acceptance item: an action string, matching SELECT or DETAIL,
 * and the JSON item it refers to.
 */
package org.welnedor.android.taxi.event;

import org.json.JSONObject;

public final class UserPickAcceptanceEvent {


    public static final String SELECT = "select";
    public static final String DETAIL = "detail";

    private String mAction;
    private JSONObject mItem;

    public UserPickAcceptanceEvent(String action, JSONObject item) {
        mAction = action;
        mItem = item;
    }

    public String getAction() {
        return mAction;
    }

    public JSONObject getItem() {
        return mItem;
    }

}
