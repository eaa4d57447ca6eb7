/*
 * Collects photos of the front and back of an ID card for one step of the driver store
 * registration form. Tapping either card image records the side in photoType and opens a picker;
 * the camera or gallery result goes to ImageService, whose ACTION_IMAGE_PROCESS broadcast hands
 * back file paths. The receiver uploads the file, and on success stores the returned URL for that
 * side and shows the thumbnail. The URLs go into the paymentRegObj shared with DriverActivity on
 * every pause, and next() moves to the address step only when both sides have a URL. photoType
 * must be set before a pick starts, because the upload callback reads it to decide which side the
 * result belongs to.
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
import android.widget.ImageView;
import android.widget.Toast;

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
import org.welnedor.android.taxi.util.MD5;
import org.welnedor.util.FileUploadCallbackV4;

public class DriverStoreRegisterIdCardFragment extends BaseFragment
{
    public static final String TAG = DriverStoreRegisterIdCardFragment.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result.
     */
    private static final int REQUEST_CODE_GALLERY = 0x2;
    private static final int REQUEST_CODE_CAMERA  = 0x3;
    /**
     * The two values photoType can hold; the upload callback and setMessageBitmap switch on them
     * to choose the card side.
     */
    private static final String PHOTO_TYPE_ID_CARD_FRONT = "id_card_front";
    private static final String PHOTO_TYPE_ID_CARD_BACK = "id_card_back";
    private TaxiApp mTaxiApp;
    private AQuery aq;
    /**
     * Registration JSON owned by DriverActivity; it is re-read in onCreate and onResume and
     * written back by saveData.
     */
    private JSONObject paymentRegObj;
    /**
     * The camera output URI, or the URI returned by the gallery; it is kept in instance state so a
     * camera result that arrives after the fragment is recreated can still find the file.
     */
    private Uri mPictureUri;
    /**
     * Uploaded image URLs for each side; empty or null until loaded from paymentRegObj or set by a
     * successful upload.
     */
    private String photo_id_card_front;
    private String photo_id_card_back;
    private String photoType;
    private ProgressDialog pd;
    /**
     * Progress dialog shared by image processing and upload; each new show replaces the reference,
     * and several places dismiss it only if it is still showing.
     */
    private ProgressDialog pdThumbnail;
    /**
     * Paths from the ImageService broadcast: selectedImagePath is the file uploaded, thumbnailPath
     * is the file displayed, and removeTmpImageFiles deletes both.
     */
    private String selectedImagePath;
    private String thumbnailPath;

    public static DriverStoreRegisterIdCardFragment newInstance()
    {
        DriverStoreRegisterIdCardFragment fragment = new DriverStoreRegisterIdCardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate");
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        paymentRegObj = ((DriverActivity) getActivity()).getPaymentRegObj();
        // Restores the pick in progress, so that a result delivered after recreation still uses
        // the right URI, paths and side.
        if (savedInstanceState != null)
        {
            mPictureUri = savedInstanceState.getParcelable("mPictureUri");
            selectedImagePath = savedInstanceState.getString("selectedImagePath");
            thumbnailPath = savedInstanceState.getString("thumbnailPath");
            photo_id_card_front = savedInstanceState.getString("photo_id_card_front");
            photo_id_card_back = savedInstanceState.getString("photo_id_card_back");
            photoType = savedInstanceState.getString("photoType");
        }
        setShowActionBar(true);
        setTitle(R.string.driver_store_form);
        mTaxiApp.trackDriverScreenName("/Driver/Payment/IdCard");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.driver_store_form_id_card, container, false);
        aq = new AQuery(v);
        aq.id(R.id.text_upload_id_card).textColorId(R.color.text_color_orange);
        aq.id(R.id.text_upload_id_card_arrow).textColorId(R.color.text_color_orange);
        // AQuery calls the handler method by name through reflection, so next() must stay public
        // and keep that name.
        aq.id(R.id.btn_next).clicked(this, "next");
        aq.id(R.id.img_id_card).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Records the side before the picker opens; everything after this point reads
                // photoType asynchronously.
                photoType = PHOTO_TYPE_ID_CARD_FRONT;
                photoSelectDialog();
            }
        });
        aq.id(R.id.img_id_card_back).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                photoType = PHOTO_TYPE_ID_CARD_BACK;
                photoSelectDialog();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // optString returns an empty string for a missing key, so the image is only loaded when a
        // URL is already stored; this also overwrites any URL restored from instance state.
        photo_id_card_front = paymentRegObj.optString("identity_card");
        if (!photo_id_card_front.isEmpty())
        {
            aq.id(R.id.img_id_card).image(photo_id_card_front).backgroundColorId(R.color.white);
        }
        photo_id_card_back = paymentRegObj.optString("identity_card_back");
        if (!photo_id_card_back.isEmpty())
        {
            aq.id(R.id.img_id_card_back).image(photo_id_card_back).backgroundColorId(R.color.white);
        }
    }

    protected void photoSelectDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(
                R.string.profile_message_select_photo)).setItems(
                R.array.photo, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int mode)
                    {
                        Log.d(TAG, "mode = " + mode);
                        // mode is the index of the chosen item in R.array.photo; selectPhoto
                        // treats index 0 as the camera and any other index as the gallery.
                        setDialogEvent(mode);
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void setDialogEvent(int mode)
    {
        selectPhoto(mode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mPictureUri", mPictureUri);
        outState.putString("selectedImagePath", selectedImagePath);
        outState.putString("thumbnailPath", thumbnailPath);
        outState.putString("photo_id_card_front", photo_id_card_front);
        outState.putString("photo_id_card_back", photo_id_card_back);
        outState.putString("photoType", photoType);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paymentRegObj = ((DriverActivity) getActivity()).getPaymentRegObj();
        // The receiver is registered only between onResume and onPause, so a processing result
        // broadcast while the fragment is paused does not reach it.
        IntentFilter filter = new IntentFilter("ACTION_IMAGE_PROCESS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageProcessBroadcastReceiver, filter);
    }

    private BroadcastReceiver imageProcessBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts without a thumbnailPath extra are ignored and leave the progress dialog
            // showing.
            if (intent.hasExtra("thumbnailPath"))
            {
                thumbnailPath = intent.getStringExtra("thumbnailPath");
                if (intent.hasExtra("originImagePath"))
                {
                    selectedImagePath = intent.getStringExtra("originImagePath");
                }
                else
                {
                    // When the service sends no separate original, the thumbnail file itself is
                    // uploaded.
                    selectedImagePath = thumbnailPath;
                }
                Log.d(TAG, "selectedImagePath:" + selectedImagePath);
                if (pdThumbnail != null && pdThumbnail.isShowing())
                {
                    pdThumbnail.dismiss();
                }
                putPhoto();
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageProcessBroadcastReceiver);
        if (pdThumbnail != null && pdThumbnail.isShowing())
        {
            pdThumbnail.dismiss();
        }
        // Pushes the current URLs into the activity on every pause, including before moving to the
        // next step.
        saveData();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Deletes the temporary files once the view is gone; an upload still running after this
        // refers to deleted paths.
        removeTmpImageFiles();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void putPhoto()
    {
        pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("file", new File(selectedImagePath));
        // The upload URL is built from the MD5 of the file contents, so the same image produces
        // the same URL.
        String url = API.fileUpload(MD5.calculateMD5(new File(selectedImagePath)));
        aq.ajax(url, params, JSONObject.class, new FileUploadCallbackV4(getActivity())
        {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status)
            {
                Toast.makeText(getActivity(), "圖片已上傳", Toast.LENGTH_SHORT).show();
                String uploadImageUrl = json.optString("url");
                // The preview shows the local thumbnail rather than the uploaded original or the
                // returned URL.
                File file = new File(thumbnailPath);
                setMessageBitmap(file);
                switch (photoType)
                {
                    case PHOTO_TYPE_ID_CARD_FRONT:
                    {
                        photo_id_card_front = uploadImageUrl;
                        break;
                    }
                    case PHOTO_TYPE_ID_CARD_BACK:
                    {
                        photo_id_card_back = uploadImageUrl;
                        break;
                    }
                }
            }

            @Override
            public void onApiError(JSONObject json)
            {
                super.onApiError(json);
                // Retry calls putPhoto again with the same selectedImagePath; it does not run the
                // picker again.
                showPhotoRetryDialog();
            }

            @Override
            public void onHttpError(AjaxStatus status)
            {
                super.onHttpError(status);
                showPhotoRetryDialog();
            }

            @Override
            public void onPostLoading()
            {
                if (pdThumbnail != null && pdThumbnail.isShowing())
                    pdThumbnail.dismiss();
            }
        });
    }

    private void showPhotoRetryDialog()
    {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setMessage(R.string.photo_upload_faild)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        putPhoto();
                    }
                }).show();
    }

    /**
     * Uses the camera only when the device reports a camera, the user chose index 0 and external
     * storage is mounted; in every other case the gallery opens. If the image file cannot be
     * created, a toast is shown and the method returns without falling back to the gallery.
     */
    private void selectPhoto(int mode)
    {
        final PackageManager packageManager = getActivity().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && mode == 0
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // this device has a camera
            Log.i("camera", "This device has camera!");
            try
            {
                File photoFile = FileUtil.createImageFile(getActivity());
                // The URI is kept in mPictureUri because, with EXTRA_OUTPUT set, the camera writes
                // to this file and the result Intent is not relied on for data.
                mPictureUri = FileUtil.getUriForFile(getActivity(), photoFile);
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
                return;
            }
            catch (IOException ex)
            {
                Log.e(TAG, ex.getMessage());
                Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // otherwise, go to gallery
        Log.i("camera", "This device has no camera!");

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        // Cancelled or failed results are ignored, and mPictureUri keeps its previous value.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_CODE_GALLERY:
                {
                    Log.d(TAG, "onActivityResult from gallery RESULT_OK");
                    mPictureUri = intent.getData();
                    Log.d(TAG, "mPictureUri = " + mPictureUri);
                    processInputImage();
                    break;
                }
                case REQUEST_CODE_CAMERA:
                {
                    Log.d(TAG, "onActivityResult from camera RESULT_OK");
                    // The camera case uses the mPictureUri that selectPhoto set before launching
                    // the camera.
                    processInputImage();
                    break;
                }
            }
        }
    }

    private void processInputImage()
    {
        if (mPictureUri != null)
        {
            pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));
            // ImageService processes the image in the background and reports back through the
            // ACTION_IMAGE_PROCESS broadcast handled by imageProcessBroadcastReceiver.
            Intent intentImageService = ImageService.getThumbnailServiceIntent(getActivity(), mPictureUri.toString(), false, 1440);
            getActivity().startService(intentImageService);
        }
    }

    private void setMessageBitmap(File sourceFile)
    {
        ImageView targetImageView = new ImageView(getActivity());
        switch (photoType)
        {
            case PHOTO_TYPE_ID_CARD_FRONT:
                targetImageView = aq.id(R.id.img_id_card).getImageView();
                aq.id(R.id.img_id_card).backgroundColorId(R.color.white);
                break;
            case PHOTO_TYPE_ID_CARD_BACK:
                targetImageView = aq.id(R.id.img_id_card_back).getImageView();
                aq.id(R.id.img_id_card_back).backgroundColorId(R.color.white);
                break;
        }
        // Clearing the URI first makes the ImageView reload when the new file has the same URI as
        // the one it already shows, because setImageURI ignores a URI equal to the current one.
        targetImageView.setImageURI(null);
        try
        {
            // Set up the Image
            targetImageView.setImageURI(Uri.fromFile(sourceFile));

            ExifInterface exifReader = new ExifInterface(sourceFile.getAbsolutePath());
            String orientString = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);
            // For example, an EXIF orientation of "6" (ORIENTATION_ROTATE_90) gives 90, and the
            // view is rotated 90 degrees; a missing tag gives 0, so no rotation is applied.
            float degrees = getDegree(orientString);
            if (degrees != 0)
                targetImageView.setRotation(degrees);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares the raw EXIF string with the decimal forms of the rotate constants ("6", "3", "8")
     * and maps them to 90, 180 and 270; null, normal or mirrored orientations return 0.
     */
    private float getDegree(String orientationTag)
    {
        String tag6 = Integer.toString(ExifInterface.ORIENTATION_ROTATE_90);
        String tag3 = Integer.toString(ExifInterface.ORIENTATION_ROTATE_180);
        String tag8 = Integer.toString(ExifInterface.ORIENTATION_ROTATE_270);
        if (tag6.equals(orientationTag))
        {
            return 90;
        }
        else if (tag3.equals(orientationTag))
        {
            return 180;
        }
        else if (tag8.equals(orientationTag))
        {
            return 270;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Each path is set to null after deletion, so a second call does nothing. When both fields
     * hold the same path, the second exists() check is false and the delete is skipped.
     */
    private void removeTmpImageFiles()
    {
        if (selectedImagePath != null)
        {
            File f = new File(selectedImagePath);
            if (f.exists())
                f.delete();
            selectedImagePath = null;
        }
        if (thumbnailPath != null)
        {
            File f = new File(thumbnailPath);
            if (f.exists())
                f.delete();
            thumbnailPath = null;
        }
    }

    /**
     * Only non-empty URLs are written, so an empty field never removes a URL already in
     * paymentRegObj.
     */
    private void saveData()
    {
        try
        {
            if (!TextUtils.isEmpty(photo_id_card_front))
            {
                paymentRegObj.put("identity_card", photo_id_card_front);
            }
            if (!TextUtils.isEmpty(photo_id_card_back))
            {
                paymentRegObj.put("identity_card_back", photo_id_card_back);
            }
            ((DriverActivity) getActivity()).setPaymentRegObj(paymentRegObj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks the front first; when both sides are missing, only the front message is shown.
     */
    private boolean isDataOK()
    {
        if (TextUtils.isEmpty(photo_id_card_front))
        {
            Toast.makeText(getActivity(), R.string.id_card_front_empty_msg, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(photo_id_card_back))
        {
            Toast.makeText(getActivity(), R.string.id_card_back_empty_msg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void next()
    {
        if (isDataOK())
        {
            ((DriverBaseActivity) getActivity()).startDriverStoreRegisterAddressFragment();
        }
    }
}
