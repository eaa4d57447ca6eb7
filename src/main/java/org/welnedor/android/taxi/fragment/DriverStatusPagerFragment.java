/*
 * Shows two tabs over a ViewPager whose pages come from StatusPagerAdapter. Listeners in both
 * directions keep the selected tab and the shown page in step. An optional starting page arrives
 * through the arguments, and a floating button files a report through the application object.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.google.android.material.tabs.TabLayout;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.StatusPagerAdapter;

public class DriverStatusPagerFragment extends BaseFragment {
    private TaxiApp mTaxiApp;
    private TabLayout mTabs;
    private ViewPager pager;
    private StatusPagerAdapter mStatusPagerAdapter;

    public static DriverStatusPagerFragment newInstance() {
        return new DriverStatusPagerFragment();
    }

    /**
     * The index is stored under "page". The no-argument newInstance leaves the arguments null,
     * which onCreateView checks before reading.
     */
    public static DriverStatusPagerFragment newInstance(int cursorIdx) {
        DriverStatusPagerFragment instance = new DriverStatusPagerFragment();
        Bundle data = new Bundle();
        data.putInt("page", cursorIdx);
        instance.setArguments(data);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_status);
        mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());
        mTaxiApp.trackCommonScreenName("/DriverStatusPager");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_status_pager_fragment, container, false);

        AQuery aq = new AQuery(view);
        mTabs = (TabLayout) aq.id(R.id.tabs).getView();
        // Tabs are added by hand, and tab index i selects page i, so their order must match the
        // adapter's page order.
        mTabs.addTab(mTabs.newTab().setText(R.string.my_statistics));
        mTabs.addTab(mTabs.newTab().setText(R.string.my_taxi_coin));
        pager = (ViewPager) aq.id(R.id.pager).getView();
        // The child fragment manager is used because the pages are nested fragments that this
        // fragment owns.
        mStatusPagerAdapter = new StatusPagerAdapter(getChildFragmentManager());
        pager.setAdapter(mStatusPagerAdapter);
        // Swiping the pager updates the selected tab, and the next line makes a tab tap move the
        // pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
        mTabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
        if (getArguments() != null) {
            // The page is set after the adapter and both listeners are attached, so the tab
            // follows. For example, newInstance(1) opens on the second page with the second tab
            // selected.
            pager.setCurrentItem(getArguments().getInt("page", 0));
        }
        aq.id(R.id.fab_report).clicked(this, "report");

        return view;
    }

    public void report() {
        // The report is filed through the application object with a localized title and its
        // device-info string.
        mTaxiApp.reportDriver(getString(R.string.about_report_title), mTaxiApp.getDeviceInfo(), getContext());
    }
}
