/*
 * Lists the driver's system messages in a list fragment. The JSON array fetched from the driver's
 * system-message endpoint is kept in dataArray, so when the view is rebuilt while the fragment
 * instance lives, the adapter is refilled from memory and no new request is sent. Each successful
 * load also updates the stored read time through UnreadSystemMessageManager. A contact button
 * sends a report addressed to the manager through TaxiApp.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.SystemMessageListAdapter;
import org.welnedor.android.taxi.manager.UnreadSystemMessageManager;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;

public class DriverSystemMessageListFragment extends BaseListFragment {
    protected final static String TAG = DriverSystemMessageListFragment.class.getSimpleName();
    private TaxiApp mTaxiApp;
    private AQuery aq;
    /**
     * Null until the first successful load; onViewCreated uses it to choose between fetching and
     * reusing.
     */
    private JSONArray dataArray;
    private SystemMessageListAdapter mSystemMessageListAdapter;

    public static DriverSystemMessageListFragment newInstance() {
        return new DriverSystemMessageListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_system_message);
        mTaxiApp = (TaxiApp)getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/SystemMessage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(R.layout.system_message_list_fragment, container, false);
        aq = new AQuery(v);
        // Starts hidden and is shown only while getSystemMessageData runs.
        aq.id(R.id.progressContainer).gone();
        aq.id(R.id.contact).clicked(this, "openContact");
        // A new adapter comes with each new view, so it has to be refilled from dataArray when
        // data was already loaded.
        mSystemMessageListAdapter = new SystemMessageListAdapter(getActivity());
        return v;
    }

    public void openContact() {
        mTaxiApp.reportDriver(getString(R.string.contact_manager), mTaxiApp.getDeviceInfo(), getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached before any fetch, so setData in the callback updates a list that is already on
        // screen.
        setListAdapter(mSystemMessageListAdapter);
        if(dataArray == null) {
            getSystemMessageData();
        } else {
            mSystemMessageListAdapter.setData(dataArray);
        }
    }

    public void donate() {
        ((DriverBaseActivity)getActivity()).startDonateMenuFragment();
    }

    private void getSystemMessageData() {
        aq.id(R.id.progressContainer).visible();
        // The driver id fills the {0} placeholder of the endpoint path.
        String url = API.format("https://api.example/api/v4/driver/{0}/sys_message", mTaxiApp.getDriverId());
        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(DriverSystemMessageListFragment.TAG, "json:" + json);
                // Cached before the adapter is filled, so a later view rebuild can reuse the same
                // array.
                dataArray = json;
                mSystemMessageListAdapter.setData(json);
                // The read time is updated only after a load succeeds, so a failed request leaves
                // it unchanged.
                updateReadTime();
            }

            @Override
            public void onPostLoading() {
                aq.id(R.id.progressContainer).gone();
            }
        });
    }

    private void updateReadTime() {
        // A fresh manager is made for each call, using the current context.
        UnreadSystemMessageManager unreadSystemMessageManager = new UnreadSystemMessageManager(getContext());
        unreadSystemMessageManager.updateReadTime();
    }
}
