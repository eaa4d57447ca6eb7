/*
 * Shows a driver's donation-based feature plan: which paid features the amount donated has
 * unlocked and which are still locked. When the view is created it fetches the driver profile,
 * then the per-feature threshold object. Only when both have arrived does setView switch each
 * enabled/disabled pair of views and bind their tap handlers by method name. Feature taps open
 * screens on the hosting activity, and the two store entries first make a further status request.
 * A donation update event received while the fragment is resumed reruns the whole fetch chain.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.UpdateDonateEvent;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

public class DriverStatusPlanFragment extends BaseFragment {
	/**
	 * Values of the "status" field from the store info request; getStoreStatus and
	 * getHailStoreStatus compare against the first two, and any other value leads to no
	 * navigation.
	 */
	final public static String STORE_PENDING = "pending";
	final public static String STORE_SUCCESS = "success";
	final public static String STORE_CLOSE = "close";
	

	protected static final String TAG = DriverStatusPlanFragment.class
			.getSimpleName();

	private AQuery aq;
	private TaxiApp mTaxiApp;
	/**
	 * Parsed driver profile; it is set before thresholdObj is requested, so setView and
	 * isOverThreshold can rely on it being non-null.
	 */
	private Service service;
	/**
	 * Map from feature name to minimum donation, filled by the threshold request; a feature
	 * missing from it reads as 0 through optInt, so it counts as unlocked for any sum of at least
	 * 0.
	 */
	private JSONObject thresholdObj;
	/**
	 * Number of feature pairs shown in their enabled state during the last setView; reset at its
	 * start and raised only inside setFunctionView.
	 */
	private int enableCount;

	public static DriverStatusPlanFragment newInstance() {
		DriverStatusPlanFragment fragment = new DriverStatusPlanFragment();
		return fragment;
	}

	/**
	 * Stores isTitle=true in the arguments, which makes onCreate set the screen title; newInstance
	 * leaves the arguments null, so no title is set.
	 */
	public static DriverStatusPlanFragment newInstanceSingle() {
		DriverStatusPlanFragment fragment = new DriverStatusPlanFragment();
		Bundle args = new Bundle();
		args.putBoolean("isTitle", true);
		fragment.setArguments(args);
		return fragment;
	}

	public DriverStatusPlanFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null
				&& getArguments().getBoolean("isTitle",
						false)) {
			setTitle(R.string.driver_dashboard_menu_vip);
		}

		// The cast requires the application object to be TaxiApp; it supplies the driver id used
		// by every request here.
		this.mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/DriverStatusPlanFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.driver_status_plan_fragment,
				container, false);
		aq = new AQuery(rootView);
		aq.id(R.id.progressbar).gone();

	    // Adds the underline flag to the text view's existing paint flags rather than replacing
	    // them; the movement method lets links inside that text respond to taps.
	    aq.id(R.id.text_donate_intro_link).getTextView().setPaintFlags(aq.id(R.id.text_donate_intro_link).getTextView().getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
	    aq.id(R.id.text_donate_intro_link).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
	    
	    // Tapping the intro title opens a fixed help page in whichever app handles ACTION_VIEW for
	    // that URI.
	    aq.id(R.id.text_donate_intro_title).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse("https://rideservice.example/faq/wg6uS5sw"));
				startActivity(myIntent);	
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Fetching here, after onCreateView has assigned aq, matters because getDriverStatus uses
		// aq at once; the fetch runs again each time the view is recreated.
		getDriverStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so onEventMainThread receives donation updates only while
		// the screen is in the foreground; the unregister in onPause keeps the pair balanced.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * First step of a two-request chain: the plan layout stays hidden until setView runs after the
	 * threshold request succeeds. The progress bar is hidden from this first request's
	 * onPostLoading hook, and the second request does not touch it.
	 */
	private void getDriverStatus() {
		aq.id(R.id.layout_plan).gone();
		aq.id(R.id.progressbar).visible();

		String getUrl = API.driverProfile(mTaxiApp.getDriverId());

		aq.ajax(getUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {

			@Override
			public void onSuccess(String url, JSONObject object, AjaxStatus status) {
				service = new Service(object);
				
				// The threshold request starts only after service is set, which guarantees that
				// setView sees both objects.
				getFeatureThreshold();
				
				// chk donate
				((DriverActivity) DriverStatusPlanFragment.this.getActivity()).chkDonateAmount(object);
			}

			@Override
			public void onPostLoading() {
				super.onPostLoading();
				aq.id(R.id.progressbar).gone();
			}
		});
	}
	
	private void getFeatureThreshold() {
		String getUrl = API.featuresThreshold();

		aq.ajax(getUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {

			@Override
			public void onSuccess(String url, JSONObject object, AjaxStatus status) {
				thresholdObj = object;
				
				setView();
			}
		});
	}

	/**
	 * Rebuilds the whole plan from service and thresholdObj. It can run many times, once per
	 * UpdateDonateEvent, so each call resets enableCount and rebinds every tap handler.
	 */
	private void setView() {
		enableCount = 0;
		// set status
		aq.id(R.id.layout_plan).visible();
		
		// handle donate amount to view
		aq.id(R.id.text_my_donate_last_30day).text(R.string.my_donate_last_30day, String.valueOf(service.donateSum));
		
		// clicked(this, name) makes AQuery call the public no-argument method with that name on
		// tap, so the open* and get* methods below must keep their exact names.
		aq.id(R.id.holder_my_donate_last_30day).clicked(this, "openDonateHistory");
		aq.id(R.id.text_donate).clicked(this, "openDonateMenu");
		
		// The 300 and 500 holders use fixed amounts rather than thresholdObj; for a sum of 400 the
		// 300 holder shows enabled and the 500 holder shows its disabled form.
		if (service.donateSum >= 300) {
			aq.id(R.id.holder_300_threshold).visible();
			aq.id(R.id.holder_300_disable_threshold).gone();
		} else {
			aq.id(R.id.holder_300_disable_threshold).visible();
			aq.id(R.id.holder_300_threshold).gone();
		}

		if (service.donateSum >= 500) {
			aq.id(R.id.holder_500_threshold).visible();
			aq.id(R.id.holder_500_disable_threshold).gone();
		} else {
			aq.id(R.id.holder_500_disable_threshold).visible();
			aq.id(R.id.holder_500_threshold).gone();
		}
		
		setFunctionView(isOverThreshold("customize_ringtone"), 
				R.id.text_ringtone_custom, "openRingtoneCustom", 
				R.id.text_ringtone_custom_disable, "openRingtoneCustomDonate");
		setFunctionView(isOverThreshold("show_liked"), 
				R.id.text_who_add_my_fav, "openFavManager", 
				R.id.text_who_add_my_fav_disable, "openFavManagerDonate");
		setFunctionView(isOverThreshold("hero_image"), 
				R.id.text_hero_image, "openHeroImage", 
				R.id.text_hero_image_disable, "openHeroImageDonate");
		setFunctionView(isOverThreshold("message_template"), 
				R.id.text_message_template, "openMessageTemplate", 
				R.id.text_message_template_disable, "openMessageTemplateDonate");
		setFunctionView(isOverThreshold("favorite_comment"), 
				R.id.text_my_fav_comment, "openFavComment", 
				R.id.text_my_fav_comment_disable, "openFavCommentDonate");
		
		// The payment and QR store entries both depend on the inapp_payment threshold and use the
		// same handler whether enabled or not, so the store status request decides the next screen
		// in either state.
		setFunctionView(isOverThreshold("inapp_payment"), 
				R.id.holder_payment, "getStoreStatus", 
				R.id.holder_payment_disable, "getStoreStatus");
		
		setFunctionView(isOverThreshold("inapp_payment"),
				R.id.text_qrcode_store, "getHailStoreStatus",
				R.id.text_qrcode_store_disable, "getHailStoreStatus");
		
		// These four features use fixed amounts instead of server thresholds: a sum of 100 unlocks
		// ad-free and block user, 1 unlocks priority exposure, and 500 unlocks estimate info.
		setFunctionView(service.donateSum >= 100, 
				R.id.text_ad_free, "openAdFreeAvailableIntro", 
				R.id.text_ad_free_disable, "openAdFreeUnavailableIntro");
		setFunctionView(service.donateSum >= 100, 
				R.id.text_block_user, "openBlockUserAvailableIntro", 
				R.id.text_block_user_disable, "openBlockUserUnavailableIntro");
		
		setFunctionView(service.donateSum >= 1, 
				R.id.text_priority_exposure, "openPriorityExposureEnableIntro", 
				R.id.text_priority_exposure_disable, "openPriorityExposureDisableIntro");
		
		setFunctionView(service.donateSum >= 500, 
				R.id.text_estimate_info, "openEstimateInfoEnableIntro", 
				R.id.text_estimate_info_disable, "openEstimateInfoDisableIntro");
		
		// handle using rule
		Log.d(TAG, "enableCount:"+enableCount);
		// With the eleven setFunctionView calls above, enableCount ranges from 0 to 11. A value of
		// 0 means every feature is locked, 11 means every feature is unlocked, and any value in
		// between shows both section headers.
		if (enableCount == 0) {	// when 0 hide enable section
			aq.id(R.id.text_enable_section).gone();
			aq.id(R.id.text_disable_section).visible();
		} else if (enableCount == 11) {	// when 11 hide disable section
			aq.id(R.id.text_enable_section).visible();
			aq.id(R.id.text_disable_section).gone();
		} else {
			aq.id(R.id.text_enable_section).visible();
			aq.id(R.id.text_disable_section).visible();
		}
		
		// The expiry date is fetched only when the payment feature is unlocked; otherwise
		// text_payment_expired_date keeps its layout content.
		if (isOverThreshold("inapp_payment")) {
			getStoreExpireDate();
		}
	}
	
	private void getStoreExpireDate() {
		String getUrl = API.driverStoreExpireDate(mTaxiApp.getDriverId());
		
		aq.ajax(getUrl,  JSONObject.class, new ApiCallbackV4(getActivity()) {
			
			@Override
			public void onSuccess(String url, JSONObject object, AjaxStatus status) {
				// A missing expire_at reads as 0 through optLong and is still formatted.
				long expireTime = object.optLong("expire_at");
				
				String expireDate = TimeDateFormat.getDonateExpireShortDate(expireTime);
				
				// The formatted string is wrapped in full-width parentheses before it is shown.
				aq.id(R.id.text_payment_expired_date).text("（"+DriverStatusPlanFragment.this.getString(R.string.driver_store_status_available_expire_date, expireDate)+"）");
			}
			
			@Override
			public void onHttpError(AjaxStatus status) {
				// store not found
				if (status.getError() != null && status.getError().contains("DRIVER_STORE_NOT_FOUND")) {
					Log.d(DriverStatusPlanFragment.TAG, "getStoreExpireDate DRIVER_STORE_NOT_FOUND");
				} else {
					super.onHttpError(status);
				}
			}
		});
	}

	private boolean isOverThreshold(String featureName) {
		// Equal counts as over: with customize_ringtone at 300, a donateSum of exactly 300 unlocks
		// the feature.
		return service.donateSum >= thresholdObj.optInt(featureName);
	}

	/**
	 * Shows exactly one of the two views and binds its handler by name. Only the enabled branch
	 * increments enableCount, which setView reads afterwards to choose the section headers.
	 */
	private void setFunctionView(boolean isEnable, int enableId, String enableFucName, int disableId ,String disableFucName) {
		if (isEnable) {
			aq.id(enableId).visible().clicked(this, enableFucName);
			aq.id(disableId).gone();
			enableCount++;
		} else {
			aq.id(enableId).gone();
			aq.id(disableId).visible().clicked(this, disableFucName);
		}
	}
	
	/**
	 * Each intro screen gets true from its enabled handler and false from its disabled handler,
	 * matching the pairs bound in setView.
	 */
	public void openPriorityExposureEnableIntro() {
		((DriverActivity) getActivity()).startDriverPriorityExposureIntroFragment(true);
	}
	
	public void openPriorityExposureDisableIntro() {
		((DriverActivity) getActivity()).startDriverPriorityExposureIntroFragment(false);
	}
	
	public void openEstimateInfoEnableIntro() {
		((DriverActivity) getActivity()).startDriverEstimateInfoIntro(true);
	}
	
	public void openEstimateInfoDisableIntro() {
		((DriverActivity) getActivity()).startDriverEstimateInfoIntro(false);
	}

	public void openDonateMenu() {
		((DriverActivity) getActivity()).startDonateMenuFragment();
	}
	
	public void openDonateHistory() {
		((DriverActivity) getActivity()).startDonateHistoryListFragment();
	}

	public void openRingtoneCustom() {
		((DriverBaseActivity) getActivity()).startDriverSettingRingtoneFragment();
	}
	
	/**
	 * Locked-feature screens receive that feature's threshold value from thresholdObj, which is 0
	 * if the key is absent.
	 */
	public void openRingtoneCustomDonate() {
		((DriverBaseActivity) getActivity()).startDriverRingtoneUnavailableFragment(thresholdObj.optInt("customize_ringtone"));
	}
	
	public void openFavManager() {
		((DriverActivity) getActivity()).startFavManagerListFragment();
	}
	
	public void openFavManagerDonate() {
		((DriverBaseActivity) getActivity()).startDriverFavManagerUnavailableFragment(thresholdObj.optInt("show_liked"));
	}
	
	public void openAdFreeAvailableIntro() {
		((DriverBaseActivity) getActivity()).startDriverAdFreeIntroFragmentFragment(true);
	}
	
	public void openAdFreeUnavailableIntro() {
		((DriverBaseActivity) getActivity()).startDriverAdFreeIntroFragmentFragment(false);
	}
	
	public void openBlockUserAvailableIntro() {
		((DriverBaseActivity) getActivity()).startDriverBlockUserIntroFragmentFragment(true);
	}
	
	public void openBlockUserUnavailableIntro() {
		((DriverBaseActivity) getActivity()).startDriverBlockUserIntroFragmentFragment(false);
	}
	
	/**
	 * The dialog's positive button opens profile editing; cancelling closes the dialog without any
	 * other action.
	 */
	public void openHeroImage() {
		new AlertDialog.Builder(getActivity(), R.style.FindtaxiAlertDialogTheme)
		.setTitle(R.string.function_hero_image)
		.setMessage(R.string.dialog_function_hero_image_msg)
		.setCancelable(true)
		.setPositiveButton(R.string.dialog_function_hero_image_action, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((DriverActivity) getActivity()).startProfileEditFragment();
			}
		})
		.create()
		.show();
	}
	
	public void openMessageTemplate() {
		((DriverBaseActivity) getActivity()).startDriverMessageTemplateListFragment(this,false);
	}
	
	public void openHeroImageDonate() {
		((DriverBaseActivity) getActivity()).startDriverHeroImageUnavailableFragment(thresholdObj.optInt("hero_image"));
	}
	
	public void openMessageTemplateDonate() {
		((DriverBaseActivity) getActivity()).startDriverMessageTemplateUnavailableFragment();
	}
	
	public void openFavComment() {
		// A driver without a stored favorite comment gets an empty JSONObject instead of null.
		if (service.favCommentObj == null) {
			((DriverBaseActivity) getActivity()).startDriverFavFragment(new JSONObject());
		} else {
			((DriverBaseActivity) getActivity()).startDriverFavFragment(service.favCommentObj);
		}
	}
	
	public void openFavCommentDonate() {
		((DriverBaseActivity) getActivity()).startDriverFavCommentUnavailableFragment(thresholdObj.optInt("favorite_comment"));
	}
	
	/**
	 * Handles both states of the payment entry. "pending" opens the processing screen. "success"
	 * opens the available screen if the threshold is still met, otherwise the unavailable screen
	 * with true. A RECORD_NOT_FOUND error opens the unavailable screen with false, and any other
	 * status value opens nothing. The transmitting dialog shown first is dismissed in
	 * onPostLoading.
	 */
	public void getStoreStatus() {
		showTransmittingDialog();
		
		String getUrl = API.driverStoreInfo(mTaxiApp.getDriverId());

		aq.ajax(getUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {

			@Override
			public void onSuccess(String url, JSONObject object, AjaxStatus status) {
				String getStatus = object.optString("status");
				
				if (getStatus.equals(STORE_PENDING)) {
					((DriverBaseActivity) DriverStatusPlanFragment.this.getActivity()).startDriverStoreProcessFragment();
				} else if (getStatus.equals(STORE_SUCCESS)) {
					// The threshold is checked again against the cached service and thresholdObj,
					// without a new fetch.
					boolean isOverThreshold = isOverThreshold("inapp_payment");
					if (isOverThreshold) {
						((DriverBaseActivity) DriverStatusPlanFragment.this.getActivity()).startDriverStoreAvailableFragment();
					} else {
						((DriverBaseActivity) DriverStatusPlanFragment.this.getActivity()).startDriverStoreUnavailableFragment(thresholdObj.optInt("inapp_payment"), true);
					}
				}
			}
			
			@Override
			public void onHttpError(AjaxStatus status) {
				// record not found
				if (status.getError() != null && status.getError().contains("RECORD_NOT_FOUND")) {
					((DriverBaseActivity) DriverStatusPlanFragment.this.getActivity()).startDriverStoreUnavailableFragment(thresholdObj.optInt("inapp_payment"), false);
				} else {
					super.onHttpError(status);
				}
			}

			@Override
			public void onPostLoading() {
				super.onPostLoading();
				DriverStatusPlanFragment.this.dismissTransmittingDialog();
			}
		});
	}
	
	/**
	 * Same request and branching as getStoreStatus, but each outcome opens the street-hail store
	 * screens instead.
	 */
	public void getHailStoreStatus() {
		showTransmittingDialog();
		
		String getUrl = API.driverStoreInfo(mTaxiApp.getDriverId());

		aq.ajax(getUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {

			@Override
			public void onSuccess(String url, JSONObject object, AjaxStatus status) {
				String getStatus = object.optString("status");
				
				if (getStatus.equals(STORE_PENDING)) {
					((DriverBaseActivity) DriverStatusPlanFragment.this.getActivity()).startDriverStoreProcessFragment();
				} else if (getStatus.equals(STORE_SUCCESS)) {
					boolean isOverThreshold = isOverThreshold("inapp_payment");
					if (isOverThreshold) {
						((DriverBaseActivity) DriverStatusPlanFragment.this.getActivity()).startDriverStoreStreetHailAvailableFragment();
					} else {
						((DriverBaseActivity) DriverStatusPlanFragment.this.getActivity()).startDriverStoreStreetHailUnavailableFragment(thresholdObj.optInt("inapp_payment"), true);
					}
				}
			}
			
			@Override
			public void onHttpError(AjaxStatus status) {
				// record not found
				if (status.getError() != null && status.getError().contains("RECORD_NOT_FOUND")) {
					((DriverBaseActivity) DriverStatusPlanFragment.this.getActivity()).startDriverStoreStreetHailUnavailableFragment(thresholdObj.optInt("inapp_payment"), false);
				} else {
					super.onHttpError(status);
				}
			}

			@Override
			public void onPostLoading() {
				super.onPostLoading();
				DriverStatusPlanFragment.this.dismissTransmittingDialog();
			}
		});
	}

	/**
	 * EventBus delivers UpdateDonateEvent to this method, found by its name, on the main thread.
	 * The full profile-then-threshold chain reruns so the plan reflects the new amount.
	 */
	public void onEventMainThread(UpdateDonateEvent event) {
		getDriverStatus();
	}

	
}
