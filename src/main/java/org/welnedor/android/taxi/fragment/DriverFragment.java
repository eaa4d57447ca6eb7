/*
 * Shows one driver or agency profile from a JSON item passed in the fragment arguments, parsing it
 * into a Service and binding its fields into the inflated layout through one AQuery wrapper.
 * onCreate parses the arguments, and onViewCreated calls setView, which fills the header, status,
 * tags and album, then starts network requests: a profile refresh that replaces jsonItem and
 * reruns setView, a comment list load, and a favourite status check. Most click handlers are bound
 * by method name through AQuery's clicked, so public methods such as call, booking, share and back
 * must keep their names and no-argument signatures. Booking, favourites and payment branch on
 * whether TaxiApp has a logged-in user, and hand navigation to the host MainActivity or
 * PassengerActivity.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.FullscreenPhotoActivity;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FacebookUtil;
import org.welnedor.android.taxi.util.GooglePayHelper;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.PhoneUtils;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

import timber.log.Timber;

public class DriverFragment extends BaseFragment {
	protected static final String TAG = "DriverFragment";
	/**
	 * Raw profile JSON; replaced wholesale by updateDriverProfile and passed unchanged to the
	 * payment and login fragments and to the LayoutUtil rank helpers.
	 */
	protected JSONObject jsonItem;
	/**
	 * Parsed view of jsonItem, rebuilt by initService whenever jsonItem changes, so the two must
	 * be updated together.
	 */
	protected Service service;

	TaxiApp mTaxiApp;
	/**
	 * Read from the arguments with default true; when false it hides the booking button and, with
	 * the pay flag, the whole action holder.
	 */
	private boolean mIsBookingBtnShow;
	/**
	 * Read from the arguments with default false, so the pay button needs an explicit opt-in
	 * through the three-argument factory.
	 */
	private boolean mIsPayBtnShow;

	AQuery aq;
	/**
	 * Filled only in setView's driver branch when service.album is non-null; the album click
	 * listener and openHeaderAlbum read it.
	 */
	private JSONArray albumArray;
	/**
	 * Avatar URL resolved in setView and reused by openAvatar to show the same image fullscreen.
	 */
	private String avatar;
	/**
	 * Favourite state written by the status, add and remove callbacks and read by setFavBtn and
	 * the favourite button's click listener.
	 */
	private boolean isFav;
	/**
	 * Comment rows added by getCommentList, kept so a repeated load (setView reruns after a
	 * profile refresh) removes the earlier rows instead of duplicating them.
	 */
	private ArrayList<View> commentViews = new ArrayList<View>();
	private DateFormat df = DateFormat.getDateInstance();

	/**
	 * Reset to true in onCreate, so a caller wanting it false must set it after onCreate and
	 * before onViewCreated runs setView.
	 */
	public boolean isShowFavBtn;

	/**
	 * The JSON is stored as a string because a Bundle cannot hold a JSONObject; onCreate reparses
	 * it, and the booking and pay flags fall back to true and false.
	 */
	public static DriverFragment newInstance(JSONObject json) {
		DriverFragment fragment = new DriverFragment();
		Bundle args = new Bundle();
		args.putString("item", json.toString());
		fragment.setArguments(args);
		return fragment;
	}

	public static DriverFragment newInstance(JSONObject json, boolean isBookingBtnShow, boolean isPayBtnShow) {
		DriverFragment fragment = new DriverFragment();
		Bundle args = new Bundle();
		args.putString("item", json.toString());
		args.putBoolean("isBookingBtnShow", isBookingBtnShow);
		args.putBoolean("isPayBtnShow", isPayBtnShow);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Assumes the fragment was built by a newInstance factory; on a JSONException the
			// trace is printed and initService is skipped, leaving service unset.
			jsonItem = new JSONObject(getArguments().getString("item"));
			Log.d(TAG, "driver " + jsonItem.toString(2));

			initService();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Defaults here define the one-argument factory's behaviour: booking shown, pay hidden.
		mIsBookingBtnShow = getArguments().getBoolean("isBookingBtnShow", true);
		mIsPayBtnShow = getArguments().getBoolean("isPayBtnShow", false);

		isShowFavBtn = true;

		setShowActionBar(false);

		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		// Screen name is "/Service/" followed by the service id, e.g. "/Service/42".
		mTaxiApp.trackScreenName("/Service/" + service.id);
	}
	
	/**
	 * Protected hook so a subclass can build its own Service; called in onCreate and again after
	 * each profile refresh.
	 */
	protected void initService() {
		service = new Service(jsonItem);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.driver, container, false);

		// Every later aq.id lookup searches this root view, so views must exist in
		// R.layout.driver.
		aq = new AQuery(root);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setView();
	}

	/**
	 * Runs once from onViewCreated and again after each successful profile refresh, so each branch
	 * sets visibility explicitly rather than relying on the layout defaults.
	 */
	private void setView() {
		setHeaderView();
		boolean isDriverOnline = service.isAvailable();
		if (isDriverOnline) {
			aq.id(R.id.offline).gone();
			aq.id(R.id.online).visible();
		} else {
			aq.id(R.id.offline).visible();
			aq.id(R.id.online).gone();
		}
		
		LayoutUtil.setProfileAvgRank(aq, jsonItem);
		LayoutUtil.setProfileAvgRankUnique(aq, jsonItem);
		aq.id(R.id.name).text(service.name);

		aq.id(R.id.phone).text(service.phone);
		aq.id(R.id.plate).text(service.plate);
		aq.id(R.id.model).text(service.model);
		aq.id(R.id.text_success_rate).text(service.formatComplRatio);

		// optInt returns 0 both for a missing key and for an explicit 0, and either case shows the
		// "not set" text.
		int seats = jsonItem.optInt("seats");
		if(seats == 0) {
			aq.id(R.id.seats).text(R.string.driver_seats_not_set);
		} else {
			aq.id(R.id.seats).text( Integer.toString(seats) );
		}
		aq.id(R.id.note).text(getNote());

		// AQuery's clicked(handler, name) invokes the named method on this fragment by reflection,
		// so renaming these methods silently breaks the buttons.
		aq.id(R.id.call).clicked(this, "call");

		aq.id(R.id.booking).clicked(this, "booking");

		aq.id(R.id.comment_more).clicked(this, "showMoreComment");

		aq.id(R.id.btn_back).clicked(this, "back");
		aq.id(R.id.btn_share).clicked(this, "share");

		// Hidden by default; setImageLayout shows it again only when the album has at least one
		// image.
		aq.id(R.id.albumHolder).gone();

		if (service.isDriver()) {
			avatar = getAvatarUrl();
			// Null when a non-Facebook account has no photo; the avatar then keeps its layout
			// default and gets no click handler.
			if (avatar != null) {
				aq.id(R.id.avatar).image(avatar);
				aq.id(R.id.avatar).getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
				aq.id(R.id.avatar).clicked(this, "openAvatar");
			}
			/* Disable driver avatar if offline. */
			if (!service.isAvailable()) {
				aq.id(R.id.avatar).getImageView().setAlpha(0.5f);
			}

			aq.id(R.id.booking).visible();
			aq.id(R.id.booking_disabled).gone();

			if (service.album != null) {
				albumArray = service.album;
				setImageLayout();
				// Each of the six image slots shares one listener that derives the album position
				// from the view's resource name.
				aq.id(R.id.img_title_0).clicked(imgTitleOnClickListener);
				aq.id(R.id.img_title_1).clicked(imgTitleOnClickListener);
				aq.id(R.id.img_title_2).clicked(imgTitleOnClickListener);
				aq.id(R.id.img_title_3).clicked(imgTitleOnClickListener);
				aq.id(R.id.img_title_4).clicked(imgTitleOnClickListener);
				aq.id(R.id.img_title_5).clicked(imgTitleOnClickListener);
			}

			if (isShowFavBtn) {
				getFavStatus();
			} else {
				aq.id(R.id.btn_fav).gone();
			}
			updateFavCount();

		} else {
			aq.id(R.id.booking).gone();
			aq.id(R.id.booking_disabled).visible();
			aq.id(R.id.car_info).gone();
			aq.id(R.id.btn_fav).gone();
			aq.id(R.id.fav_count).gone();
			aq.id(R.id.no_show_holder).gone();
		}

		// service.tag is a JSON array of tag codes; each one is mapped to a display string by
		// TagUtil before being handed to the TagGroup.
		if (service.tag.length() == 0) {
			aq.id(R.id.tag_panel).gone();
		} else {
			aq.id(R.id.tag_panel).visible();
			TagGroup tagGroup = (TagGroup) aq.id(R.id.tag_group).getView();
			ArrayList<String> tag = new ArrayList<String>();
			String tagString;
			for (int i=0; i < service.tag.length(); i++) {
				tagString = TagUtil.getStringFromTag(getActivity(), service.tag.optString(i));
				tag.add(tagString);
			}
			tagGroup.setTags(tag);
		}
		
		// Applied after the driver branch has made the booking button visible, so the caller's
		// flag wins.
		if (!mIsBookingBtnShow) {
			aq.id(R.id.booking).gone();
		}

		aq.id(R.id.layout_rating).clicked(this, "scrollToComment");
		aq.id(R.id.layout_rating_unique).clicked(this, "showRatingInfoDialog");

		// The refresh runs only while the item lacks "vip_feature", so a response carrying that
		// key ends the refresh-and-redraw cycle.
		if (!jsonItem.has("vip_feature")) {
			updateDriverProfile();
		}

		// Comments are fetched only when the rank count is positive; otherwise the empty text
		// replaces the spinner and the "more" link.
		if (service.rankCount > 0) {
			aq.id(R.id.text_rank_empty).gone();
			getCommentList();
		} else {
			aq.id(R.id.text_rank_empty).visible();
			aq.id(R.id.comment_more).gone();
			aq.id(R.id.progress_comment).gone();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "@@onResume");
	}

	/* Update driver profile from server. */
	private void updateDriverProfile() {
		String url = "https://api.example/api/v4/driver/" + service.id;
		aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
			@Override
			public void onHttpError(AjaxStatus status) {
				Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
				// progress_comment is hidden on both outcomes, so the spinner never stays up after
				// a failed refresh.
				aq.id(R.id.progress_comment).gone();
			}

			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				aq.id(R.id.progress_comment).gone();
				// Replacing jsonItem, rebuilding service and rerunning setView redraws the whole
				// screen from the fresh server data.
				jsonItem = json;
				initService();
				setView();
			}
		});
	}

	/**
	 * For Facebook accounts without a photo, the picture URL is built from the id minus its first
	 * three characters, e.g. id "abc123" gives "123".
	 */
	public String getAvatarUrl() {
		if (service.isFacebookAccount()) {
			return service.photo != null ? service.photo :
					FacebookUtil.pictureLarge(service.id.substring(3));
		} else {
			return service.photo;
		}
	}

	public void updateFavCount() {
		aq.id(R.id.fav_count).text(Integer.toString(service.favCount));
	}

	/**
	 * Null or whitespace-only intros show a fixed placeholder text; protected so subclasses can
	 * supply their own note.
	 */
	protected String getNote() {
		if (service.intro == null || service.intro.trim().length() == 0) {
			return "沒有說明";
		} else {
			return service.intro;
		}
	}

	private void getCommentList() {
		String url = API.format("https://api.example/api/v4/driver/{0}/comment", service.id);

		aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
			@Override
			public void onHttpError(AjaxStatus status) {
				Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
				aq.id(R.id.progress_comment).gone();
			}

			@Override
			public void onSuccess(String url, JSONArray array, AjaxStatus status) {
				// The callback can arrive after the fragment is detached, and inflating rows needs
				// the activity.
				if (getActivity() == null) {
					return;
				}
				aq.id(R.id.progress_comment).gone();

				try {
					LayoutInflater li = LayoutInflater.from(getActivity());
					LinearLayout comment_layout = (LinearLayout) aq.id(R.id.comment_layout).getView();
					// Clearing the earlier rows first keeps a second load from doubling the list.
					for (View oldView : commentViews) {
						comment_layout.removeView(oldView);
					}
					commentViews.clear();
					JSONObject obj;
					for (int i = 0; i < array.length(); i++) {
						obj = array.getJSONObject(i);
						// Inflated with no parent, then attached below with addView so the row can
						// also be tracked in commentViews.
						View commentView = li.inflate(R.layout.comment_reply, null);

						// This row-local AQuery shadows the field inside the loop only; the "more"
						// check after the loop uses the fragment's aq again.
						AQuery aq = new AQuery(commentView);

						aq.id(R.id.name).text(obj.optJSONObject("user").optString("name"));
						// time is treated as epoch milliseconds by new Date(long).
						aq.id(R.id.date).text(df.format(new Date(obj.optLong("time"))));
						if (!obj.isNull("comment")) {
							aq.id(R.id.comment).text(obj.optString("comment"));
						}
						aq.id(R.id.rating).getRatingBar().setRating(obj.optInt("rank"));

						// The reply block is shown only when reply_time is non-null.
						if (obj.isNull("reply_time")) {
							aq.id(R.id.reply_layout).gone();
						} else {
							aq.id(R.id.reply_layout).visible();
							aq.id(R.id.reply_date).text("(" + df.format(new Date(obj.optLong("reply_time"))) + ")");
							aq.id(R.id.reply_comment).text(obj.optString("reply_comment"));
						}

						comment_layout.addView(commentView);
						commentViews.add(commentView);
					}

					// Ten or more rows keep the "more" link; fewer hides it, e.g. 7 rows mean
					// everything is already shown.
					if (array.length() < 10) {
						aq.id(R.id.comment_more).gone();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Dials the service phone, then sends an analytics event with the service id as custom
	 * dimension 1 and, when logged in, the user id as dimension 2.
	 */
	public void call() {
		PhoneUtils.callPhone(getActivity(), service.phone);

		User user = mTaxiApp.getUser_2();
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("User")
				.setAction("Phone Call")
				.setLabel(service.id)
				.setCustomDimension(1, service.id);
		if (user != null) {
			builder.setCustomDimension(2, user.getId());
		}
		mTaxiApp.getTracker().send(builder.build());
	}

	/**
	 * Logged-in users with a validated phone go to booking, logged-in users without one get the
	 * validation dialog, and guests go to login with request code 1.
	 */
	public void booking() {
		Log.d(TAG, "booking");
		if (mTaxiApp.getUser_2() != null) {
			/* Goto BookingFragment if user is logged in and phone is validated */
			if (mTaxiApp.isPassengerPhoneValidated()) {
				((MainActivity) getActivity()).startBookingFragment(service.id);
			} else {
				showPhoneValidationDialog();
			}
		} else {
			((MainActivity) getActivity()).startLoginFragment(service.id, 1);
		}

	}

	public void showRatingInfoDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_review_unique_title)
				.setMessage(R.string.dialog_review_unique_message)
				.setCancelable(true)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					// Empty because the dialog dismisses itself when the button is pressed.
					public void onClick(DialogInterface dialog, int id) {
						/* Close Dialog */
					}
				})
				.show();
	}

	public void showPhoneValidationDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_invalidate_phone_title)
				.setMessage(R.string.dialog_invalidate_phone_message)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
					// The positive button is labelled with the close string but opens phone
					// verification, passing the service id and request code 1.
					public void onClick(DialogInterface dialog, int id) {
						((MainActivity) getActivity()).startVerifyPhone(service.id, 1);
					}
				})
				.show();
	}

	/**
	 * Casts the host to PassengerActivity, unlike booking, which casts to MainActivity; the host
	 * must be of that type for this to run.
	 */
	public void showMoreComment() {
		Log.d(TAG, "comment");
		((PassengerActivity) getActivity()).startDriverCommentListFragment(service.id);
	}


	/**
	 * Fills six fixed slots named img_title_0 to img_title_5: slots below the album size load
	 * images and the rest are hidden, e.g. 4 images show slots 0 to 3 and hide 4 and 5; images
	 * past the sixth are not shown.
	 */
	private void setImageLayout() {
		final int LENGTH = 6;
		int size = albumArray.length();
		if (size > 0) {
			aq.id(R.id.albumHolder).visible();

			AQuery aqTagged;
			for (int i = 0; i < LENGTH; i++) {
				Log.d(TAG, "tag " + aq.tag(String.valueOf(i)).getTag());
				aqTagged = aq;
				if (i < size) {
					// AQuery's image(url, memCache, fileCache) loads with memory caching off and
					// file caching on.
					aqTagged.id(getResourcesId("img_title_" + i)).image(albumArray.optString(i), false, true);
				} else {
					aqTagged.id(getResourcesId("img_title_" + i)).gone();
				}
			}
		} else {
			aq.id(R.id.albumHolder).gone();
		}
	}

	/**
	 * A VIP with a non-empty album gets the first album image as a clickable header with white
	 * back and share icons and a 90dp top padding on the avatar holder; otherwise the header views
	 * are hidden and padding stays 30dp.
	 */
	private void setHeaderView() {
		boolean isVip = service.vipHeroImage;
		int paddingDef = 30;
		if (isVip && (service.album != null && service.album.length() > 0)) {
			String url = service.album.optString(0);
			aq.id(R.id.img_header).image(url).clicked(this, "openHeaderAlbum");
			aq.id(R.id.img_shadow).visible();
			aq.id(R.id.img_fullscreen).visible().clicked(this, "openHeaderAlbum");

			/* White actionBar icons over the header image. */
			aq.id(R.id.btn_back).image(R.drawable.actionbar_icon_back_white);
			aq.id(R.id.btn_share).image(R.drawable.actionbar_icon_share_white);
			paddingDef = 90;
		} else {
			aq.id(R.id.img_header).gone();
			aq.id(R.id.img_shadow).gone();
			aq.id(R.id.img_fullscreen).gone();
		}
		float scale = getActivity().getResources().getDisplayMetrics().density;
		// Converts dp to pixels with truncation, e.g. density 2.0 gives 180 px for 90dp or 60 px
		// for 30dp.
		int paddingTop = (int) (paddingDef * scale);
		aq.id(R.id.layout_avatar_holder).getView().setPadding(0, paddingTop, 0, 0);

		/* Favorite comment. */
		if (service.vipFavoriteComment && service.favCommentObj != null) {
			aq.id(R.id.layout_favorite_comment).visible();

			aq.id(R.id.rating).getRatingBar().setRating(service.favCommentObj.optInt("rank"));
			aq.id(R.id.comment).text("“" + service.favCommentObj.optString("comment") + "”");

			String i =
					service.favCommentObj.optString("user") + " " +
							TimeDateFormat.getCommentDate(service.favCommentObj.optLong("time"));
			aq.id(R.id.comment_info).text(i);
		} else {
			aq.id(R.id.layout_favorite_comment).gone();
		}

		/* Pay Button */
		if (mIsPayBtnShow && service.vipInAppPayment) {
			aq.id(R.id.text_pay).visible().clicked(this, "selectPaymentMethod");
		} else {
			aq.id(R.id.text_pay).gone();
		}

		// The action holder is hidden when neither the pay button nor the booking button is shown.
		if ((!mIsPayBtnShow || !service.vipInAppPayment) && !mIsBookingBtnShow)
			aq.id(R.id.holder_action).gone();

		/* Vip donate */
		if (service.donateSum > 0)
			aq.id(R.id.img_vip).visible();
		else
			aq.id(R.id.img_vip).gone();
	}

	/**
	 * Guests go to the pay login with request code 13; users without payment enabled go to card
	 * authorization; others pass an expiry check, fetching card info first when no expiry date is
	 * stored.
	 */
	public void pay() {
		if (mTaxiApp.getUser_2() != null) {
			/* Goto DirectPaymentFragment if user is logged in, payment is enable and not expired */
			if (mTaxiApp.isPassengerPaymentEnable()) {
				if (mTaxiApp.isPassengerCreditCardHasExpiredDate()) {
					checkCreditCardIsExpired();
				} else {
					getCreditCardInfo();
				}
			} else {
				((PassengerActivity) getActivity()).startPassengerCreditCardAuthorizationWebFragment(jsonItem, true);
			}
		} else {
			((MainActivity) getActivity()).startDirectPayLoginFragment(jsonItem, 13);
		}
	}

	/**
	 * Shows the transmitting dialog, stores the card's token_life as the expiry date, then runs
	 * the expiry check; onPostLoading dismisses the dialog.
	 */
	private void getCreditCardInfo() {
		showTransmittingDialog();

		aq.ajax(API.userCreditCard(mTaxiApp.getUserId_2()), JSONObject.class, new ApiCallbackV4(getActivity()) {
			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				// optLong returns 0 when token_life is missing, and that 0 is stored as the
				// expiry.
				mTaxiApp.setUserCardExpDate(json.optLong("token_life"));
				checkCreditCardIsExpired();
			}

			@Override
			public void onHttpError(AjaxStatus status) {
				super.onHttpError(status);
			}

			@Override
			public void onPostLoading() {
				super.onPostLoading();
				dismissTransmittingDialog();
			}
		});
	}

	/**
	 * An expired card shows the host's expiry dialog; otherwise the direct payment fragment opens
	 * with the current jsonItem.
	 */
	private void checkCreditCardIsExpired() {
		if (mTaxiApp.isPassengerPaymentExpired()) {
			((PassengerActivity) getActivity()).showCreditCardExpDialog();
		} else {
			((PassengerActivity) getActivity()).startDirectPaymentFragment(jsonItem);
		}
	}

	/**
	 * Opens the album fullscreen at the first image, reading albumArray filled in setView's driver
	 * branch.
	 */
	public void openHeaderAlbum() {
		getActivity().startActivity(
				new Intent(getActivity(), FullscreenPhotoActivity.class)
						.putExtra("map", albumArray.toString())
						.putExtra("position", 0)
		);
	}

	private View.OnClickListener imgTitleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String str = v.getResources().getResourceName(v.getId());
			// A resource name like "pkg:id/img_title_3" splits to "3", giving position 3 in the
			// album.
			int position = Integer.valueOf(str.split("img_title_")[1]);
			getActivity().startActivity(
					new Intent(getActivity(), FullscreenPhotoActivity.class)
							.putExtra("map", albumArray.toString())
							.putExtra("position", position)
			);
		}
	};

	private int getResourcesId(String filename) {
		// getIdentifier returns 0 when no id with that name exists, and that 0 is returned as is.
		int id = getResources().getIdentifier(filename, "id", getActivity().getPackageName());
		Log.d(TAG, "getResourcesId " + id);
		if (id == 0) {
			return 0;
		} else {
			return id;
		}
	}

	public void back() {
		Log.d(TAG, "back");
		requireActivity().getSupportFragmentManager().popBackStack();
	}

	public void share() {
		Log.d(TAG, "share");
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);

		// Drivers get the "/d/" share path and all other services get "/a/", both ending in the
		// service's uniqueId.
		String url = "https://share.example/a/" + service.uniqueId;
		if (service.isDriver()) {
			url = "https://share.example/d/" + service.uniqueId;
		}

		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.service_share)));
	}

	/**
	 * Picks the profile background drawable for drivers and the agency one for everything else.
	 */
	private int getHeaderbg() {
		int id;
		if (service.isDriver()) {
			id = R.drawable.bg_profile;
		} else {
			id = R.drawable.bg_agency_profile;
		}
		return id;
	}

	/**
	 * Logged-in users get the button hidden but space-keeping during the request, then faded in; a
	 * non-empty result or an "ID_IS_UNIQUE" error message marks the driver as favourite. Guests
	 * get the button styled with isFav's default false.
	 */
	private void getFavStatus() {
		if (mTaxiApp.getUserId_2() != null) {
			aq.id(R.id.btn_fav).invisible();

			String url = API.checkUserFavDriver(mTaxiApp.getUserId_2(), service.id);
			Timber.d("getFavStatus queryUrl %s", url);
			aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
				@Override
				public void onHttpError(AjaxStatus status) {
					Timber.d("Status: %s, %s, %s", status.getCode(), status.getMessage(), status.getError());
					String message = status.getMessage();
					if (message.equals("ID_IS_UNIQUE")) {
						isFav = true;
						setFavBtn();
					}
				}

				@Override
				public void onSuccess(String url, JSONArray json, AjaxStatus status) {
					Timber.d("getFavStatus json: %s", json);
					if (json.length() > 0) {
						isFav = true;
					} else {
						isFav = false;
					}
					setFavBtn();
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					aq.id(R.id.btn_fav).visible().animate(android.R.anim.fade_in);
				}
			});
		} else {
			setFavBtn();
		}
	}

	/**
	 * Sends an analytics event, then POSTs {"driver": id}; success increments the local count and
	 * saves the id through TaxiApp, while an "ID_IS_UNIQUE" error only marks it favourite without
	 * changing the count.
	 */
	private void addDriverToFav() {
		User user = mTaxiApp.getUser_2();
		HitBuilders.EventBuilder builder =
				new HitBuilders.EventBuilder().setCategory("User").setAction("Fav Add")
						.setCustomDimension(1, service.id);
		if (user != null) {
			builder.setCustomDimension(2, user.getId());
		}
		mTaxiApp.getTracker().send(builder.build());

		try {
			String queryUrl = API.userAddFavDriver(mTaxiApp.getUserId_2());
			Timber.d("fav POST %s", queryUrl);
			final JSONObject favObj = new JSONObject().put("driver", service.id);
			Timber.d("fav favObj %s", favObj);
			aq.post(queryUrl, favObj, JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onHttpError(AjaxStatus status) {
					Timber.d("Status: %s, %s, %s", status.getCode(), status.getMessage(), status.getError());
					String message = status.getMessage();
					if (message.equals("ID_IS_UNIQUE")) {
						isFav = true;
						setFavBtn();
					}
				}

				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					isFav = true;

					Context context = aq.getContext();
					Toast.makeText(context, getActivity().getString(R.string.driver_add_fav_success), Toast.LENGTH_SHORT).show();

					setFavBtn();
					service.favCount++;
					updateFavCount();

					mTaxiApp.saveToFavDriverList(service.id);
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Sends an analytics event, then DELETEs the favourite; success decrements the local count and
	 * removes the id from the favDriverList preferences, and an "ID_IS_UNIQUE" error only marks it
	 * not favourite.
	 */
	private void unFav() {
		User user = mTaxiApp.getUser_2();
		HitBuilders.EventBuilder builder =
				new HitBuilders.EventBuilder().setCategory("User").setAction("Fav Remove")
						.setCustomDimension(1, service.id);
		if (user != null) {
			builder.setCustomDimension(2, user.getId());
		}
		mTaxiApp.getTracker().send(builder.build());

		String queryUrl = API.userDelFavDriver(mTaxiApp.getUserId_2(), service.id);
		Timber.d("unFav DELETE %s", queryUrl);
		aq.delete(queryUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {
			@Override
			public void onHttpError(AjaxStatus status) {
				Timber.d("Status: %s, %s, %s", status.getCode(), status.getMessage(), status.getError());
				String message = status.getMessage();
				if (message.equals("ID_IS_UNIQUE")) {
					isFav = false;
					setFavBtn();
				}
			}

			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				isFav = false;

				Context context = aq.getContext();
				Toast.makeText(context, getActivity().getString(R.string.driver_remove_fav_success), Toast.LENGTH_SHORT).show();

				setFavBtn();
				service.favCount--;
				updateFavCount();

				removeFromFavDriverList();
			}
		});
	}

	/**
	 * Rebinds the click listener on every call and restyles the button from isFav; guests pressing
	 * it go to login with request code 5, while non-drivers get both favourite views hidden.
	 */
	private void setFavBtn() {
		if (service.isDriver()) {
			aq.id(R.id.btn_fav).visible().clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User user = mTaxiApp.getUser_2();
					if (user != null) {
						if (!isFav) {
							showFavDialog();
						} else {
							unFav();
						}
					} else {
						((MainActivity) getActivity()).startLoginFragment(service.id, 5);
					}
				}
			});

			Log.d(TAG, "isFav:" + isFav);
			if (isFav) {
				aq.id(R.id.btn_fav).background(R.drawable.selector_btn_white_gray).text(R.string.driver_remove_fav).textColorId(R.color.text_color_black_unfav);
			} else {
				aq.id(R.id.btn_fav).background(R.drawable.selector_btn_yellow).text(R.string.driver_add_fav).textColorId(R.color.white);
			}
		} else {
			aq.id(R.id.btn_fav).gone();
			aq.id(R.id.fav_count).gone();
		}
	}

	/**
	 * Adding needs confirmation through this dialog, whereas removal in the click listener happens
	 * immediately.
	 */
	public void showFavDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.fav).setMessage(R.string.fav_message)
				.setCancelable(true);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				addDriverToFav();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void showLicense() {
		Log.d(TAG, "showLicense");
		// Wraps the single license image in a one-element array because FullscreenPhotoActivity
		// takes a JSON array plus a position.
		JSONArray a = new JSONArray().put(service.license);
		getActivity().startActivity(
				new Intent(getActivity(), FullscreenPhotoActivity.class)
						.putExtra("map", a.toString())
						.putExtra("position", 0)
		);
	}

	public void openAvatar() {
		Log.d(TAG, "openAvatar");
		JSONArray a = new JSONArray().put(avatar);
		getActivity().startActivity(
				new Intent(getActivity(), FullscreenPhotoActivity.class)
						.putExtra("map", a.toString())
						.putExtra("position", 0)
		);
	}

	private void removeFromFavDriverList() {
		// Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, and nothing is written when
		// the id is absent.
		final SharedPreferences pref = getActivity().getSharedPreferences("favDriverList", 0);
		if (pref.contains(service.id)) {
			pref.edit().remove(service.id).commit();
		}
	}

	public void scrollToComment() {
		((ScrollView)aq.id(R.id.scrollView).getView()).smoothScrollTo(0, aq.id(R.id.comment_layout).getView().getTop());
	}

	public void selectPaymentMethod() {
		// The helper reports the user's choice through the listener: taxi pay runs pay's login and
		// card checks, Google Pay runs googlePay.
		GooglePayHelper.selectPaymentMethod(getActivity(), new GooglePayHelper.OnSelectListener() {
			@Override
			public void onTaxiPay() {
				pay();
			}

			@Override
			public void onGooglePay() {
				googlePay();
			}
		});
	}

	/**
	 * Unlike pay, no card checks: logged-in users go straight to the Google payment fragment,
	 * guests to the pay login with request code 14.
	 */
	private void googlePay() {
		if (mTaxiApp.getUser_2() != null) {
			((PassengerActivity) getActivity()).startDirectGooglePaymentFragment(jsonItem);
		} else {
			((MainActivity) getActivity()).startDirectPayLoginFragment(jsonItem, 14);
		}
	}
}
