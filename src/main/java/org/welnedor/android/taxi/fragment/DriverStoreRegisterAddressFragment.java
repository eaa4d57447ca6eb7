/*
 * Collects the merchant's city, area and street address for the store registration form and keeps
 * them in the registration JSON object shared with DriverActivity. onCreate parses a city-to-area
 * table from the bundled cityarea.json asset. Its top-level keys fill the city spinner, and each
 * city choice rebuilds the area spinner from that city's object, whose values are the area codes.
 * Both spinners start with a "select" prompt at position 0, which validation treats as no choice.
 * The chosen values are written back in onPause, while next() only validates and then asks the
 * activity to show the bank-info step.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class DriverStoreRegisterAddressFragment extends BaseFragment {
    public static final String TAG = "DriverStoreRegisterAddressFragment";
    private AQuery aq;

    private TaxiApp mTaxiApp;
    private JSONObject paymentRegObj;

    private JSONObject cityAreaObj;
    List<String> cityList;
    List<String> areaList;
    List<String> codeList;
    private String city;
    private String area;
    private String code;
    private String addr;
    private String enCity;

    /**
     * Indexed with the city spinner position, so entry 0 is null to pair with the prompt, and each
     * later entry supplies the English name stored as city_e for the city at that position.
     */
    String[] enCityList = {null, "Keelung", "Taipei", "New Taipei", "Yilan", "Hsinchu", "Hsinchu", "Taoyuan", "Miaoli", "Taichung", "Changhua", "Nantou", "Chiayi", "Chiayi", "Yunlin", "Tainan", "Kaohsiung", "Pingtung", "Taitung", "Hualien", "Kinmen", "Lienchiang", "Penghu"};


    public static DriverStoreRegisterAddressFragment newInstance(){
        DriverStoreRegisterAddressFragment fragment = new DriverStoreRegisterAddressFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate");
        mTaxiApp = (TaxiApp)getActivity().getApplication();
        // The activity's registration object is read here and written back in saveData.
        // initCityData must run in onCreate so cityList exists before onViewCreated builds the
        // city adapter.
        paymentRegObj = ((DriverActivity)getActivity()).getPaymentRegObj();
        initCityData();
        setShowActionBar(true);
        setTitle(R.string.driver_store_form);
        mTaxiApp.trackDriverScreenName("/Driver/Payment/Address");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_store_form_address, container, false);
        aq = new AQuery(v);
        aq.id(R.id.text_address_info).textColorId(R.color.text_color_orange);
        aq.id(R.id.text_address_info_arrow).textColorId(R.color.text_color_orange);
        aq.id(R.id.btn_next).clicked(this, "next");
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Create an ArrayAdapter using the city list and a default spinner layout
        ArrayAdapter<String> adapter = new  ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cityList);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        aq.id(R.id.spinner_city).getSpinner().setAdapter(adapter);

        // Each city selection sets city and enCity from the same position and then rebuilds the
        // area spinner with a new adapter, so the previous area choice is discarded.
        aq.id(R.id.spinner_city).getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                city = cityList.get(position);
                enCity = enCityList[position];
                initAreaData();

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The stored address is filled in only when the field is empty, so text already restored
        // into the view is not overwritten.
        if (TextUtils.isEmpty(aq.id(R.id.edit_address).getText().toString())) {
            aq.id(R.id.edit_address).text(paymentRegObj.optString("merchant_addr"));
        }
    }

    /**
     * Checks run in order (city, area, address), and the first failure shows a toast and returns
     * false. Position 0 in either spinner is the prompt entry.
     */
    private boolean isDataOK() {
        if (aq.id(R.id.spinner_city).getSpinner().getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.select_city)), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (aq.id(R.id.spinner_area).getSpinner().getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.select_area)), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(aq.id(R.id.edit_address).getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.address)), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveData();
    }

    /**
     * org.json drops a key when put is given null. For example, with the area prompt selected,
     * code is null and merchant_addr_code is removed from the object rather than stored.
     */
    private void saveData() {
        try {

            paymentRegObj.put("merchant_addr_city", city)
                    .put("merchant_addr_area", area)
                    .put("merchant_addr_code", code)
                    .put("merchant_addr", aq.id(R.id.edit_address).getText().toString().trim())
                    .put("city_e", enCity)
                    ;
            ((DriverActivity)getActivity()).setPaymentRegObj(paymentRegObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound by name through AQuery's clicked(this, "next") in onCreateView, so renaming it breaks
     * the button. The values are saved by onPause, not here.
     */
    public void next() {

        if (isDataOK()) {
            ((DriverBaseActivity) getActivity()).startDriverStoreRegisterBankInfoFragment();
        }
    }

    /**
     * The city list is the prompt followed by the top-level keys of the asset JSON. If parsing
     * fails, an empty object is used and the spinner shows only the prompt.
     */
    private void initCityData() {
        try {
            cityAreaObj = new JSONObject(loadJSONFromAsset());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            cityAreaObj = new JSONObject();
        }

        Iterator<String> iter = cityAreaObj.keys();

        cityList = new ArrayList<>();

        cityList.add(getString(R.string.select));
        while(iter.hasNext()){
            String key = iter.next();
            cityList.add(key);
        }

    }

    /**
     * codeList gets a null at index 0 so its positions match areaList. For example, the area at
     * position 2 gives code = codeList.get(2), the string value stored under that area's key. A
     * city missing from the table, such as the prompt text, yields only the prompt entry.
     */
    private void initAreaData() {


        JSONObject areaObj = cityAreaObj.optJSONObject(city);
        areaList = new ArrayList<>();
        codeList = new ArrayList<>();

        areaList.add(getString(R.string.select));
        codeList.add(null);

        if (areaObj != null) {

            Iterator<String> iter = areaObj.keys();

            while(iter.hasNext()){
                String key = iter.next();
                areaList.add(key);
                codeList.add(areaObj.optString(key));
            }
        }


        // Create an ArrayAdapter using the area list and a default spinner layout
        ArrayAdapter<String> adapter = new  ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, areaList);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        aq.id(R.id.spinner_area).getSpinner().setAdapter(adapter);

        aq.id(R.id.spinner_area).getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                area = areaList.get(position);
                code = codeList.get(position);
                Log.d(TAG, "city:" + city + " enCity:" + enCity + " area:" + area + " code:" + code);

            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Reads the whole asset in a single read into a buffer sized by available() and decodes it as
     * UTF-8. It returns null on an IOException.
     */
    private String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getActivity().getApplication().getAssets().open("cityarea.json");
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
