/*
 * Carries a JSONObject payload. toString calls data.toString() directly, so data must be non-null.
 */
package org.welnedor.android.taxi.event;

import org.json.JSONObject;

public class AOTPEvent {
    public JSONObject data;

    public AOTPEvent(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "AOTPEvent [data=" + data.toString() + "]";
    }
}
