/*
 * Builds the driver's about screen. It shows the app version and opens external pages through
 * ACTION_VIEW intents. It also files a report, logs out, and toggles whether the driver is
 * visible. The visibility switch is kept in step with the cached Driver model. A change the user
 * makes sends a PUT carrying the negated current flag. The model is flipped and stored back in
 * TaxiApp only when that request succeeds. On an HTTP error the switch is reset from the model,
 * and the listener's comparison keeps that reset from sending a second request.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallback;

public class DriverAboutFragment extends BaseFragment {
	
	private final static String TAG = DriverAboutFragment.class.getSimpleName();
	
	private AQuery aq;
	
	private TaxiApp mTaxiApp;
	/**
	 * Snapshot of the driver taken from TaxiApp in onCreate. Its visible flag is the reference the
	 * switch is compared against.
	 */
	private Driver mDriver;
	
	public static DriverAboutFragment newInstance() {
		DriverAboutFragment fragment = new DriverAboutFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.choose_role_setting);
		
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();

		mDriver = mTaxiApp.getDriver();
		
		mTaxiApp.trackCommonScreenName("/Driver_About");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.about_driver, container, false);

		aq = new AQuery(view);
		
		// The version string resource is formatted with the version name and version code supplied
		// by TaxiApp.
		aq.id(R.id.version).text(getString(R.string.about_current_version, 
				mTaxiApp.getVersionName(), 
				mTaxiApp.getVersionCode()));
		
		// Each id is bound by name to a public method of this class through AQuery reflection;
		// renaming a method breaks its binding silently.
		aq.id(R.id.check).clicked(this, "check");
		aq.id(R.id.fb_fanpage).clicked(this, "fanpage");
		aq.id(R.id.diary).clicked(this, "diary");
		aq.id(R.id.report).clicked(this, "report");
		aq.id(R.id.logout).clicked(this, "logout");
		
		// The profile edit entry is hidden here, so profile_edit is not reachable from this
		// layout's click bindings.
		aq.id(R.id.profile_edit).gone();
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The switch is set from the model before the listener is attached, so this initial
		// setChecked sends no request.
		Switch switch_speedy_notification = (Switch) aq.id(R.id.switch_visible).getView();
		switch_speedy_notification.setChecked(mDriver.isVisible());
		switch_speedy_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// Reverting the switch after a failed request must not send another one
				if(isChecked != mDriver.isVisible())
					switchDriverVisibleStatus();
				
			}
			
		});
		
	}
	
	/**
	 * The request always sends the opposite of the model's current flag rather than the switch
	 * state. The two agree because the listener only calls this method when they differ.
	 */
	public void switchDriverVisibleStatus() {
		
		Log.d(TAG, "switchDriverNotifyStatus");
		
		JSONObject notify;
		
		try {
			
			// Example: when mDriver.isVisible() is true, the body is {"visible": false}.
			notify = new JSONObject().put("visible", !mDriver.isVisible());
			Log.d(TAG, "driver: " + notify.toString(2));
			
			showTransmittingDialog();
			
			aq.ajax("https://taxi.example/driver/" + mDriver.getId(),
			        HttpUtil.toParams(notify),
			        JSONObject.class,
			        new ApiCallback(getActivity()) {

			            @Override
			            public void onSuccess(String url, JSONObject json, AjaxStatus status) {

			                try {

			                	// The local flag flips only after the server accepts the change,
			                	// so the model never runs ahead of the server.
			                	mDriver.setVisible(!mDriver.isVisible());
				                
				                mTaxiApp.getDriverTracker()
				                		.send(new HitBuilders.EventBuilder()
				                				.setCategory("Driver")
				                				.setAction("Turn visible switch to " + mDriver.isVisible())
				                				.build());
			
			                    // The changed model is written back to TaxiApp, so screens that
			                    // read getDriver later see the new visibility.
			                    mTaxiApp.setDriver(mDriver);
			
			                    Log.d(TAG, "driver json:" + json.toString(2));
			                    
			                } catch (JSONException e) {
			                    e.printStackTrace();
			                }
			
			            }
			            
			            @Override
			            public void onHttpError(AjaxStatus status) {
							super.onHttpError(status);

							// Resetting the switch to the unchanged model fires onCheckedChanged
							// again. isChecked then equals mDriver.isVisible(), so no new request
							// follows.
							showTransmissionErrorDialog();
							((Switch)aq.id(R.id.switch_visible).getView()).setChecked(mDriver.isVisible());

			            }
			
			            @Override
			            public void onFinish() {
			            	super.onFinish();
			            	dismissTransmittingDialog();
			            }
			
			        }.method(3) // PUT
			        );
			
		} catch (JSONException e) {
			// Reached only if building or printing the JSON body fails; in that case no dialog is
			// shown and no request is sent.
			e.printStackTrace();
		}
		
	}
	
	private void showTransmissionErrorDialog() {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.service_switching_error_title);
		builder.setMessage(R.string.service_switching_error_message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	
	}
	
	/**
	 * Opens the app's store listing with a generic VIEW intent, letting the system choose the
	 * handler.
	 */
	public void check() {
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.welnedor.android.taxi"));
		startActivity(i);
		
	}
	
	/**
	 * The report uses the localized title, device info from TaxiApp and this fragment's context.
	 */
	public void report() {
		
		mTaxiApp.reportDriver(getString(R.string.about_report_title),
							  mTaxiApp.getDeviceInfo(),
							  getContext());
		
	}
	
	public void fanpage() {
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://www.facebook.com/example"));
		startActivity(i);
		
	}
	
	public void diary() {
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://diary.example/category/%E5%B0%8F%E9%BB%83%E6%97%A5%E8%A8%98/"));
		startActivity(i);
		
	}
	
	/**
	 * The host must be a MainActivity for this cast. The activity is finished right after logging
	 * out of Facebook.
	 */
	public void logout() {
		
		((MainActivity)getActivity()).logoutFacebook(getActivity());
		getActivity().finish();
		
	}
	
	/**
	 * Requires the host activity to be a DriverActivity.
	 */
	public void profile_edit() {
		
		((DriverActivity)getActivity()).startProfileEditFragment();

	}

}
