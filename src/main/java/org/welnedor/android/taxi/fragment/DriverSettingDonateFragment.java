/*
 * Shows the driver's donation options and sends each choice to a screen hosted by DriverActivity.
 * onCreate caches the app object and the current driver. onCreateView builds the AQuery wrapper,
 * which onViewCreated then uses to bind three buttons by method name. The options menu adds
 * history and credit-card entries. The subscription button first asks the server whether a
 * subscription exists, then opens either the amount input or the current subscription details.
 * Every navigation method casts the host to DriverActivity, so this fragment only works inside
 * that activity.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.text.MessageFormat;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.util.ApiCallbackV4;

public class DriverSettingDonateFragment extends BaseFragment {
	private TaxiApp mTaxiApp;
	private static final String TAG = DriverSettingDonateFragment.class
			.getSimpleName();
	private AQuery aq;
	private Driver mDriver;

	public static DriverSettingDonateFragment newInstance() {
		DriverSettingDonateFragment fragment = new DriverSettingDonateFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.donate_method_title);
		// The subscription request and the ATM dialog both read mTaxiApp, so it must be set here
		// before any button can be clicked.
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/Driver/Setting/DonateSetting");
		mDriver = mTaxiApp.getDriver();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this call, onPrepareOptionsMenu is never invoked and the history and credit-card
		// items never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuUtil.addDonateMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.donate_history:
			donate_history();
			break;
		case R.id.credit_card:
			credit_card_info();
			break;
		}
		// Handled items still fall through to super, so the return value is whatever the base
		// class reports, not true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.donate_method_list, container,
				false);
		aq = new AQuery(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The handlers are looked up by method name, so donate, getDonateSubscriptionStatus and
		// donateATM must stay public, take no arguments and keep these exact names.
		aq.id(R.id.donate_single).clicked(this, "donate");
		aq.id(R.id.donate_subscription).clicked(this, "getDonateSubscriptionStatus");
		aq.id(R.id.donate_atm).clicked(this, "donateATM");
	}

	public void credit_card_info() {
		((DriverActivity) getActivity()).startCreditCardInfoFragment();
	}

	public void donate_history() {
		((DriverActivity) getActivity()).startDonateHistoryListFragment();
	}

	public void donate() {
		((DriverActivity) getActivity()).startDonateListFragment();
	}

	public void getDonateSubscriptionStatus() {
		String url = MessageFormat.format("https://app.example/api/v4/driver/{0}/subscription", mTaxiApp.getDriverId());
		aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				// The reply arrives asynchronously; if the fragment has been detached in the
				// meantime, getActivity() is null and the cast below would fail, so the result is
				// dropped.
				if (DriverSettingDonateFragment.this.getActivity() == null) {
					return;
				}
				// no active subscription: ask for an amount, otherwise show the current one
				if (json.length() == 0 || json.isNull("amount")){
					((DriverActivity) DriverSettingDonateFragment.this.getActivity()).startDriverDonateInputFragment();
				} else {
					((DriverActivity) DriverSettingDonateFragment.this.getActivity()).startDriverDonateSubscriptionInfoFragment(json);
				}
			}
		});
	}

	public void donateATM() {
		// The dialog's only action is the contact button, which closes the dialog and then sends a
		// report carrying the device info.
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_donate_atm_title)
				.setMessage(R.string.dialog_donate_atm_msg)
				.setPositiveButton(R.string.dialog_donate_atm_contact,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								dialog.dismiss();
								mTaxiApp.reportDriver(
										getString(R.string.about_report_title),
										mTaxiApp.getDeviceInfo(), getContext());
							}
						}).create().show();
	}

	public void applyLightBox() {
		Intent i = new Intent("android.intent.action.VIEW");
		// The driver's name and plate fill the two %s slots in that order; the resulting URL is
		// opened with ACTION_VIEW by whichever app handles it.
		String link = String
				.format("https://docs.google.com/forms/d/e/1FAIpQLSeFfRuVN065vuIJI6CB7rW1X-VgElzjGhWOJNSiGpHGtJlSWg/viewform?entry.2065277814=%s&entry.1964583617&entry.1403113504=%s&entry.284363761",
						mDriver.getName(), mDriver.getPlate());
		i.setData(Uri.parse(link));
		startActivity(i);
	}
}
