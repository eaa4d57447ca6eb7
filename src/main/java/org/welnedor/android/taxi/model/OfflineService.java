/*
 * Extends Service with an id read from the "_id" key plus note and discount strings, each null
 * when its key is absent.
 */
package org.welnedor.android.taxi.model;

import org.json.JSONObject;

public class OfflineService extends Service {
    public String discount;
    public String note;

    public OfflineService(JSONObject o) {
        super(o);
        id = o.optString("_id", null);
        note = o.optString("note", null);
        discount = o.optString("discount", null);
    }
}
