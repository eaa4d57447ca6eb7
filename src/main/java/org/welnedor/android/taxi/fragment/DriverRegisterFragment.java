/*
 * Runs a driver registration form that fills from a passed Driver, checks required fields, and
 * posts the driver as JSON. The avatar goes through several steps: a tap opens a chooser, then
 * camera or gallery returns a picture, then ImageService makes a thumbnail and announces it by
 * local broadcast. The receiver shows the thumbnail and uploads the image under its MD5, and the
 * returned URL is kept in photo for the next submit. Picture paths and the uploaded URL are saved
 * in the instance state, and the receiver only listens between onResume and onPause.
 */
package org.welnedor.android.taxi.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.service.ImageService;
import org.welnedor.android.taxi.util.MD5;
import org.welnedor.util.ApiCallback;

public class DriverRegisterFragment extends BaseFragment {
	/**
	 * The two request codes tell onActivityResult whether a result came from the gallery picker or
	 * the camera.
	 */
	private static final int REQUEST_CODE_GALLERY = 2;
	private static final int REQUEST_CODE_CAMERA = 3;

	protected static final String TAG = DriverRegisterFragment.class.getSimpleName();

	private TaxiApp mTaxiApp;
	/**
	 * One progress dialog is shared by thumbnail processing and the upload, so whichever step
	 * finishes last may find it already replaced or dismissed.
	 */
	private ProgressDialog pdThumbnail;

	private AQuery aq;
	/**
	 * Path of the file that gets uploaded: the original image if the service reported one,
	 * otherwise the thumbnail.
	 */
	private String selectedImagePath;
	private String thumbnailPath;
	/**
	 * Camera output target or gallery result; it is kept across recreation because the camera app
	 * may outlive this fragment.
	 */
	private Uri mPictureUri;
	/**
	 * URL returned by the upload; it stays null until an upload succeeds, and submit only sends a
	 * photo when it is set.
	 */
	private String photo;
	
	private Driver mDriver;

	/**
	 * Passes the driver through the arguments bundle so it is restored with the fragment; onCreate
	 * reads it back under the same "driver" key.
	 */
	public static DriverRegisterFragment newInstance(Driver driver) {
		DriverRegisterFragment f = new DriverRegisterFragment();
		Bundle args = new Bundle();
		args.putParcelable("driver", driver);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTaxiApp = (TaxiApp) getActivity().getApplication();

		// If the arguments or the parcel are missing, the exception is only printed and mDriver
		// stays null, and the form then opens empty.
		try {
			mDriver = getArguments().getParcelable("driver");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Restores the picture state so a camera result or a finished upload that arrives after
		// recreation still finds its paths and URL.
		if (savedInstanceState != null) {
			mPictureUri = savedInstanceState.getParcelable("mPictureUri");
			selectedImagePath = savedInstanceState.getString("selectedImagePath");
			thumbnailPath = savedInstanceState.getString("thumbnailPath");
			photo = savedInstanceState.getString("photo");
		}
		mTaxiApp.trackScreenName("/Driver/Register");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.register_driver, container,
				false);
		aq = new AQuery(view);

		// Prefills only name, email and avatar; the phone, plate, model and tag fields start
		// empty.
		if (mDriver != null) {
			loadAvatar();
			aq.id(R.id.name)
			.getEditText()
			.setText(mDriver.getName());

			// Google-provided drivers get a read-only email field, though the stored email is
			// still filled in.
			if (mDriver.getProvider().equals("google")) {
				aq.id(R.id.email).enabled(false);
			}
			aq.id(R.id.email).getEditText().setText(mDriver.getEmail());
		}
		
		// AQuery looks up the public method named "submit" by reflection, so renaming submit
		// breaks the button.
		aq.id(R.id.submit).clicked(this, "submit");

		aq.id(R.id.avatar).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_select();	

			}
		});
		return view;
	}

	/**
	 * Uses the stored photo URL when there is one; otherwise it builds a Facebook picture URL from
	 * the driver id minus its first three characters.
	 */
	private void loadAvatar() {
		if (mDriver.getPhoto() != null) {				
			aq.id(R.id.avatar).image(mDriver.getPhoto());
		} else {
			aq.id(R.id.avatar).image("http://graph.facebook.com/" + mDriver.getId().substring(3) + "/picture?type=large");
		}
		aq.id(R.id.avatar).getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

	}


	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPictureUri", mPictureUri);
		outState.putString("selectedImagePath", selectedImagePath);
		outState.putString("thumbnailPath", thumbnailPath);
		outState.putString("photo", photo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so thumbnails that finish
		// while the fragment is paused are not received.
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(R.string.register);
		actionBar.setDisplayShowTitleEnabled(true);
		IntentFilter filter = new IntentFilter("ACTION_IMAGE_PROCESS");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageProcessBroadcastReceiver, filter);
	}


	/**
	 * Deletes the selected and thumbnail files if they exist and clears both paths; when both
	 * paths name the same file, the second delete finds nothing.
	 */
	private void removeTmpImageFiles() {
		if (selectedImagePath != null) {
			File f = new File(selectedImagePath);
			if (f.exists()) {
				f.delete();
			}
			selectedImagePath = null;
		}
		if (thumbnailPath != null) {
			File f = new File(thumbnailPath);
			if (f.exists()) {
				f.delete();
			}
			thumbnailPath = null;
		}
	}



	@Override
	public void onDestroyView() {
		super.onDestroyView();
		removeTmpImageFiles();
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageProcessBroadcastReceiver);
		// Dismisses the progress dialog so it does not leak from a paused window.
		if (pdThumbnail != null && pdThumbnail.isShowing()) {
			pdThumbnail.dismiss();
		}
	}

	/**
	 * Checks fields in a fixed order and reports only the first empty one; for example, empty
	 * phone and email show only the phone toast. Intro and tags are optional.
	 */
	private boolean isDataOk() {
		boolean ok = true;
		if (TextUtils.isEmpty(aq.id(R.id.name).getText().toString())) {
			Toast.makeText(getActivity(), R.string.profile_name_is_empty_driver, Toast.LENGTH_SHORT).show();
			ok = false;
		} else if (TextUtils.isEmpty(aq.id(R.id.phone).getText().toString())) {
			Toast.makeText(getActivity(), R.string.profile_phone_is_empty_driver, Toast.LENGTH_SHORT).show();
			ok =  false;
		} else if (TextUtils.isEmpty(aq.id(R.id.email).getText().toString())) {
			Toast.makeText(getActivity(), R.string.profile_email_is_empty_driver, Toast.LENGTH_SHORT).show();
			ok =  false;
		} else if (TextUtils.isEmpty(aq.id(R.id.plate).getText().toString())) {
			Toast.makeText(getActivity(), R.string.profile_license_is_empty, Toast.LENGTH_SHORT).show();
			ok =  false;
		} else if (TextUtils.isEmpty(aq.id(R.id.model).getText().toString())) {
			Toast.makeText(getActivity(), R.string.profile_car_model_is_empty, Toast.LENGTH_SHORT).show();
			ok =  false;
		} 
		return ok;
	}

	/**
	 * Runs only after validation passes, then copies the form into mDriver before building the
	 * JSON, so the app keeps the edited driver once the post succeeds.
	 */
	public void submit() {
		Log.d(TAG, "submit");
		if (!isDataOk()) {
			return;
		}
		
		try {
			
			mDriver.setName(aq.id(R.id.name).getText().toString());
			mDriver.setPhone(aq.id(R.id.phone).getText().toString());
			mDriver.setEmail(aq.id(R.id.email).getText().toString());
			mDriver.setPlate(aq.id(R.id.plate).getText().toString());
			mDriver.setModel(aq.id(R.id.model).getText().toString());
			mDriver.setIntro(aq.id(R.id.intro).getText().toString());
			JSONArray tags = getTags();
			mDriver.setTag(tags.toString());
			
			JSONObject driver = new JSONObject()
			.put("id", (mDriver != null) ? mDriver.getId() : "")
			.put("name", mDriver.getName())
			.put("phone", mDriver.getPhone())
			.put("email", mDriver.getEmail())
			.put("plate", mDriver.getPlate())
			.put("model", mDriver.getModel())
			.put("intro", mDriver.getIntro())
			.put("tag", tags);
			
			// The photo goes in as a nested object {"photo": url}, and only once putPhoto has
			// stored an upload URL.
			if (photo != null) {
				mDriver.setPhoto(photo);
				JSONObject photoObj = new JSONObject().put("photo", photo);
				driver.put("photo", photoObj);
			}
				
			Log.d(TAG, "driver: " + driver.toString(2));
			StringEntity entity = new StringEntity(driver.toString(), "UTF-8");
			
			entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
			Map<String, Object> params = new HashMap<String, Object>();
			// The "%entity" key makes AQuery send this JSON entity as the raw request body rather
			// than as form parameters.
			params.put("%entity", entity);

			// The dialog is shown only after the JSON and entity were built, so an encoding or
			// JSON exception never leaves it open; onFinish closes it after the request.
			showTransmittingDialog();
			aq.ajax("https://api.taxi.example/driver", params, JSONObject.class,
					new ApiCallback(getActivity()) {

				@Override
				public void onSuccess(String url, JSONObject json,
						AjaxStatus status) {
					try {
						// On success the edited driver becomes the app's current driver, the
						// activity moves to the call log fragment, and an analytics event is sent.
						mTaxiApp.setDriver(mDriver);
						Log.d(TAG, json.toString(2));
						((DriverActivity) getActivity()).startCallLogFragment();	
						
				        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()				      
				        	    .setCategory("Driver")
				        	    .setAction("Register")				    
				        	    .build());
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				
				@Override
				public void onFinish() {
					super.onFinish();
					dismissTransmittingDialog();
				}

			});

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds one fixed tag string per checked box, in a fixed order; with no boxes checked the
	 * result is an empty array, and it is still sent.
	 */
	private JSONArray getTags() {
		JSONArray tag = new JSONArray();
		if (aq.id(R.id.tag_disabled_friendly).isChecked()) {
			tag.put("disabled-friendly");
		}
		
		if (aq.id(R.id.tag_pet_friendly).isChecked()) {
			tag.put("pet-friendly");
		}
		
		if (aq.id(R.id.tag_charter_service).isChecked()) {
			tag.put("charter-service");
		}
		
		if (aq.id(R.id.tag_tourist_guide).isChecked()) {
			tag.put("tourist-guide");
		}
		
		if (aq.id(R.id.tag_airport_pick_up).isChecked()) {
			tag.put("airport-pick-up");
		}
		
		if (aq.id(R.id.tag_english_skill).isChecked()) {
			tag.put("english-skill");
		}
		
		if (aq.id(R.id.tag_japanese_skill).isChecked()) {
			tag.put("japanese-skill");
		}
		
		if (aq.id(R.id.tag_woman_driver).isChecked()) {
			tag.put("woman-driver");
		}
		
		if (aq.id(R.id.tag_new_car).isChecked()) {
			tag.put("new-car");
		}
		
		if (aq.id(R.id.tag_karaoke).isChecked()) {
			tag.put("karaoke");
		}
		
		if (aq.id(R.id.tag_no_smoking).isChecked()) {
			tag.put("no-smoking");
		}
		
		if (aq.id(R.id.tag_micro_moving).isChecked()) {
			tag.put("micro-moving");
		}
		
		if (aq.id(R.id.tag_24hr).isChecked()) {
			tag.put("24hr");
		}
		
		return tag;
	}

	/**
	 * Uploads the file to a URL ending in its MD5, and on a JSON reply stores the reply's "url"
	 * (empty if absent) in photo for the next submit.
	 */
	private void putPhoto(final String md5, final String selectedImagePath) {
		Log.d(TAG, "putPhoto");
		pdThumbnail = ProgressDialog.show(getActivity(), null,
				getString(R.string.profile_avatar_processing));

		Map<String, Object> params = new HashMap<String, Object>();
		File file = new File(selectedImagePath);
		params.put("file", file);
		String url = "https://api.taxi.example/file/upload/" + md5;
		Log.d(TAG, "putPhoto url:" + url);		
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.d(TAG, "status "+status.getCode() +" "+ status.getError() );
				// A null JSON means the upload failed; photo keeps its earlier value and only logs
				// are written.
				if (json != null) {
					Log.d(TAG, "json " + json.toString());
					photo = json.optString("url");
					Log.d(TAG, "json photo" + photo);
					if (pdThumbnail != null && pdThumbnail.isShowing()) {
						pdThumbnail.dismiss();
					}
				} else {// upload failed
					Log.d(TAG, "json =null ");
					Log.d(TAG, "register fail");

				}

			}

		}.method(1));
	}

	
	protected void dialog_select() {
		Log.d(TAG, "dialog_select");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(
				getResources().getString(
						R.string.profile_message_select_photo))
						.setItems(R.array.photo,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int mode) {
								Log.d(TAG, "mode = " + mode);
								selectPhoto(mode);
								dialog.dismiss();

							}
						});
		builder.create().show();
	}

	/**
	 * The camera is used only when mode is 0, the device has a camera, and external storage is
	 * mounted; any other case, for example mode 1 or no SD card, falls back to the gallery picker.
	 */
	private void selectPhoto(int mode) {
		if (getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)
				&& mode == 0 && Environment.MEDIA_MOUNTED.equals( (Environment.getExternalStorageState()))) {
			// this device has a camera
			Log.i("camera", "This device has camera!");
			// The capture is written to a timestamped file in public DCIM, and its URI is
			// remembered because the camera returns no data for EXTRA_OUTPUT captures.
			String filename = "Recipe_" + System.currentTimeMillis() + ".jpg";
			File photo = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM), filename);

			mPictureUri = Uri.fromFile(photo);
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} else {
			// no camera on this device
			Log.i("camera", "This device has no camera!");
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_GALLERY);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode = " + requestCode
				+ " resultCode = " + resultCode);
		// only handle successful results
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GALLERY: {
				Log.d(TAG, "onActivityResult from gallery RESULT_OK");
				// Get the Image from data
				mPictureUri = data.getData();
				Log.d(TAG, "mPictureUri = " + mPictureUri);
				processInputImage();
			}
			break;
			case REQUEST_CODE_CAMERA: {
				Log.d(TAG, "onActivityResult from camera RESULT_OK");
				processInputImage();
			}
			default:
				break;
			}
		}
	}

	/**
	 * Does nothing without a URI; otherwise it asks ImageService for a thumbnail bounded by 960,
	 * and the result comes back through the broadcast receiver.
	 */
	private void processInputImage() {
		if (mPictureUri != null) {
			pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));
			Intent intent = ImageService.getThumbnailServiceIntent(getActivity(), mPictureUri.toString(), false, 960);
			getActivity().startService(intent);
		}
	}

	

	/**
	 * Broadcast receiver that receives the processed thumbnail, shows it and uploads the image.
	 */
	private BroadcastReceiver imageProcessBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on broadcasts that carry a thumbnail path.
			if (intent.hasExtra("thumbnailPath")) {
				thumbnailPath = intent.getStringExtra("thumbnailPath");
				File thumbnail = new File(thumbnailPath);
				setMessageBitmap(thumbnail);

				if (intent.hasExtra("originImagePath")) {
					selectedImagePath = intent.getStringExtra("originImagePath");
				} else {
					selectedImagePath = thumbnailPath;
				}
				Log.d(TAG, "selectedImagePath:" + selectedImagePath);
				// The processing dialog is closed here before putPhoto opens a new one for the
				// upload.
				if (pdThumbnail != null && pdThumbnail.isShowing()) {
					pdThumbnail.dismiss();
				}

				
				// The MD5 is taken from the file actually uploaded, so the original and the
				// thumbnail give different upload URLs.
				String imageMD5 = MD5.calculateMD5(new File(selectedImagePath));
				Log.d(TAG, "imageMD5: " + imageMD5);
				putPhoto(imageMD5, selectedImagePath);

			}

		}
	};

	private void setMessageBitmap(File thumbnail) {
		// The URI is cleared first because ImageView skips reloading when it is given the URI it
		// already shows.
		aq.id(R.id.avatar).getImageView().setImageURI(null);
		try {
			aq.id(R.id.avatar).getImageView().setImageURI(Uri.fromFile(thumbnail));  
			ExifInterface exif = new ExifInterface(thumbnail.getAbsolutePath());
			String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			float degree = getDegree(exifOrientation);
			// The rotation is set only when EXIF asks for it; a 0 result leaves any earlier
			// rotation on the view.
			if (degree != 0) {
				aq.id(R.id.avatar).getImageView().setRotation(degree);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps EXIF orientation codes to clockwise rotation: "6" gives 90, "3" gives 180, "8" gives
	 * 270, and null or any other value gives 0.
	 */
	private float getDegree(String exifOrientation) {
		float degree = 0;
		if ("6".equals(exifOrientation)) {
			degree = 90;
		} else if ("3".equals(exifOrientation)) {
			degree = 180;
		} else if ("8".equals(exifOrientation)) {
			degree = 270;
		}
		return degree;
	}

}
