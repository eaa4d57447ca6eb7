/*
 * Drives the driver's license, car and ID-card verification screen, used both as the last step of
 * sign-up and when editing an existing profile. Its state lives in an edit copy of the Driver held
 * by TaxiApp, read in onCreate and onResume and written back in onPause, and the four photo URL
 * fields mirror that driver. Tapping a photo sets photoType, and a chooser starts the camera or
 * the gallery. onActivityResult hands the picture to ImageService, whose local broadcast triggers
 * putPhoto, which uploads the file and stores the returned URL under that photoType. Submit runs
 * isDataOk, then either sends a PUT profile update, or in sign-up waits for an
 * instance-registration broadcast, signs up, waits for a bind broadcast and launches
 * DriverActivity.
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
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.service.DriverBindingService;
import org.welnedor.android.taxi.service.ImageService;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.APIv5;
import org.welnedor.android.taxi.util.FileUtil;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.InputFilterMinMax;
import org.welnedor.android.taxi.util.MD5;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ApiDriverCallbackV5;
import org.welnedor.util.FileUploadCallbackV4;

public class VerifyLicenseFragment extends BaseFragment {
    static final String TAG = "VerifyLicenseFragment";
    /**
     * True when shown during sign-up; on submit this selects registerInstance instead of
     * updateProfile, and it also changes the submit label and the ID card number title.
     */
    private boolean onRegisterProcess = false;
    /**
     * Set when opened straight to verification; changes the title, hides the menu view, and makes
     * a successful update pop one back-stack entry instead of four.
     */
    private boolean isDirectVerifyLicense;
    /**
     * Uploaded license photo URL. The four photo fields start from the driver in onViewCreated and
     * are replaced by putPhoto's upload result. They survive recreation through the saved state,
     * and isDataOk requires all four to be non-empty.
     */
    private String photo;
    private String photo_car;
    private String photo_id_card_front;
    private String photo_id_card_back;
    private Driver mDriver;
    private ProgressDialog pd;
    private ProgressDialog pdThumbnail;
    private String[] modelList;
    /**
     * Source image. For the camera it is the output file URI created before the capture starts;
     * for the gallery it is the URI the picker returns. It is saved in the instance state because
     * the fragment may be recreated while the other activity runs.
     */
    private Uri mPictureUri;
    private AQuery aq;
    /**
     * Local file uploaded by putPhoto. It is the processed original when ImageService supplies
     * one, otherwise the thumbnail itself, and it is deleted in removeTmpImageFiles.
     */
    private String selectedImagePath;
    /**
     * Local thumbnail shown in the tapped ImageView after a successful upload; it is also deleted
     * when the view is destroyed.
     */
    private String thumbnailPath;
    private static final String PHOTO_TYPE_LICENSE = "license";
    private static final String PHOTO_TYPE_CAR = "car";

    /**
     * licenseId, real_name and license_date are filled only by isDataOk, so getDriverObj sends
     * current values only when it runs after a passing isDataOk.
     */
    private String licenseId;
    private String real_name;
    private long license_date;
    /**
     * Tells which of the four PHOTO_TYPE values the current pick and upload belong to. The image
     * click listeners set it, and processInputImage, putPhoto and setMessageBitmap read it.
     */
    private String photoType;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int REQUEST_CODE_CAMERA = 3;
    private static final int REQUEST_CODE_GALLERY = 2;
    private static final String PHOTO_TYPE_ID_CARD_FRONT = "id_card_front";
    private static final String PHOTO_TYPE_ID_CARD_BACK = "id_card_back";

    private ArrayAdapter<String> modelListAdapter;
    private TaxiApp mTaxiApp;
    /**
     * Shared loading dialog for the profile update. showProgressDialog and dismissProgressDialog
     * check isShowing first, so a repeated call does nothing.
     */
    private ProgressDialog mProgressDialog;

    public VerifyLicenseFragment() {
    }

    /**
     * Stores the flag in the arguments Bundle, which onCreate reads back; this overload leaves
     * isDirectVerifyLicense at its false default.
     */
    public static VerifyLicenseFragment newInstance(boolean onRegisterProcess) {
        VerifyLicenseFragment fragment = new VerifyLicenseFragment();
        Bundle args = new Bundle();
        args.putBoolean("onRegisterProcess", onRegisterProcess);
        fragment.setArguments(args);
        return fragment;
    }
    public static VerifyLicenseFragment newInstance(boolean onRegisterProcess, boolean isDirectVerifyLicense) {
        VerifyLicenseFragment fragment = new VerifyLicenseFragment();
        Bundle args = new Bundle();
        args.putBoolean("onRegisterProcess", onRegisterProcess);
        args.putBoolean("isDirectVerifyLicense", isDirectVerifyLicense);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads both flags from the arguments. After recreation it restores the picked-image paths,
     * the photo URLs and photoType, so an upload started before a camera round trip still knows
     * where its result goes. The title depends on isDirectVerifyLicense.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setHasOptionsMenu(true);

        Bundle extras = getArguments();
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        onRegisterProcess = getArguments().getBoolean("onRegisterProcess",
                false);
        isDirectVerifyLicense = getArguments().getBoolean("isDirectVerifyLicense",
                false);
        // mDriver is the shared edit copy from TaxiApp; changes made here go back to TaxiApp in
        // onPause.
        mDriver = (mTaxiApp.getDriverEdit());

        if (savedInstanceState != null) {
            mPictureUri = savedInstanceState.getParcelable("mPictureUri");
            selectedImagePath = savedInstanceState.getString("selectedImagePath");
            thumbnailPath = savedInstanceState.getString("thumbnailPath");
            photo = savedInstanceState.getString("photo");
            photo_car = savedInstanceState.getString("photo_car");
            photo_id_card_front = savedInstanceState.getString("photo_id_card_front");
            photo_id_card_back = savedInstanceState.getString("photo_id_card_back");
            photoType = savedInstanceState.getString("photoType");
        }
        pd = ProgressDialog.show(getActivity(),
                getString(R.string.receive_dialog_title),
                getString(R.string.receive_dialog_message), true);
        pd.setCancelable(true);
        pd.dismiss();
        if (isDirectVerifyLicense) {
            setTitle(R.string.license_and_car_photo_check_title);
        } else {
            setTitle(R.string.profile);
        }
        mProgressDialog = initializeProgressDialog();
    }

    /**
     * Receives ImageService's result through the local broadcast registered in onResume. Only
     * intents carrying thumbnailPath are handled, and without originImagePath the thumbnail is
     * also the file uploaded. The existing pdThumbnail is dismissed before putPhoto, which shows a
     * new dialog in the same field.
     */
    private BroadcastReceiver imageProcessBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("thumbnailPath")) {
                thumbnailPath = intent.getStringExtra("thumbnailPath");
                if (intent.hasExtra("originImagePath")) {
                    selectedImagePath = intent.getStringExtra("originImagePath");
                } else {
                    selectedImagePath = thumbnailPath;
                }
                Log.d(TAG, "selectedImagePath:" + selectedImagePath);
                if (pdThumbnail != null && pdThumbnail.isShowing())
                    pdThumbnail.dismiss();
                putPhoto();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.validate_license_fragment,
                container, false);
        aq = new AQuery(v);
        // Input filters bound the expiry fields: year 1 to 200, month 1 to 12, day 1 to 31. The
        // plate is forced to upper case. isDataOk adds 1911 to the typed year, so 1 to 200 covers
        // 1912 to 2111.
        aq.id(R.id.edit_license_exp_year).getEditText()
                .setFilters(new InputFilter[]{new InputFilterMinMax(1, 200)});
        aq.id(R.id.edit_license_exp_month).getEditText()
                .setFilters(new InputFilter[]{new InputFilterMinMax(1, 12)});
        aq.id(R.id.edit_license_exp_day).getEditText()
                .setFilters(new InputFilter[]{new InputFilterMinMax(1, 31)});
        aq.id(R.id.plate).getEditText().setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        return v;
    }

    /**
     * Fills the form from mDriver, wires the photo taps and the submit button, and sets up the car
     * model spinner. Photo views load the stored remote URLs through AQuery only when the stored
     * value is non-empty.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photo = mDriver.getLicense();
        if (photo != null && !photo.isEmpty()) {
            aq.id(R.id.img_license).image(photo);
        }

        photo_car = mDriver.getCarPhoto();
        if (!TextUtils.isEmpty(photo_car)) {
            aq.id(R.id.img_car_photo).image(photo_car);
        }

        photo_id_card_front = mDriver.getIdCardFront();
        if (!TextUtils.isEmpty(photo_id_card_front)) {
            aq.id(R.id.img_id_card_front).image(photo_id_card_front);
        }

        photo_id_card_back = mDriver.getIdCardBack();
        if (!TextUtils.isEmpty(photo_id_card_back)) {
            aq.id(R.id.img_id_card_back).image(photo_id_card_back);
        }

        if (mDriver.getLicenseId() != null) {
            aq.id(R.id.edit_license_id).text(mDriver.getLicenseId());
        }
        if (mDriver.getRealName() != null) {
            aq.id(R.id.edit_license_name).text(mDriver.getRealName());
        }

        aq.id(R.id.img_license).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                photoType = PHOTO_TYPE_LICENSE;
                photoSelectDialog();
            }
        });
        aq.id(R.id.img_car_photo).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                photoType = PHOTO_TYPE_CAR;
                photoSelectDialog();
            }
        });

        aq.id(R.id.img_id_card_front).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                photoType = PHOTO_TYPE_ID_CARD_FRONT;
                photoSelectDialog();
            }
        });

        aq.id(R.id.img_id_card_back).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                photoType = PHOTO_TYPE_ID_CARD_BACK;
                photoSelectDialog();
            }
        });

        if (mDriver.getIdCardNo() != null) {
            aq.id(R.id.edit_id_card_no).text(mDriver.getIdCardNo());
        }

        // The ID card number stays editable during sign-up or while none is stored. On a profile
        // edit with a stored number, the field is disabled and styled as read-only.
        if (onRegisterProcess || TextUtils.isEmpty(mDriver.getIdCardNo())) {
            aq.id(R.id.text_id_card_no).text(R.string.validate_id_card_no_title_register);
        } else { // edit profile
            aq.id(R.id.text_id_card_no).text(R.string.validate_id_card_no_title);
            aq.id(R.id.edit_id_card_no).enabled(false);
            aq.id(R.id.edit_id_card_no).background(android.R.color.transparent);
            aq.id(R.id.edit_id_card_no).textColorId(R.color.text_disable);
        }

        aq.id(R.id.text_verify).textColorId(R.color.text_color_orange);
        // These taps bind by method name, so renaming openBulletinBoard or showLicenseLawDialog
        // breaks them.
        aq.id(R.id.text_validate_hint).clicked(this, "openBulletinBoard");
        aq.id(R.id.text_law).clicked(this, "showLicenseLawDialog");
        if (onRegisterProcess) {
            aq.id(R.id.btn_submit).text(R.string.register_complete);
        } else {
            aq.id(R.id.btn_submit).text(R.string.profile_edit_complete);
            if (isDirectVerifyLicense)
                aq.id(R.id.menu).gone();
        }

        // The expiry date input exists only when the default locale's country is TW. A stored
        // millisecond date is shown with the year minus 1911 and with the month plus 1, because
        // Calendar months are zero-based. For example, 7 March 2025 shows as 114, 3, 7.
        if (isTW()) {
            aq.id(R.id.holder_tw_license_exp_date).visible();
            Log.d(TAG, "mDriver.getLicenseDate():" + mDriver.getLicenseDate());
            if (mDriver.getLicenseDate() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mDriver.getLicenseDate());
                aq.id(R.id.edit_license_exp_year).text(String.valueOf(calendar.get(Calendar.YEAR) - 1911));
                aq.id(R.id.edit_license_exp_month).text(String.valueOf(calendar.get(Calendar.MONTH) + 1));
                aq.id(R.id.edit_license_exp_day).text(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            }
        } else {
            aq.id(R.id.holder_tw_license_exp_date).gone();
        }

        // Submission goes through isDataOk first, which also fills licenseId, real_name and
        // license_date for the request body.
        aq.id(R.id.btn_submit).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDataOk()) {
                    if (onRegisterProcess) {
                        registerInstance();
                    } else {
                        updateProfile();
                    }
                }
            }
        });

        // The last entry of this array is the free-text option. Selecting it shows layout_model;
        // any other choice hides it and clears the typed model. getModel treats index 0 as no
        // choice.
        modelList = getResources().getStringArray(
                R.array.select_car_model_array);

        modelListAdapter = new ArrayAdapter<String>(getActivity()
                , android.R.layout.simple_spinner_item, modelList) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            // The closed spinner inflates the spinner_header layout on every call, while the
            // dropdown rows use the default dropdown item layout.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.spinner_header, parent, false);
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(getItem(position));
                return view;
            }
        };
        modelListAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aq.id(R.id.spinner_model).getSpinner().setAdapter(modelListAdapter);
        aq.id(R.id.spinner_model).getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position == modelList.length - 1) {
                    aq.id(R.id.layout_model).visible();
                } else {
                    aq.id(R.id.layout_model).gone();
                    aq.id(R.id.model).text("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Restores a stored model. A value found in the array selects that entry. A value not in
        // the array selects the last entry and puts the text in the free-text field.
        if (mDriver != null) {
            String model = mDriver.getModel();
            if (!TextUtils.isEmpty(model)) {
                int index = getModelSelectPosition(model);
                aq.id(R.id.spinner_model).setSelection(index);
                if (index == modelList.length - 1)
                    aq.id(R.id.model).getEditText().setText(model);
            }
            // A seat count of 0 is treated as unset and leaves the field empty.
            if (mDriver.getSeats() != 0)
                aq.id(R.id.seats).text(Integer.toString(mDriver.getSeats()));
            if (!TextUtils.isEmpty(mDriver.getPlate()))
                aq.id(R.id.plate).getEditText().setText(mDriver.getPlate());
        }

    }

    /**
     * Linear search using exact, case-sensitive equals. Any unmatched model maps to the last
     * index, the free-text option; for example, a stored model differing only in case lands there.
     */
    public int getModelSelectPosition(String model) {
        for (int i = 0; i < modelList.length; i++) {
            if(modelList[i].equals(model)) {
                return i;
            }
        }
        return modelList.length-1;
    }


    /**
     * The free-text field wins whenever its layout is shown. Otherwise the spinner entry is used,
     * and position 0 returns an empty string, which isDataOk rejects.
     */
    private String getModel() {
        if (aq.id(R.id.layout_model).getView().isShown()) {
            return aq.id(R.id.model).getText().toString().trim();
        } else {
            int index = aq.id(R.id.spinner_model).getSpinner().getSelectedItemPosition();
            if (index != 0) {
                return modelList[index];
            } else {
                return "";
            }
        }
    }

    /**
     * Compares the default locale's country code, lowercased, with tw. The result decides both
     * whether the expiry date is shown and whether it is validated and sent.
     */
    private boolean isTW() {
        return Locale.getDefault().getCountry().toLowerCase().equals("tw");
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a toast for that field.
     * The order is: the four photos, license number, name, expiry date (TW only), plate, model,
     * seats, then ID card number presence and format. As a side effect it sets licenseId,
     * real_name and license_date.
     */
    private boolean isDataOk() {
        if (photo == null || photo.isEmpty()) {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.license_upload),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(photo_car)) {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.profile_photo_edit_empty_msg),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(photo_id_card_front)) {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.id_card_front_empty_msg),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(photo_id_card_back)) {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.id_card_back_empty_msg),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        licenseId = aq.id(R.id.edit_license_id).getText().toString().trim();
        if (licenseId.isEmpty()) {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.validate_license_id_hint),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        real_name = aq.id(R.id.edit_license_name).getText().toString().trim();
        if (real_name.isEmpty()) {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.input_license_name),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (isTW()) {
            if (aq.id(R.id.edit_license_exp_year).getText().toString().isEmpty()
                    || aq.id(R.id.edit_license_exp_month).getText().toString().isEmpty()
                    || aq.id(R.id.edit_license_exp_day).getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.input_exp_date), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                // Empty fields were ruled out above. The typed year is offset by 1911 and the
                // month made zero-based for Calendar, so 114, 3, 7 becomes 2025, 2, 7.
                int year = Integer.valueOf(aq.id(R.id.edit_license_exp_year).getText().toString());
                int month = Integer.valueOf(aq.id(R.id.edit_license_exp_month).getText().toString());
                int day = Integer.valueOf(aq.id(R.id.edit_license_exp_day).getText().toString());
                license_date = getDate(year + 1911, month - 1, day);
                Log.d(TAG, "license_date:" + license_date + " year:" + year + " month:" + month + " day:" + day);
                // An expiry of today passes, because its midnight is later than now minus 24
                // hours. An expiry of yesterday fails, because now minus 24 hours is already past
                // yesterday's midnight.
                if (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) > license_date) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.input_exp_date_expired), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        if (TextUtils.isEmpty(aq.id(R.id.plate).getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.profile_license_is_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (getModel().isEmpty()) {
            Toast.makeText(getActivity(), R.string.profile_car_model_is_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.seats).getText().toString())) {
            Toast.makeText(getActivity(), R.string.profile_seats_is_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_id_card_no).getText().toString())) {
            Toast.makeText(getActivity(), R.string.profile_id_card_no_is_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The format check is delegated to TaxiUtil.checkCardId, and only its boolean result is
        // used here.
        if (!TaxiUtil.checkCardId(aq.id(R.id.edit_id_card_no).getText().toString())) {
            Toast.makeText(getActivity(), R.string.profile_id_card_no_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * Builds a local-time millisecond value for midnight on the given day, with month zero-based
     * as Calendar expects. Hour, minute, second and millisecond are cleared because
     * Calendar.getInstance starts from the current time.
     */
    private long getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Built once in onCreate and reused by showProgressDialog and dismissProgressDialog.
     */
    private ProgressDialog initializeProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
        return progressDialog;
    }

    protected void showProgressDialog() {
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Builds the request body with getDriverObj and sends it as a PUT to the profile endpoint for
     * the driver's id. If building the body throws a JSONException, it is only printed and nothing
     * is sent.
     */
    private void updateProfile() {
        try {
            JSONObject driverObj = getDriverObj();

            Log.d(TAG, "updateProfile driverObj " + driverObj);
            aq.ajax(API.driverProfile(mDriver.getId()), HttpUtil.toParams(driverObj),
                    JSONObject.class, new ApiCallbackV4(getActivity()) {
                        public void onPostLoading() {
                            super.onPostLoading();
                            // Runs once the request finishes, whatever the outcome, so the loading
                            // dialog closes on success and on failure.
                            dismissProgressDialog();

                        }

                        public void onSuccess(String url, JSONObject json,
                                              AjaxStatus status) {
                            // The response JSON builds the new app-wide driver. After a toast and
                            // an analytics event, the back stack is popped once for direct
                            // verification and four times otherwise.
                            mTaxiApp.setDriver(new Driver(json));

                            mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Driver")
                                    .setAction("Upload Profile")
                                    .build());

                            Toast.makeText(
                                    getActivity(),
                                    getActivity()
                                            .getString(
                                                    R.string.license_validate_upload_success),
                                    Toast.LENGTH_SHORT).show();
                            Log.d(TAG, "driver_profile:" + getActivity().getSupportFragmentManager().findFragmentByTag("driver_profile"));
                            if (isDirectVerifyLicense) {
                                requireActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                requireActivity().getSupportFragmentManager().popBackStack();
                                requireActivity().getSupportFragmentManager().popBackStack();
                                requireActivity().getSupportFragmentManager().popBackStack();
                                requireActivity().getSupportFragmentManager().popBackStack();

                            }
                        }

                        @Override
                        public void onApiError(JSONObject json) {
                            super.onApiError(json);
                            Toast.makeText(
                                    getActivity(),
                                    getActivity()
                                            .getString(
                                                    R.string.license_validate_upload_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }.method(AQuery.METHOD_PUT));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists the R.array.photo entries. The chosen index goes through setDialogEvent to
     * selectPhoto, where index 0 means camera and any other index means gallery.
     */
    protected void photoSelectDialog() {
        Log.d(TAG, "photoSelectDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(
                getResources().getString(
                        R.string.profile_message_select_photo))
                .setItems(R.array.photo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "mode = " + which);
                        setDialogEvent(which);
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void setDialogEvent(int which) {
        selectPhoto(which);
    }

    /**
     * Keeps the fields onCreate restores. mPictureUri and photoType matter most, because
     * onActivityResult and the later upload need both after a camera round trip recreates the
     * fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mPictureUri", mPictureUri);
        outState.putString("selectedImagePath", selectedImagePath);
        outState.putString("thumbnailPath", thumbnailPath);
        outState.putString("photo", photo);
        outState.putString("photo_car", photo_car);
        outState.putString("photo_id_card_front", photo_id_card_front);
        outState.putString("photo_id_card_back", photo_id_card_back);
        outState.putString("photoType", photoType);
    }

    /**
     * Re-reads the edit driver and registers the image receiver. Because of the matching
     * unregister in onPause, ImageService results sent while the screen is paused are not received
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        mDriver = (mTaxiApp.getDriverEdit());
        // 註冊接收broadcast
        IntentFilter filter = new IntentFilter(
                "ACTION_IMAGE_PROCESS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                imageProcessBroadcastReceiver, filter);
    }

    /**
     * Writes the edit driver back so photo URLs set by putPhoto survive leaving the screen. It
     * also unregisters the image receiver and closes any thumbnail progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        mTaxiApp.setDriverEdit(mDriver);

        // remove broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                imageProcessBroadcastReceiver);
        if (pdThumbnail != null && pdThumbnail.isShowing())
            pdThumbnail.dismiss();
    }

    /**
     * Deletes the temporary image files once the view goes away. Both paths are cleared, so a
     * later call does nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeTmpImageFiles();
    }

    /**
     * Unregisters the receivers that registerInstance and bind register during sign-up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                instanceReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                bindReceiver);
    }

    /**
     * Uploads selectedImagePath under the file key to an upload URL built from the file's MD5,
     * showing a progress dialog until onPostLoading. On success the returned URL goes to the photo
     * field and Driver setter chosen by photoType, and the thumbnail is shown. On an API or HTTP
     * error, a retry dialog calls putPhoto again with the same paths.
     */
    private void putPhoto() {
        Log.d(TAG, "putPhoto");
        pdThumbnail = ProgressDialog.show(getActivity(), null,
                getString(R.string.profile_avatar_processing));

        Map<String, Object> params = new HashMap<String, Object>();
        File targetFile = new File(selectedImagePath);
        params.put("file", targetFile);
        String md5 = MD5.calculateMD5(new File(selectedImagePath));
        Log.d(TAG, "md5: " + md5);
        String url = API.fileUpload(md5);
        Log.d(TAG, "putPhoto url:" + url);
        aq.ajax(url, params, JSONObject.class, new FileUploadCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                Toast.makeText(getActivity(), "圖片已上傳", Toast.LENGTH_SHORT).show();
                // A missing url key gives an empty string from optString, which isDataOk then
                // treats as no photo.
                String fileUrl = json.optString("url");
                File protrait = new File(thumbnailPath);
                setMessageBitmap(protrait);
                // photoType is read when the upload completes, not when it started; a value
                // matching none of the cases leaves every field unchanged.
                switch (photoType) {
                    case PHOTO_TYPE_LICENSE:
                        photo = fileUrl;
                        mDriver.setLicense(photo);
                        break;
                    case PHOTO_TYPE_CAR:
                        photo_car = fileUrl;
                        mDriver.setCarPhoto(photo_car);
                        break;
                    case PHOTO_TYPE_ID_CARD_FRONT:
                        photo_id_card_front = fileUrl;
                        mDriver.setIdCardFront(photo_id_card_front);
                        break;
                    case PHOTO_TYPE_ID_CARD_BACK:
                        photo_id_card_back = fileUrl;
                        mDriver.setIdCardBack(photo_id_card_back);
                        break;
                }
            }

            @Override
            public void onApiError(JSONObject json) {
                super.onApiError(json);
                showPhotoRetryDialog();
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                super.onHttpError(status);
                showPhotoRetryDialog();
            }

            @Override
            public void onPostLoading() {
                if (pdThumbnail != null && pdThumbnail.isShowing())
                    pdThumbnail.dismiss();
            }
        });
    }

    /**
     * Offers one retry button that reruns the whole upload from selectedImagePath; dismissing the
     * dialog simply leaves the photo unset.
     */
    private void showPhotoRetryDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setMessage(R.string.photo_upload_faild).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                putPhoto();
            }
        }).show();
    }

    /**
     * Uses the camera only when the device reports a camera, the chosen index is 0 and external
     * storage is mounted; in every other case it falls through to a gallery pick. The capture
     * writes to a file from FileUtil whose URI is kept in mPictureUri, so onActivityResult reads
     * the image from there rather than from the result intent.
     */
    private void selectPhoto(int mode) {
        PackageManager pm = getActivity().getPackageManager();
        // mode 0 is the camera entry of the photo source list
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && mode == 0) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Log.i("camera", "This device has camera!");
                try {
                    File file = FileUtil.createImageFile(getActivity());
                    mPictureUri = FileUtil.getUriForFile(getActivity(), file);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage());
                    Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        Log.i("camera", "This device has no camera!");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }


    /**
     * Non-OK results, such as a cancelled picker, are ignored. The camera branch relies on the
     * mPictureUri set before the capture, while the gallery branch replaces it with the picked
     * URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode = " + requestCode
                + " resultCode = " + resultCode);
        Activity a = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    Log.d(TAG, "onActivityResult from camera RESULT_OK");
                    processInputImage();
                    break;
                case REQUEST_CODE_GALLERY:
                    Log.d(TAG, "onActivityResult from gallery RESULT_OK");
                    mPictureUri = data.getData();
                    Log.d(TAG, "mPictureUri = " + mPictureUri);
                    processInputImage();
                    break;
            }
        }
    }

    /**
     * Starts ImageService on mPictureUri with 960 for license and car photos and 1440 for ID card
     * sides; only the car photo uses the overload without the trailing flag. The result comes back
     * through imageProcessBroadcastReceiver.
     */
    private void processInputImage() {
        // A null URI starts nothing and shows no dialog.
        if (mPictureUri != null) {
            pdThumbnail = ProgressDialog.show(getActivity(), null,
                    getString(R.string.profile_avatar_processing));
            Intent i;
            if (photoType.equals(PHOTO_TYPE_LICENSE)) {
                i = ImageService.getThumbnailServiceIntent(getActivity(),
                        mPictureUri.toString(), false, 960, true);
            } else if (photoType.equals(PHOTO_TYPE_ID_CARD_FRONT) || photoType.equals(PHOTO_TYPE_ID_CARD_BACK)) {
                i = ImageService.getThumbnailServiceIntent(getActivity(),
                        mPictureUri.toString(), false, 1440, true);
            } else {
                i = ImageService.getThumbnailServiceIntent(getActivity(),
                        mPictureUri.toString(), false, 960);
            }
            getActivity().startService(i);
        }
    }

    /**
     * Shows the local thumbnail in the ImageView chosen by photoType and rotates the view by the
     * EXIF orientation, so the preview stands upright without rewriting the file. Clearing the URI
     * first makes ImageView load again when the new path equals the current one. The new ImageView
     * built first is only the target when photoType matches none of the cases.
     */
    private void setMessageBitmap(File protrait) {
        ImageView imageView = new ImageView(getActivity());
        switch (photoType) {
            case PHOTO_TYPE_LICENSE:
                imageView = aq.id(R.id.img_license).getImageView();
                break;
            case PHOTO_TYPE_CAR:
                imageView = aq.id(R.id.img_car_photo).getImageView();
                break;
            case PHOTO_TYPE_ID_CARD_FRONT:
                imageView = aq.id(R.id.img_id_card_front).getImageView();
                break;
            case PHOTO_TYPE_ID_CARD_BACK:
                imageView = aq.id(R.id.img_id_card_back).getImageView();
                break;
        }
        imageView.setImageURI(null);
        try {
            imageView.setImageURI(Uri.fromFile(protrait));
            ExifInterface exif = new ExifInterface(protrait.getAbsolutePath());
            String orientString = exif
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            float degree = getDegree(orientString);
            if (degree != 0f) {
                imageView.setRotation(degree);
            }
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Maps the EXIF orientation text to a view rotation. The rotate-90, rotate-180 and rotate-270
     * codes give those degrees; null, normal, flipped or other values give 0.
     */
    private float getDegree(String orientStr) {
        if (orientStr == null) {
            return 0f;
        }
        if (orientStr.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
            return 90.0f;
        } else if (orientStr.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
            return 180.0f;
        } else if (orientStr.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
            return 270.0f;
        }
        return 0f;
    }

    /**
     * Each path is deleted only if the file exists, then set to null.
     */
    private void removeTmpImageFiles() {
        if (selectedImagePath != null) {
            File file = new File(selectedImagePath);
            if (file.exists())
                file.delete();
            selectedImagePath = null;
        }
        if (thumbnailPath != null) {
            File file = new File(thumbnailPath);
            if (file.exists())
                file.delete();
            thumbnailPath = null;
        }
    }

    /**
     * Shows the transmitting dialog and sends the form to the v5 signup endpoint with the id key
     * removed. On success the server JSON becomes mDriver, onRegistered starts binding, the new
     * driver is stored and the edit draft is cleared. The dialog stays open until onBound, or
     * until an API or HTTP error closes it.
     */
    public void registerDriver() {
        showTransmittingDialog();
        try {
            JSONObject driverObj = getDriverObj();

            Log.d(TAG, "driver: " + driverObj.toString(2));
            driverObj.remove("id");
            aq.ajax(APIv5.driverSignup(), HttpUtil.toParams(driverObj),
                    JSONObject.class, new ApiDriverCallbackV5(getActivity()) {
                        public void onSuccess(String url, JSONObject json,
                                              AjaxStatus status) {
                            try {
                                Log.d(TAG, json.toString(2));
                                mDriver = new Driver(json);
                                onRegistered(json);
                                mTaxiApp.setDriver(mDriver);
                                mTaxiApp.clearDriverEdit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onApiError(JSONObject json) {
                            super.onApiError(json);
                            dismissTransmittingDialog();
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            super.onHttpError(status);
                            dismissTransmittingDialog();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies plate, model, seats and ID card number from the form into mDriver, then serialises
     * the driver plus licenseId and real_name. Seats go through Integer.parseInt, which relies on
     * isDataOk having rejected an empty field. Photo, album and license go into a nested photo
     * object that is added only if at least one is present.
     */
    private JSONObject getDriverObj() throws JSONException {
        mDriver.setPlate(aq.id(R.id.plate).getText().toString().trim());
        mDriver.setModel(getModel());
        mDriver.setSeats(Integer.parseInt(aq.id(R.id.seats).getText().toString()));
        mDriver.setIdCardNo(aq.id(R.id.edit_id_card_no).getText().toString());

        JSONObject driverObj = new JSONObject();
        driverObj.put("id", mDriver != null ? mDriver.getId() : "")
                .put("name", mDriver.getName())
                .put("phone", mDriver.getPhone())
                .put("email", mDriver.getEmail())
                .put("plate", mDriver.getPlate())
                .put("model", mDriver.getModel())
                .put("intro", mDriver.getIntro())
                .put("tag", new JSONArray(mDriver.getTag()))
                .put("version", mDriver.getVersion())
                .put("seats", mDriver.getSeats())
                .put("validation_phone", mDriver.isValidationPhone())
                .put("license_id", licenseId)
                .put("real_name", real_name);
        // license_date is sent only under the same TW check that set it in isDataOk.
        if (isTW()) {
            driverObj.put("license_date", license_date);
        }
        JSONObject photoJSON = new JSONObject();
        if (mDriver.getPhoto() != null) {
            photoJSON.put("photo", mDriver.getPhoto());
        }
        if (mDriver.getAlbum() != null) {
            photoJSON.put("album", new JSONArray(mDriver.getAlbum()));
        }
        if (mDriver.getLicense() != null && !mDriver.getLicense().isEmpty()) {
            photoJSON.put("license", mDriver.getLicense());
        }
        if (photoJSON.length() > 0) {
            driverObj.put("photo", photoJSON);
        }
        // The car and ID-card photo URLs and the ID card number are top-level keys added only when
        // non-empty.
        if (!TextUtils.isEmpty(mDriver.getCarPhoto())) {
            driverObj.put("car_photo", mDriver.getCarPhoto());
        }

        if (!TextUtils.isEmpty(mDriver.getIdCardFront())) {
            driverObj.put("id_card_front", mDriver.getIdCardFront());
        }

        if (!TextUtils.isEmpty(mDriver.getIdCardBack())) {
            driverObj.put("id_card_back", mDriver.getIdCardBack());
        }

        if (!TextUtils.isEmpty(mDriver.getIdCardNo())) {
            driverObj.put("id_card_no", mDriver.getIdCardNo());
        }
        return driverObj;
    }

    /**
     * Unregisters before registering, so repeated submits leave a single registration of
     * instanceReceiver. It then asks TaxiApp to register the app instance, and the
     * INSTANCE_REGISTRATION_COMPLETE broadcast continues with registerDriver.
     */
    public void registerInstance() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(instanceReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(instanceReceiver,
                new IntentFilter("INSTANCE_REGISTRATION_COMPLETE"));
        mTaxiApp.checkAndRegisterInstance();
    }

    public void onRegisterInstanceSuccess() {
        registerDriver();
    }

    /**
     * Any INSTANCE_REGISTRATION_COMPLETE broadcast, whatever its extras, continues to driver
     * sign-up.
     */
    private BroadcastReceiver instanceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onRegisterInstanceSuccess();
        }
    };


    /**
     * Starts binding the new driver's id and sends a Register analytics event.
     */
    public void onRegistered(JSONObject json) throws JSONException {
        bind();

        mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Driver")
                .setAction("Register")
                .build());
    }

    /**
     * Registers bindReceiver before enqueueing the bind work, so the completion broadcast sent
     * afterwards reaches it. mDriver must already hold the id returned by signup.
     */
    private void bind() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bindReceiver,
                new IntentFilter("INSTANCE_BIND_COMPLETE"));
        DriverBindingService.enqueueBind(getContext(), mDriver.getId());
    }

    private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBound();
        }
    };


    /**
     * Final sign-up step. It stores the driver, calls registerDriverGCM and
     * updateDriverServiceDaemon on TaxiApp, and closes the transmitting dialog. It then finishes
     * this activity and starts DriverActivity with NEW_TASK and CLEAR_TOP and with the
     * isFromRegister and invite_driver_store extras set.
     */
    public void onBound() {
        mTaxiApp.setDriver(mDriver);
        mTaxiApp.registerDriverGCM();
        FirebaseCrashlytics.getInstance().log(getClass().getName() + " onBound");
        mTaxiApp.updateDriverServiceDaemon();
        dismissTransmittingDialog();
        Activity a = requireActivity();
        Intent intent = new Intent(a, DriverActivity.class);
        intent.putExtra("isFromRegister", true);
        intent.putExtra("invite_driver_store", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        a.finish();
        a.startActivity(intent);
    }

    /**
     * Opens a fixed external link with ACTION_VIEW; it is called by name from the
     * text_validate_hint tap.
     */
    public void openBulletinBoard() {
        Log.d(TAG, "openBulletinBoard");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://line.me/ti/p/%40examplesupport"));
        startActivity(i);
    }

    /**
     * Shows the license law text in a cancelable dialog whose OK button only dismisses it; it is
     * called by name from the text_law tap.
     */
    public void showLicenseLawDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(R.string.validate_license_law_title)
                .setMessage(R.string.validate_license_law_description)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
}
