/*
 * Collects a driver's name, email, phone and avatar as one registration step, then stores the
 * edited Driver back in TaxiApp and opens the service-list step. The Driver comes from
 * TaxiApp.getDriverEdit; its fields change only in setDriver (called from next) and in
 * updatePhone. Choosing an avatar launches the camera or gallery. onActivityResult then hands the
 * picture URI to ImageService, whose local "ACTION_IMAGE_PROCESS" broadcast returns a thumbnail
 * path. The receiver displays that thumbnail and uploads the image, and the URL in the server's
 * reply becomes the driver's photo. The receiver is registered only between onResume and onPause,
 * and temporary image files are deleted in onDestroyView.
 */
package org.welnedor.android.taxi.fragment;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.service.ImageService;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FacebookUtil;
import org.welnedor.android.taxi.util.FileUtil;
import org.welnedor.android.taxi.util.MD5;
import org.welnedor.util.FileUploadCallbackV4;

public class DriverRegisterProfileFragment extends BaseFragment {
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int	REQUEST_CODE_GALLERY = 2;
	private static final int	REQUEST_CODE_CAMERA = 3;

	private TaxiApp					mTaxiApp;
	private AQuery					aq;
	private Driver					mDriver;
	/**
	 * One progress dialog reference, reused for thumbnail generation and then for the upload; it
	 * is dismissed by the receiver, by upload completion or in onPause.
	 */
	private ProgressDialog	pdThumbnail;

	/**
	 * Read from the arguments and passed unchanged to the next registration fragment.
	 */
	private boolean 			onRegisterProcess;
	protected static final String TAG = DriverRegisterProfileFragment.class.getSimpleName();

	/**
	 * selectedImagePath is the file that gets uploaded, thumbnailPath is the generated thumbnail,
	 * and photo is the URL from a successful upload, which stays null until then.
	 */
	private String	selectedImagePath;
	private String	thumbnailPath;
	private String	photo;


	/**
	 * Holds either the camera output URI chosen before launch or the URI returned by the gallery;
	 * it is kept in the instance state so it survives recreation while the other activity is in
	 * front.
	 */
	private Uri mPictureUri;

	/**
	 * The flag travels in the arguments Bundle, so it is still available when the system recreates
	 * the fragment.
	 */
	public static DriverRegisterProfileFragment newInstance(boolean onRegisterProcess)  {
		DriverRegisterProfileFragment fragment = new DriverRegisterProfileFragment();
		Bundle args = new Bundle();
		args.putBoolean("onRegisterProcess", onRegisterProcess);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTaxiApp = (TaxiApp) getActivity().getApplication();
		mDriver = mTaxiApp.getDriverEdit();
		Log.d(TAG, "mDriver.isValidationPhone():" + mDriver.isValidationPhone());
		onRegisterProcess = getArguments().getBoolean("onRegisterProcess", false);
		// Restores the picture state written in onSaveInstanceState, so a camera result that
		// arrives after recreation still finds mPictureUri.
		if(savedInstanceState != null) {
			mPictureUri = savedInstanceState.getParcelable("mPictureUri");
			selectedImagePath = savedInstanceState.getString("selectedImagePath");
			thumbnailPath = savedInstanceState.getString("thumbnailPath");
			photo = savedInstanceState.getString("photo");
		}
		setTitle(R.string.profile);
		mTaxiApp.trackDriverScreenName("/Driver/Register/Profile");
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.register_driver_profile, container, false);
		aq = new AQuery(v);
		aq.id(R.id.text_profile).textColorId(R.color.text_color_orange);//主色调
		aq.id(R.id.text_profile_arrow).textColorId(R.color.text_color_orange);//主色调
		// The back callback is bound to the view lifecycle and is removed with the view; back asks
		// for confirmation instead of leaving at once.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true)
		{

			@Override
			public void handleOnBackPressed()
			{
				showLeaveEditProfileDialog();
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");
		if(mDriver != null){
			loadAvatar();
			if(!TextUtils.isEmpty(mDriver.getName())) aq.id(R.id.name).getEditText().setText(mDriver.getName());
			if(!TextUtils.isEmpty(mDriver.getEmail())) aq.id(R.id.email).getEditText().setText(mDriver.getEmail());
			if(!TextUtils.isEmpty(mDriver.getPhone())) aq.id(R.id.phone).getEditText().setText(mDriver.getPhone());
			// The phone field is never editable here; it changes only through updatePhone or the
			// TaxiApp phone copied in onResume.
			aq.id(R.id.phone).enabled(false);
			// Accounts whose provider is "google" also get a locked email field.
			if(mDriver.getProvider().equals("google")) aq.id(R.id.email).enabled(false);
		}

		aq.id(R.id.avatar).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog_select();
			}
		});
		// AQuery calls these handlers by method name, so editPhone and next must stay public and
		// keep these names.
		aq.id(R.id.phone_edit).clicked(this, "editPhone");
		aq.id(R.id.btn_next).clicked(this, "next");
	}

	public void next(){
		// When validation fails, isDataOk has already shown a toast and nothing is written to the
		// driver or to TaxiApp.
		if(isDataOk()){
			Log.d(TAG, "next");
			setDriver();
			mTaxiApp.setDriverEdit(mDriver);
			((DriverActivity) getActivity()).startRegisterServiceListFragment(onRegisterProcess);
		}
	}

	private void setDriver(){
		mDriver.setName(aq.id(R.id.name).getText().toString().trim());
		mDriver.setPhone(aq.id(R.id.phone).getText().toString().trim());
		mDriver.setEmail(aq.id(R.id.email).getText().toString().trim());
		// The driver's existing photo is kept unless an upload finished successfully on this
		// screen.
		if(photo != null) mDriver.setPhoto(photo);
		Log.d(TAG, "driver: " + mDriver.toString());
	}

	public void editPhone() {
		((DriverActivity) getActivity()).verifyPhoneBySMS(false);
	}

	private void loadAvatar() {
		// Without a stored photo, a Facebook picture URL is built from the driver id with its
		// first three characters dropped.
		if(mDriver.getPhoto() != null)
			aq.id(R.id.avatar).image(mDriver.getPhoto());
		else 
			aq.id(R.id.avatar).image(FacebookUtil.pictureLarge(mDriver.getId().substring(3)));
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
		IntentFilter iff = new IntentFilter("ACTION_IMAGE_PROCESS");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageProcessBroadcastReceiver, iff);

		// Whatever phone TaxiApp holds is copied into the field on every resume, so a number set
		// while this screen was hidden appears on return.
		if(!TextUtils.isEmpty(mTaxiApp.getPhone()))
			aq.id(R.id.phone).text(mTaxiApp.getPhone());
	}

	/**
	 * selectedImagePath may equal thumbnailPath; the second block then finds the file already gone
	 * and only clears the path.
	 */
	private void removeTmpImageFiles() {
		if(selectedImagePath != null) {
			File file = new File(selectedImagePath);
			if(file.exists()) {
				file.delete();
			}
			selectedImagePath = null;
		}
		if(thumbnailPath != null) {
			File file = new File(thumbnailPath);
			if(file.exists()) {
				file.delete();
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
		// A thumbnail broadcast sent while paused is not received, so the dialog is closed here
		// rather than left waiting.
		if (pdThumbnail != null && pdThumbnail.isShowing()) {
			pdThumbnail.dismiss();
		}
	}

	/**
	 * Checks name, phone and email in that order; the first trimmed field that is empty gets a
	 * toast and stops the check. The photo is optional.
	 */
	private boolean isDataOk() {
		if (TextUtils.isEmpty(aq.id(R.id.name).getText().toString().trim())) {
			Toast.makeText(getActivity(), R.string.profile_name_is_empty_driver, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (TextUtils.isEmpty(aq.id(R.id.phone).getText().toString().trim())) {
			Toast.makeText(getActivity(), R.string.profile_phone_is_empty_driver, Toast.LENGTH_SHORT).show();
			return false;
		} 
		if (TextUtils.isEmpty(aq.id(R.id.email).getText().toString().trim())) {
			Toast.makeText(getActivity(), R.string.profile_email_is_empty_driver, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private BroadcastReceiver imageProcessBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a thumbnailPath extra are ignored. When originImagePath is
			// absent, the thumbnail itself is uploaded.
			if(intent.hasExtra("thumbnailPath")) {
				thumbnailPath = intent.getStringExtra("thumbnailPath");
				File file = new File(thumbnailPath);
				setMessageBitmap(file);
				if(intent.hasExtra("originImagePath")) {
					selectedImagePath = intent.getStringExtra("originImagePath");
				} else {
					selectedImagePath = thumbnailPath;
				}
				Log.d(TAG,"selectedImagePath:"+selectedImagePath);
				if(pdThumbnail != null && pdThumbnail.isShowing()) {
					pdThumbnail.dismiss();
				}
				// The MD5 of the uploaded file goes into the upload URL built by API.fileUpload.
				String imageMD5 = MD5.calculateMD5(new File(selectedImagePath));
				Log.d(TAG,"imageMD5: "+imageMD5);
				putPhoto(imageMD5,selectedImagePath);
			}
		}
	};

	private void putPhoto(String imageMD5, String path) {
		Log.d(TAG, "putPhoto");
		// A new dialog replaces the reference; the receiver dismissed the thumbnail dialog just
		// before calling this.
		pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));
		Map<String, Object> params = new HashMap<String, Object>();
		File file = new File(path);
		params.put("file", file);
		String url = API.fileUpload(imageMD5);
		Log.d(TAG, "putPhoto url:"+url);
		aq.ajax(url, params, JSONObject.class, new FileUploadCallbackV4(getActivity()) {
			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				Log.d(TAG,"json "+json.toString());
				// optString returns an empty string when the reply has no url, and setDriver then
				// stores it because it is not null.
				photo = json.optString("url");
			}

			@Override
			public void onPostLoading() {
				super.onPostLoading();
				if (pdThumbnail != null && pdThumbnail.isShowing()) {
					pdThumbnail.dismiss();
				}
			}
		});
	}
	
	/**
	 * Index 0 of R.array.photo means the camera in selectPhoto; every other index opens the
	 * gallery.
	 */
	protected void dialog_select() {
		Log.d(TAG, "photoSelectDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.profile_message_select_photo))
		.setItems(R.array.photo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position of the selected item
				Log.d(TAG, "mode = " + which);
				selectPhoto(which);
				dialog.dismiss();
			}
		});
		builder.create().show(); 
	}

	private void selectPhoto(int which) {
		Context context = getActivity();
		// The camera is used only when the device reports a camera, the user picked index 0 and
		// external storage is mounted. Any other case, including choosing the camera on a device
		// without one, opens the gallery.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && which == 0 
				&& "mounted".equals(Environment.getExternalStorageState())) {
			Log.i("camera", "This device has camera!");
			// use camera as input device
			try {
				// If the image file cannot be created, a toast shows the error and nothing is
				// launched.
				File picFile = FileUtil.createImageFile(getActivity());
				mPictureUri = FileUtil.getUriForFile(getActivity(), picFile);

				Intent takePictureIntent = new Intent();
				takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
				startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				Toast.makeText(getContext(), e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
			} 
		} else {
			Log.i("camera", "This device has no camera!");
			// use the gallery as input device
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_GALLERY);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		FragmentActivity activity = getActivity();
		// Cancelled or failed results are ignored. A camera result reuses the mPictureUri set
		// before launch, while a gallery result replaces it with the returned URI.
		if (resultCode == FragmentActivity.RESULT_OK) {// get return RESULT_OK
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				Log.d(TAG, "onActivityResult from gallery RESULT_OK");
				mPictureUri = data.getData();
				Log.d(TAG, "mPictureUri = " + mPictureUri);
				processInputImage();
				break;
			case REQUEST_CODE_CAMERA:
				Log.d(TAG, "onActivityResult from camera RESULT_OK");
				processInputImage();
				break;
			default:
				break;
			}
		}
	}

	private void processInputImage() {
		// With no URI, no dialog is shown and no service is started.
		if(mPictureUri != null) {
			pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));
			Intent intent = ImageService.getThumbnailServiceIntent(getActivity(), mPictureUri.toString(), false, 960);
			getActivity().startService(intent);
		}
	}

	private void setMessageBitmap(File file) {
		// Clearing the image first makes the view reload a thumbnail written to the same path
		// instead of treating the URI as unchanged.
		aq.id(R.id.avatar).getImageView().setImageURI(null);
		try{
			aq.id(R.id.avatar).getImageView().setImageURI(Uri.fromFile(file));
			ExifInterface ei = new ExifInterface(file.getAbsolutePath());
			String orientString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
			float rotationAngle = getDegree(orientString);
			// The view is rotated only for a non-zero angle.
			if(rotationAngle != 0) {
				aq.id(R.id.avatar).getImageView().setRotation(rotationAngle);
			}
		} catch (FileNotFoundException e) {	
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps EXIF orientation values to clockwise degrees: "6" gives 90, "3" gives 180, "8" gives
	 * 270, and any other value, including null, gives 0.
	 */
	private float getDegree(String orientString) {
		float degree = 0.0f;
		// the orientation tag may be missing, so compare from the literal side
		if("6".equals(orientString))
			degree = 90;
		else if("3".equals(orientString))
			degree = 180;
		else if("8".equals(orientString))
			degree = 270;
		return degree;
	}

	/**
	 * Updates both the driver and the field, so the next setDriver reads the same number.
	 */
	public void updatePhone(String phone) {
		mDriver.setPhone(phone);
		aq.id(R.id.phone).text(phone);
	}

	/**
	 * Continue just closes the dialog. Give up pops the back stack, and field edits that have not
	 * passed through next are not stored.
	 */
	public void showLeaveEditProfileDialog() {
		new androidx.appcompat.app.AlertDialog.Builder(getActivity())
				.setMessage(R.string.dialog_exit_edit_profile_message)
				.setCancelable(false)
				.setPositiveButton(R.string.edit_continue,
						(dialog, id) -> dialog.dismiss())
				.setNegativeButton(R.string.edit_give_up,
						(dialog, id) -> {
							requireActivity().getSupportFragmentManager().popBackStack();
				})
				.show();
	}
}
