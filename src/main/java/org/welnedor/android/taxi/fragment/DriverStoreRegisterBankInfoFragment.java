/*
 * Handles the bank step of the store registration form: bank code, branch code, account number and
 * a photo of the account, all kept in the registration JSON object obtained from DriverActivity.
 * The photo flow runs from a chooser dialog to a camera or gallery intent, then onActivityResult,
 * then an ImageService thumbnail job. Its result comes back as an ACTION_IMAGE_PROCESS local
 * broadcast, and the receiver displays the image and uploads it. The upload response's url becomes
 * the photo value. next() validates, writes the fields, adds the agreement flag and posts
 * everything to the driver store sign-up API. On success it pops the registration screens off the
 * back stack and shows the submitted screen.
 */
package org.welnedor.android.taxi.fragment;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.service.ImageService;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FileUtil;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.MD5;
import org.welnedor.util.ApiCallback;
import org.welnedor.util.ApiCallbackV4;

public class DriverStoreRegisterBankInfoFragment extends BaseFragment {
    public static final String TAG = "DriverStoreRegisterBankInfoFragment";

    private AQuery aq;
    private ProgressDialog pd;
    private ProgressDialog pdThumbnail;
    private TaxiApp mTaxiApp;
    private JSONObject paymentRegObj;

    /**
     * These request codes tell the camera result apart from the gallery result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_GALLERY = 0x2;
    private static final int REQUEST_CODE_CAMERA = 0x3;

    /**
     * The file whose MD5 names the upload. It is deleted with the thumbnail in onDestroyView.
     */
    private String selectedImagePath;
    private String thumbnailPath;
    /**
     * The target the camera writes to, or the Uri returned by the gallery. processInputImage reads
     * it either way.
     */
    private Uri mPictureUri;
    /**
     * The url returned by the upload, saved as bank_account_photo and required by isDataOK.
     */
    private String photo;

    public static DriverStoreRegisterBankInfoFragment newInstance(){
        DriverStoreRegisterBankInfoFragment fragment = new DriverStoreRegisterBankInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate");
        mTaxiApp = (TaxiApp)getActivity().getApplication();
        paymentRegObj = ((DriverActivity)getActivity()).getPaymentRegObj();
        // These restore the values written in onSaveInstanceState, so a camera result or an
        // uploaded photo survives the fragment being recreated.
        if (savedInstanceState != null) {
            mPictureUri = savedInstanceState.getParcelable("mPictureUri");
            selectedImagePath = savedInstanceState.getString("selectedImagePath");
            thumbnailPath = savedInstanceState.getString("thumbnailPath");
            photo = savedInstanceState.getString("photo");
        }
        setShowActionBar(true);
        setTitle(R.string.driver_store_form);
        mTaxiApp.trackDriverScreenName("/Driver/Payment/BankInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_store_form_bank_info, container, false);
        aq = new AQuery(v);
        aq.id(R.id.text_bank_info).textColorId(R.color.text_color_orange);
        aq.id(R.id.btn_next).clicked(this, "next");
        aq.id(R.id.img_bank_photo).clicked(this, "photoSelectDialog");
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (TextUtils.isEmpty(aq.id(R.id.edit_bank_code).getText().toString())) {
            aq.id(R.id.edit_bank_code).text(paymentRegObj.optString("bank_code"));
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_bank_branch_code).getText().toString())) {
            aq.id(R.id.edit_bank_branch_code).text(paymentRegObj.optString("sub_bank_code"));
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_bank_account).getText().toString())) {
            aq.id(R.id.edit_bank_account).text(paymentRegObj.optString("bank_account"));
        }

        // optString returns an empty string for a missing key, so photo is non-null here and empty
        // means nothing was uploaded before.
        photo = paymentRegObj.optString("bank_account_photo");
        if (!photo.isEmpty()) {
            aq.id(R.id.img_bank_photo).image(photo);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("mPictureUri", mPictureUri);
        savedInstanceState.putString("selectedImagePath", selectedImagePath);
        savedInstanceState.putString("thumbnailPath", thumbnailPath);
        savedInstanceState.putString("photo", photo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ImageService results are received only while resumed. This registration is paired with
        // the unregister in onPause.
        IntentFilter filter = new IntentFilter("ACTION_IMAGE_PROCESS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageProcessBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageProcessBroadcastReceiver);
        // The processing dialog is closed when leaving the screen so it does not stay attached to
        // a paused activity.
        if (pdThumbnail != null && pdThumbnail.isShowing()) {
            pdThumbnail.dismiss();
        }
        // The current field values are copied into the shared registration object every time the
        // fragment pauses.
        setData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the local image files are removed. The uploaded photo url in photo and in the
        // registration object is kept.
        removeTmpImageFiles();
    }

    /**
     * Bound by name through AQuery's clicked(this, "photoSelectDialog"), so it must stay public
     * with this name.
     */
    public void photoSelectDialog() {
        Log.d(TAG, "photoSelectDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.profile_message_select_photo))
                .setItems(R.array.photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "mode = " + which);
                        setDialogEvent(which);
                        dialog.dismiss();
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }

    private void setDialogEvent(int mode) {
        selectPhoto(mode);
    }

    /**
     * Acts only when the broadcast carries thumbnailPath. Without originImagePath, the thumbnail
     * also serves as the source file for hashing, upload and cleanup.
     */
    private BroadcastReceiver imageProcessBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            File f;
            if(intent.hasExtra("thumbnailPath")){
                thumbnailPath = intent.getStringExtra("thumbnailPath");
                f = new File(thumbnailPath);
                if(intent.hasExtra("originImagePath")){
                    selectedImagePath = intent.getStringExtra("originImagePath");
                }else{
                    selectedImagePath = thumbnailPath;
                }
                Log.d(TAG, "selectedImagePath:" + selectedImagePath);

                if (pdThumbnail != null && pdThumbnail.isShowing()) {
                    pdThumbnail.dismiss();
                }
                // The MD5 of the source file becomes the upload filename, so the same image always
                // yields the same name.
                String imageMD5 = MD5.calculateMD5(new File(selectedImagePath));
                Log.d(TAG, "imageMD5: " + imageMD5);
                setMessageBitmap(f);
                putPhoto(imageMD5, selectedImagePath);
            }

        }
    };

    /**
     * Posts the file as a multipart "file" parameter under a progress dialog. photo changes only
     * in onSuccess, so a failed upload leaves the previous value and isDataOK still blocks when
     * there was none.
     */
    private void putPhoto(String filename, String path) {
        Log.d(TAG, "putPhoto");

        // This reuses pdThumbnail. The receiver has just dismissed the thumbnail dialog, and
        // onPostLoading or onPause dismisses this one.
        pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));

        Map<String, Object> params = new HashMap<>();
        params.put("file", new File(path));

        String url = "https://files.example/file/upload/" + filename;
        Log.d(TAG, "putPhoto url:" + url);
        aq.ajax(url, params, JSONObject.class, new ApiCallback(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                String filepath = json.optString("url");
                photo = filepath;

            }

            @Override
            public void onPostLoading() {
                if (pdThumbnail != null && pdThumbnail.isShowing()) {
                    pdThumbnail.dismiss();
                }
            }

        }.method(AQuery.METHOD_POST));

    }

    /**
     * The camera is used only when the device has one, mode is 0 and external storage is mounted.
     * Otherwise the gallery picker opens, even if the camera was chosen. mPictureUri is set before
     * launch because the camera writes to it and its result Intent is not read.
     */
    private void selectPhoto(int mode) {

        PackageManager pm = getActivity().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && mode == 0 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.i("camera","This device has camera!");
            File pictureFile = null;
            try {

                pictureFile = FileUtil.createImageFile(getActivity());
                mPictureUri = FileUtil.getUriForFile(getActivity(), pictureFile);
                Intent cameraIntent = new Intent();
                cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }
        } else {                                                                //相簿
            Log.i("camera","This device has no camera!");
            Intent it = new Intent();
            it.setType("image/*");
            it.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(it, REQUEST_CODE_GALLERY);
        }
    }

    /**
     * Results other than RESULT_OK are ignored. A gallery result replaces mPictureUri with the
     * returned Uri. A camera result relies on the Uri set in selectPhoto, restored from saved
     * state if the fragment was recreated.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 Intent data) {

        Log.d(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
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

    /**
     * The Uri string is passed to ImageService with the arguments shown. Its output arrives
     * through imageProcessBroadcastReceiver, not as a return value.
     */
    private void processInputImage(){
        if (mPictureUri != null) {
            pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));
            Intent intent = ImageService.getThumbnailServiceIntent(getActivity(), mPictureUri.toString(), false, 960);
            getActivity().startService(intent);
        }
    }

    private void setMessageBitmap(File imgFile){
        // ImageView skips reloading when given the same Uri it already shows, so clearing it first
        // makes a new file at the same path display.
        aq.id(R.id.img_bank_photo).getImageView().setImageURI(null);

        try {
            Uri uri = Uri.fromFile(imgFile);
            aq.id(R.id.img_bank_photo).getImageView().setImageURI(uri);

            ExifInterface ei = new ExifInterface(imgFile.getAbsolutePath());
            // The EXIF Orientation tag is turned into a view rotation. For example, a value of "6"
            // gives 90 and the image view is rotated 90 degrees.
            float degree = getDegree(ei.getAttribute("Orientation"));
            if (degree != 0) {
                aq.id(R.id.img_bank_photo).getImageView().setRotation(degree);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "6", "3" and "8" map to 90, 180 and 270. Any other value, including null when the tag
     * is absent, gives 0.
     */
    private float getDegree(String exif) {
        if ("6".equals(exif)) {
            return 90;
        }else if ("3".equals(exif)){
            return 180;
        }else if ("8".equals(exif)){
            return 270;
        }else {
            return 0;
        }
    }

    /**
     * Both fields are nulled after deletion. When the thumbnail was also the source file, the
     * first delete removes it and the second exists check is false.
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

    /**
     * Checks run in order, and the first failure shows a toast and returns false. Codes are
     * measured after trimming, so "  012 " passes the three-character bank code rule and "12345"
     * fails the four-character branch rule.
     */
    private boolean isDataOK() {

        if (this.photo == null || this.photo.isEmpty()) {
            Toast.makeText(getActivity(), R.string.bank_photo_title, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(aq.id(R.id.edit_bank_code).getText().toString()) || aq.id(R.id.edit_bank_code).getText().toString().trim().length() != 3) {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.bank_code)), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(aq.id(R.id.edit_bank_branch_code).getText().toString()) || aq.id(R.id.edit_bank_branch_code).getText().toString().trim().length() != 4) {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.bank_branch_code)), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(aq.id(R.id.edit_bank_account).getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.bank_account)), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Field text is trimmed before storing, and photo is written under bank_account_photo. Any
     * JSONException is only printed.
     */
    private void setData() {
        try {
            paymentRegObj.put("bank_code", aq.id(R.id.edit_bank_code).getText().toString().trim())
                    .put("sub_bank_code", aq.id(R.id.edit_bank_branch_code).getText().toString().trim())
                    .put("bank_account", aq.id(R.id.edit_bank_account).getText().toString().trim())
                    .put("bank_account_photo", this.photo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound by name through AQuery. setData runs here because onPause has not yet copied the
     * fields when the request is built.
     */
    public void next() {

        if (isDataOK()) {

            setData();

            sendPaymentRegisterData();
        }

    }

    private void sendPaymentRegisterData() {
        showTransmittingDialog();

        try {

            // This flag is added to the shared object itself, so it stays set if the request is
            // sent again.
            paymentRegObj.put("is_agree_to_forward_license", true);
            // toString(2) can throw JSONException, which the outer catch handles along with put.
            Log.d(TAG, "sendPaymentRegisterData: " + paymentRegObj.toString(2));
            String url = API.driverStoreSignUp(mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(paymentRegObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(final String url, JSONObject json, AjaxStatus status) {
                    try {

                        Log.d(TAG, json.toString(2));

                        // requireActivity throws if the fragment is no longer attached when the
                        // response arrives.
                        FragmentManager fm = requireActivity().getSupportFragmentManager();

                        // Pops back to the first tag found, checked in this order:
                        // payment_unavailable, then street_hail_store_unavailable, otherwise
                        // invite_driver_store. The pop is inclusive, so that entry itself is
                        // removed before the submitted screen is shown.
                        if (fm.findFragmentByTag("payment_unavailable") != null) {
                            fm.popBackStack("payment_unavailable", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } else  if (fm.findFragmentByTag("street_hail_store_unavailable") != null) {
                            fm.popBackStack("street_hail_store_unavailable", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } else {
                            fm.popBackStack("invite_driver_store", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        ((DriverBaseActivity) getActivity()).startDriverStoreSubmittedFragment();



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    dismissTransmittingDialog();
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
