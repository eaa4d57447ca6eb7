/*
 * Carries one JSONObject message item, set at construction and read back through getItem.
 */
package org.welnedor.android.taxi.event;

import org.json.JSONObject;

public final class UpdateDriverMessageEvent {
    private JSONObject mItem;

    public UpdateDriverMessageEvent(JSONObject item) {
        this.mItem = item;
    }

    public JSONObject getItem() {
        return mItem;
    }
}
