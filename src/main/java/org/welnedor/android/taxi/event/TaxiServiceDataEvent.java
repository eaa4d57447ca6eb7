/*
 * Carries a JSONArray of taxi service data. If data is null, string concatenation makes toString
 * print null.
 */
package org.welnedor.android.taxi.event;

import org.json.JSONArray;

public class TaxiServiceDataEvent {
    public JSONArray data;

    public TaxiServiceDataEvent(JSONArray data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "TaxiServiceDataEvent [data=" + data + "]";
    }
}
