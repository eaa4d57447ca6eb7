/*
 * Lists taxi services from a JSON file bundled as a raw resource, filtered by the city picked in a
 * spinner. onCreate reads the whole file once into services and loads the city names.
 * onViewCreated builds the spinner, picks a starting city and renders through showCity. showCity
 * rebuilds the adapter's data from the services whose region.city equals the selected name.
 * cityIndex is the only selection state; it is saved with the instance state and restored in
 * onCreate.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.OfflineAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Offline mode: taxi services to phone, by city, for when the live lists cannot load. The list
 * (model OfflineService: _id, name, phone, region{city, dist}, note, discount) ships with the app
 * (res/raw/offline_service.json), so it shows without a network. The spinner picks the city
 * (R.array.city_name, matched with region.city); a row opens the service's page with its phone,
 * note and discount.
 */
public class OfflineFragment extends BaseListFragment {

    private AQuery aq;
    private OfflineAdapter mAdapter;
    private JSONArray services;
    private String[] cities;
    /**
     * -1 means no city chosen yet; the first view replaces it with firstCityWithServices.
     */
    private int cityIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.offline);
        cities = getResources().getStringArray(R.array.city_name);
        mAdapter = new OfflineAdapter(getActivity());
        // try-with-resources closes the raw stream even when reading or parsing fails.
        try (InputStream in = getResources().openRawResource(R.raw.offline_service)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies 4 KB at a time until read returns -1 at end of stream. The bytes are decoded
            // as UTF-8 only once complete, so a multibyte character split across chunks is still
            // read correctly.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            services = new JSONArray(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // An unreadable or malformed file leaves no services: the cities still appear, each
            // with an empty list.
            services = new JSONArray();
        }
        if (savedInstanceState != null) cityIndex = savedInstanceState.getInt("cityIndex", -1);
        ((TaxiApp) getActivity().getApplication()).trackScreenName("/Offline");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.offline_mode, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(mAdapter);
        Spinner spinner = (Spinner) aq.id(R.id.spinner_location).getView();
        // Only the closed spinner uses the custom header layout; the open list uses the standard
        // dropdown row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, cities) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.offline_location_spinner_header, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position));
                return convertView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Done only once. A restored index, or one kept while the fragment sat on the back stack,
        // is reused as is.
        if (cityIndex < 0) cityIndex = firstCityWithServices();
        spinner.setSelection(cityIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                cityIndex = position;
                showCity();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Rendered explicitly for the starting city. The spinner may also report its initial
        // selection to the listener, which only rebuilds the same list again.
        showCity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cityIndex", cityIndex);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ((MainActivity) getActivity()).startOfflineServiceFragment(mAdapter.getItem(position));
    }

    /**
     * A linear scan over all services on each selection. Example: with cities ["A","B"] and
     * cityIndex 1, only services whose region.city is exactly "B" are shown. Items that are not
     * objects or have no region are skipped.
     */
    private void showCity() {
        JSONArray shown = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            JSONObject item = services.optJSONObject(i);
            if (item != null && item.optJSONObject("region") != null && cities[cityIndex].equals(cityOf(item))) {
                shown.put(item);
            }
        }
        mAdapter.setData(shown);
    }

    /**
     * Returns the first city, in spinner order, that has at least one service. It returns 0 when
     * none match, for example after the file failed to load.
     */
    private int firstCityWithServices() {
        for (int c = 0; c < cities.length; c++) {
            for (int i = 0; i < services.length(); i++) {
                JSONObject item = services.optJSONObject(i);
                if (item != null && cities[c].equals(cityOf(item))) return c;
            }
        }
        return 0;
    }

    /**
     * Returns null when the item has no region object, which matches no city name.
     */
    private static String cityOf(JSONObject item) {
        JSONObject region = item.optJSONObject("region");
        return region == null ? null : region.optString("city");
    }
}
