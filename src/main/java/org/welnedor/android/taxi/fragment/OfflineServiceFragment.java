/*
 * Shows an offline service's details through DriverFragment. initService wraps the base's jsonItem
 * in an OfflineService and shares it with the base, getNote joins that service's note and
 * discount, and onViewCreated hides the online and offline views.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;

import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.model.OfflineService;

public class OfflineServiceFragment extends DriverFragment {
    public static OfflineServiceFragment newInstance(JSONObject json) {
        OfflineServiceFragment fragment = new OfflineServiceFragment();
        Bundle bundle = new Bundle();
        // The JSON is passed as text under the "item" argument.
        bundle.putString("item", json.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    OfflineService service;

    @Override
    protected void initService() {
        // Assigning super.service as well lets the base class and getNote work on the same object.
        service = new OfflineService(jsonItem);
        super.service = service;
    }

    @Override
    protected String getNote() {
        // Falls back to the empty-note text only when both note and discount are null.
        if (service.note == null && service.discount == null) {
            return getString(R.string.offline_empty_note);
        }
        
        StringBuilder sb = new StringBuilder();
        if (service.note != null) {
            sb.append(service.note);
        }

        // The discount always follows a blank line, so a discount D with no note yields "\n\nD",
        // starting with two newlines.
        if (service.discount != null) {
            sb.append("\n\n" + service.discount);

        }
        return sb.toString();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AQuery aq = new AQuery(view);
        aq.id(R.id.offline).gone();

        aq.id(R.id.online).gone();
    }
}
