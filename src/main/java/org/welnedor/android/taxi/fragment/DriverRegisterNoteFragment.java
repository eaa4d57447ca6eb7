/*
 * Lets a driver edit a profile intro and an album of up to six images, then moves on to license
 * verification. Tapping an image slot opens a dialog to take a camera photo, pick from the gallery
 * or remove the image. A picked image goes to ImageService for resizing, comes back through a
 * local broadcast, and is uploaded. The returned URL is stored in imageMD5Array at the tapped
 * slot. setImageLayout redraws the slots from that list, and next() writes the intro and album
 * into the shared driver record held by TaxiApp.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.service.ImageService;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FileUtil;
import org.welnedor.android.taxi.util.MD5;
import org.welnedor.util.FileUploadCallbackV4;

public class DriverRegisterNoteFragment extends BaseFragment {
    protected final static String TAG = "DriverRegisterNoteFragment";

    private TaxiApp mTaxiApp;

    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result.
     */
    private static final int REQUEST_CODE_GALLERY = 2;

    private static final int REQUEST_CODE_CAMERA = 3;

    /**
     * Passed on unchanged to startVerifyLicenseFragment by next() and skip().
     */
    private boolean onRegisterProcess;

    private AQuery aq;
    private Driver mDriver;

    /**
     * Holds the camera output URI before capture, or the gallery URI after selection;
     * processInputImage reads it in both cases.
     */
    private Uri mPictureUri;

    // 相片
    private String photo;
    /**
     * Ordered album entries, one per slot, holding strings parsed from the album JSON or URLs
     * returned by uploads; its size decides which slots are shown.
     */
    private ArrayList<String> imageMD5Array = new ArrayList<>();

    /**
     * Local files produced by ImageService, which removeTmpImageFiles deletes when the view is
     * destroyed.
     */
    private String selectedImagePath;
    private String thumbnailPath;

    /**
     * Reused for both the resize step and the upload step, each of which shows a fresh dialog in
     * this field.
     */
    private ProgressDialog pdThumbnail;
    
    /**
     * Slot index, 0 to 5, of the last tapped image, read by the dialog, the upload callback and
     * removePhoto.
     */
    private int selectImageIndex = 0;

    /**
     * Arguments are used so the flag survives fragment recreation; onCreate reads the flag back
     * with a default of false.
     */
    public static DriverRegisterNoteFragment newInstance(boolean onRegisterProcess) {
        DriverRegisterNoteFragment instance = new DriverRegisterNoteFragment();
        Bundle args = new Bundle();
        args.putBoolean("onRegisterProcess", onRegisterProcess);
        instance.setArguments(args);
        return instance;
    }

    public DriverRegisterNoteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mDriver is the in-progress driver taken from the application, so edits here are shared
        // with the other registration screens.
        mTaxiApp = ((TaxiApp) getActivity().getApplication());
        Bundle args = getArguments();
        onRegisterProcess = args.getBoolean("onRegisterProcess", false);
        mDriver = mTaxiApp.getDriverEdit();
        imageMD5Array = new ArrayList<String>();
        if (savedInstanceState != null) {
            mPictureUri = savedInstanceState.getParcelable("mPictureUri");
            selectedImagePath = savedInstanceState.getString("selectedImagePath");
            thumbnailPath = savedInstanceState.getString("thumbnailPath");
            photo = savedInstanceState.getString("photo");
        }

        setTitle(R.string.profile);
        mTaxiApp.trackDriverScreenName("/Driver/Register/Note");
    }

    // 個人簡介 view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_driver_note, container, false);
        aq = new AQuery(view);

        // Shows the intro step in orange on the layout's step indicator.
        aq.id(R.id.text_note).textColorId(R.color.text_color_orange);
        aq.id(R.id.text_note_arrow).textColorId(R.color.text_color_orange);
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Prefills the intro box from the driver record when one exists.
        if (mDriver.getIntro() != null) {
            aq.id(R.id.intro).text(mDriver.getIntro());
        }
        // 相片
        aq.id(R.id.img_title_0).clicked(imgTitleOnClickListener);
        // All six slots share one listener, which works out the slot index from the view's
        // resource name.
        aq.id(R.id.img_title_1).clicked(imgTitleOnClickListener);
        aq.id(R.id.img_title_2).clicked(imgTitleOnClickListener);
        aq.id(R.id.img_title_3).clicked(imgTitleOnClickListener);
        aq.id(R.id.img_title_4).clicked(imgTitleOnClickListener);
        aq.id(R.id.img_title_5).clicked(imgTitleOnClickListener);
        // The list is restored from saved state when present, otherwise rebuilt from mDriver.
        // Edits not yet written back by setDriver are dropped when the view is otherwise recreated.
        imageMD5Array = new ArrayList();
        // Saved state wins over mDriver, so images uploaded before recreation are kept even if
        // setDriver never ran.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("imageMD5Array") != null) {
            imageMD5Array = savedInstanceState.getStringArrayList("imageMD5Array");
            setImageLayout();
        } else if (mDriver.getAlbum() != null) {
            try {
                if (mDriver.getAlbum() != null) {
                    // Album is a JSON array string, so ["a","b"] fills slots 0 and 1; a parse
                    // failure is only logged and leaves the list empty.
                    JSONArray imageMD5s = new JSONArray(mDriver.getAlbum());
                    for(int i=0; i<imageMD5s.length(); i++) {
                        imageMD5Array.add(imageMD5s.optString(i));
                    }
                    setImageLayout();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // AQuery calls the public method named "next" on this fragment by name, so renaming next()
        // breaks the button.
        aq.id(R.id.btn_next).clicked(this, "next");
    }

    /**
     * Writes the edits into mDriver, stores it back in TaxiApp, then opens the license step.
     */
    public void next() {
        Log.d(TAG, "next");
        setDriver();
        mTaxiApp.setDriverEdit(mDriver);
        ((DriverActivity) getActivity()).startVerifyLicenseFragment(onRegisterProcess);
    }

    /**
     * Replaces the album with the whole current list, so an emptied list is saved as "[]".
     */
    private void setDriver() {
        // 個人簡介
        mDriver.setIntro(aq.id(R.id.intro).getText().toString());
        // 相片
        JSONArray jsonAlbums = new JSONArray();
        for(int i=0; i<imageMD5Array.size(); i++) {
            jsonAlbums.put(imageMD5Array.get(i));
        }
        mDriver.setAlbum(jsonAlbums.toString());
        Log.d(TAG, "driver: "+mDriver.toString());
    }

    /**
     * Moves on without setDriver or setDriverEdit, so intro and album edits made here are not
     * written into mDriver.
     */
    public void skip() {
        Log.d(TAG, "skip");
        ((DriverActivity) getActivity()).startVerifyLicenseFragment(onRegisterProcess);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These values survive activity recreation while the camera or gallery is open.
        // imageMD5Array is saved too and restored in onViewCreated.
        outState.putParcelable("mPictureUri", mPictureUri);
        outState.putStringArrayList("imageMD5Array", imageMD5Array);
        outState.putString("selectedImagePath", selectedImagePath);
        outState.putString("thumbnailPath", thumbnailPath);
        outState.putString("photo", photo);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver only listens while the fragment is resumed; onPause unregisters it, so a
        // broadcast arriving while paused is not handled.
        IntentFilter intentFilter = new IntentFilter("ACTION_IMAGE_PROCESS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageProcessBroadcastReceiver, intentFilter);
    }

    /**
     * Deletes each file only if the path is set and the file exists, then clears the path so a
     * second call does nothing.
     */
    private void removeTmpImageFiles() {
        if (selectedImagePath != null) {
            File file = new File(selectedImagePath);
            if (file.exists()) {
                file.delete();
            }
            selectedImagePath = null;
        }

        if (thumbnailPath != null) {
            File file = new File(thumbnailPath);
            if (file.exists()) {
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

        // Paired with the registration in onResume; the open progress dialog is also dismissed so
        // it does not outlive the screen.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageProcessBroadcastReceiver);

        if (pdThumbnail != null && pdThumbnail.isShowing()) {
            pdThumbnail.dismiss();
        }
    }

    /**
     * Copies intro, photo and album into mDriver, and gathers photo, album and license into a
     * nested "photo" JSON object.
     */
    public void submit() {
        Log.d(TAG, "submit");
        try {
            mDriver.setIntro(aq.id(R.id.intro).getText().toString());
            JSONObject driverObj = new JSONObject();
            JSONArray jsonAlbums = new JSONArray();
            for(int i=0; i<imageMD5Array.size(); i++) {
                jsonAlbums.put(imageMD5Array.get(i));
            }
            // Unlike setDriver, an empty album leaves mDriver's album as it was, and a null photo
            // leaves its photo unchanged.
            if(photo!=null || jsonAlbums.length()>0) {
                JSONObject photoObj = new JSONObject();
                // 相片
                if(photo!=null) {
                    mDriver.setPhoto(photo);
                    photoObj.put("photo", photo);
                }
                if(jsonAlbums.length()>0) {
                    mDriver.setAlbum(jsonAlbums.toString());
                    photoObj.put("album", jsonAlbums);
                }
                if(mDriver.getLicense() != null) {
                    photoObj.put("license", mDriver.getLicense());
                }
                driverObj.put("photo", photoObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file to a URL built from the MD5 and, on success, puts the returned URL into the
     * selected slot.
     */
    private void putPhoto(String imageMD5, String photoPath) {
        Log.d(TAG, "putPhoto");

        pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("file", new File(photoPath));
        String url = API.fileUpload(imageMD5);
        Log.d(TAG, "putPhoto url:"+url);
        aq.ajax(url, params, JSONObject.class, new FileUploadCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject result, AjaxStatus status) {
                Toast.makeText(DriverRegisterNoteFragment.this.getActivity(), "圖片已上傳", Toast.LENGTH_SHORT).show();
                String imageUrl = result.optString("url");
                Log.d(TAG, "selectImageIndex:"+selectImageIndex+" imageMD5Array.size():"+imageMD5Array.size());
                // Replaces when the slot already holds an entry and appends otherwise; with 3
                // entries, tapping slot 1 replaces index 1, while tapping slot 3, the only empty
                // visible one, appends at index 3.
                if(imageMD5Array.size()>=(selectImageIndex+1)) {
                    imageMD5Array.remove(selectImageIndex);
                    imageMD5Array.add(selectImageIndex, imageUrl);
                } else {
                    imageMD5Array.add(imageUrl);
                }
                setImageLayout();
            }
            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // Runs after the request ends, so the dialog is closed on failure as well as
                // success.
                if (pdThumbnail != null && pdThumbnail.isShowing()) {
                    pdThumbnail.dismiss();
                }
            }
        });
    }
    
    protected void photoSelectDialog() {
        Log.d(TAG, "photoSelectDialog");
        Log.d(TAG, "selectImageIndex:" + selectImageIndex + " imageMD5Array.size():" + imageMD5Array.size());
        // A filled slot gets the advanced item list and an empty slot the basic one, so removal is
        // only offered for existing images.
        int photoDialogArrayId = (selectImageIndex < imageMD5Array.size()) ? R.array.photo_advanced : R.array.photo;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.profile_message_select_photo))
                .setItems(photoDialogArrayId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item.
                        Log.d(TAG, "mode = " + which);
                        setDialogEvent(which);
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Item 2 removes the image; items 0 and 1 go to selectPhoto, which treats 0 as camera.
     */
    private void setDialogEvent(int which) {
        if(which==2) { // 進階
            removePhoto();
        } else {
            selectPhoto(which);
        }

    }
    
    /**
     * Only reachable from the advanced list, which is shown only when selectImageIndex is below
     * the list size, so the index exists.
     */
    private void removePhoto(){
        imageMD5Array.remove(selectImageIndex);
        setImageLayout();
    }
    /**
     * The camera is used only for item 0 when the device has a camera and external storage is
     * mounted; every other case opens the gallery.
     */
    private void selectPhoto(int which){
        PackageManager packageManager = getActivity().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (which == 0 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Log.i("camera", "This device has camera!");

                try {
                    File pictureFile = FileUtil.createImageFile(getActivity());
                    // The URI is kept in mPictureUri because the camera writes to it and returns
                    // no data of its own.
                    mPictureUri = FileUtil.getUriForFile(getActivity(), pictureFile);

                    Intent cameraIntent = new Intent();
                    cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
                    // Returns so the gallery is not also opened; an IOException likewise returns
                    // after a toast, with no gallery fallback.
                    startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
                    return;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        Log.i("camera", "This device has no camera!");

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(galleryIntent, REQUEST_CODE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        // Cancelled or failed results are ignored, so mPictureUri keeps its old value.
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

                    // The camera result uses the mPictureUri set before launch, which
                    // onSaveInstanceState keeps if the activity was recreated.
                    processInputImage();
                    break;
            }
        }
    }

    /**
     * Does nothing when no URI is set; otherwise it shows progress and leaves the result to the
     * broadcast receiver.
     */
    private void processInputImage() {  // 處理壓縮圖像
        if (mPictureUri != null) {
            pdThumbnail = ProgressDialog.show(getActivity(), null, getString(R.string.profile_avatar_processing));

            // Asks ImageService for a resized copy with 960 as its size argument, passing the URI
            // as a string.
            Intent msgIntent = ImageService.getThumbnailServiceIntent(getActivity(), mPictureUri.toString(), false, 960);
            getActivity().startService(msgIntent);
        }
    }

    private BroadcastReceiver imageProcessBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a thumbnailPath extra are ignored and leave the progress dialog
            // open.
            if (intent.hasExtra("thumbnailPath")) {
                thumbnailPath = intent.getStringExtra("thumbnailPath");

                if (intent.hasExtra("originImagePath")) {
                    selectedImagePath = intent.getStringExtra("originImagePath");
                } else {
                    // With no original path the thumbnail itself is hashed and uploaded.
                    selectedImagePath = thumbnailPath;
                }
                Log.d(TAG, "selectedImagePath:" + selectedImagePath);
                if (pdThumbnail != null && pdThumbnail.isShowing()) {
                    pdThumbnail.dismiss();
                }
                // The MD5 comes from the same file that is uploaded and goes into the upload URL.
                String imageMD5 = MD5.calculateMD5(new File(selectedImagePath));
                Log.d(TAG, "imageMD5: " + imageMD5);
                Log.d(TAG, "imageMD5Array: " + imageMD5Array);
                putPhoto(imageMD5, selectedImagePath);
            }
        }
    };

    private View.OnClickListener imgTitleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // getResourceName gives a name like "pkg:id/img_title_4", so the text after
            // "img_title_" is 4; a view id without that text would throw here.
            String indexStr = view.getResources().getResourceName(view.getId());
            selectImageIndex = Integer.valueOf(indexStr.split("img_title_")[1]);
            Log.d(TAG, "imgTitleOnClickListener selectImageIndex: " + selectImageIndex + " " + indexStr);
             photoSelectDialog();

        }
    };

    /**
     * Draws all six slots from the list, so it must run after every change to imageMD5Array.
     */
    private void setImageLayout() {
        Log.d(TAG, "image setImageLayout " + imageMD5Array.size() + " " + imageMD5Array.toString());
        // With 2 entries, slots 0 and 1 show images, slot 2 is a visible blank add slot, and slots
        // 3 to 5 are hidden; with 6 entries no blank slot remains.
        int displayGap = imageMD5Array.size();
        for (int i = 0; i < 6; i++) {
            Log.d(TAG, "tag " + aq.tag(String.valueOf(i)).getTag());
            if (i < displayGap) {
                // AQuery loads the URL with memory caching off and file caching on.
                aq.id(getResourcesId("img_title_" + i)).image(imageMD5Array.get(i), false, true);
            } else if (i == displayGap) {
                // Only the first free slot is shown as blank, so images fill the slots in order
                // with no gaps.
                aq.id(getResourcesId("img_title_" + i)).image(android.R.color.transparent).visible();
            } else {
                aq.id(getResourcesId("img_title_" + i)).gone();
            }
        }
    }

    /**
     * Looks up the view id from its name at runtime; getIdentifier returns 0 when nothing matches,
     * and that 0 is returned to the caller.
     */
    private int getResourcesId(String indexStr) {
        int resourceId = getResources().getIdentifier(indexStr, "id", getActivity().getPackageName());
        Log.d(TAG, "getResourcesId " + resourceId);
        if(resourceId == 0) {
            return 0;
        }
        return resourceId;
    }
}
