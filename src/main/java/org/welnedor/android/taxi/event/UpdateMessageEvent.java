/*
 * Carries one JSONObject message item, set at construction and read through getItem.
 */
package org.welnedor.android.taxi.event;

import org.json.JSONObject;

public final class UpdateMessageEvent {
    private JSONObject mItem;

    public UpdateMessageEvent(JSONObject item) {
        this.mItem = item;
    }

    public JSONObject getItem() {
        return mItem;
    }
}
