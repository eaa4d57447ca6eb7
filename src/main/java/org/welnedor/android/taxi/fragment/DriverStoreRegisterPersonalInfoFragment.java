/*
 * Shows the personal information step of the driver store registration form. It prefills a few
 * fields from the cached Driver, validates the input when next() is called, and then moves on to
 * the ID card step. Every pause copies the trimmed field values into the paymentRegObj shared with
 * DriverActivity, whether or not they are valid. While the view exists, the back button is
 * intercepted and a confirm dialog is shown before leaving.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;

public class DriverStoreRegisterPersonalInfoFragment extends BaseFragment
{
    public static final String TAG = DriverStoreRegisterPersonalInfoFragment.class.getSimpleName();
    private TaxiApp mTaxiApp;
    private AQuery aq;
    /**
     * Registration JSON owned by DriverActivity; it is read once in onCreate and written back in
     * saveData.
     */
    private JSONObject paymentRegObj;

    public static DriverStoreRegisterPersonalInfoFragment newInstance()
    {
        DriverStoreRegisterPersonalInfoFragment fragment = new DriverStoreRegisterPersonalInfoFragment();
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
        setShowActionBar(true);
        setTitle(R.string.driver_store_form);
        mTaxiApp.trackDriverScreenName("/Driver/Payment/Profile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.driver_store_form_personal_info, container, false);
        aq = new AQuery(v);
        aq.id(R.id.text_profile).textColorId(R.color.text_color_orange);
        aq.id(R.id.text_profile_arrow).textColorId(R.color.text_color_orange);
        // AQuery invokes the handler by method name through reflection, so next() must stay public
        // and keep its name.
        aq.id(R.id.btn_next).clicked(this, "next");

        setExistDriverData();

        // The callback is tied to the view lifecycle owner, so it stops intercepting back presses
        // once this view is destroyed; while it is enabled, leaving the step needs the dialog's
        // exit button.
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

    /**
     * Fills the ID number, name, phone and email fields from the cached driver only when each
     * field is empty. The update date, issuing city, English name and login account fields get no
     * prefill.
     */
    private void setExistDriverData()
    {
        Driver existDriver = mTaxiApp.getDriver();
        if (TextUtils.isEmpty(aq.id(R.id.edit_id_number).getText().toString()))
        {
            aq.id(R.id.edit_id_number).text(existDriver.getIdCardNo());
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_name).getText().toString()))
        {
            aq.id(R.id.edit_name).text(existDriver.getRealName());
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_phone).getText().toString()))
        {
            aq.id(R.id.edit_phone).text(existDriver.getPhone());
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_email).getText().toString()))
        {
            aq.id(R.id.edit_email).text(existDriver.getEmail());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    private boolean isDataOK()
    {
        // Checks run in field order and stop at the first failure, which shows a single toast. The
        // ID number must be exactly 10 characters after trimming, the update date at most 7 (for
        // example "1120315" passes, "2023/03/15" fails), and the phone at least 10. The emptiness
        // checks use the untrimmed text, while the length and email checks use the trimmed text.
        if (TextUtils.isEmpty(aq.id(R.id.edit_id_number).getText().toString()) || aq.id(R.id.edit_id_number).getText().toString().trim().length() != 10)
        {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.id_number)), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_id_number_update_date).getText().toString()) || aq.id(R.id.edit_id_number_update_date).getText().toString().trim().length() > 7)
        {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.id_number_update_date)), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_id_number_city).getText().toString()))
        {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.id_number_city)), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_name).getText().toString()))
        {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.driver_name)), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_name_english).getText().toString()))
        {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.driver_name_english)), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_phone).getText().toString()) || aq.id(R.id.edit_phone).getText().toString().trim().length() < 10)
        {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.driver_phone)), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(aq.id(R.id.edit_login_account).getText().toString()))
        {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.spgateway_account)), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(aq.id(R.id.edit_email).getText().toString().trim()).matches())
        {
            Toast.makeText(getActivity(), getString(R.string.input_empty_warning, getString(R.string.driver_email)), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void saveData()
    {
        try
        {
            // JSONObject.put returns the same object, so the chain writes every key into
            // paymentRegObj; national_e is always set to the fixed value "Taiwan".
            paymentRegObj.put("member_unified", aq.id(R.id.edit_id_number).getText().toString().trim())
                    .put("id_card_date", aq.id(R.id.edit_id_number_update_date).getText().toString().trim())
                    .put("id_card_place", aq.id(R.id.edit_id_number_city).getText().toString().trim())
                    .put("member_name", aq.id(R.id.edit_name).getText().toString().trim())
                    .put("manager_name_e", aq.id(R.id.edit_name_english).getText().toString().trim())
                    .put("member_phone", aq.id(R.id.edit_phone).getText().toString().trim())
                    .put("login_account", aq.id(R.id.edit_login_account).getText().toString().trim())
                    .put("manager_email", aq.id(R.id.edit_email).getText().toString().trim())
                    .put("national_e", "Taiwan");
            ((DriverActivity) getActivity()).setPaymentRegObj(paymentRegObj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Runs on every pause, including when moving forward or leaving, so partly filled or
        // invalid input is still stored in the activity's object.
        saveData();
    }

    public void next()
    {
        if (isDataOK())
        {
            ((DriverBaseActivity) getActivity()).startDriverStoreRegisterIdCardFragment();
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it or pressing back, so the user must pick
     * a button: btn_ok only closes the dialog, and btn_cancel closes it and pops this step off the
     * back stack.
     */
    public void showLeaveEditProfileDialog()
    {
        View layout = getLayoutInflater().inflate(R.layout.dialog_base_material, null);
        AQuery aqLayout = new AQuery(layout);
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.MaterialAlertDialog_rounded)
                .setView(layout)
                .setCancelable(false)
                .create();

        aqLayout.id(R.id.text_title).text(R.string.dialog_exit_edit_store_title);
        aqLayout.id(R.id.text_msg).text(R.string.dialog_exit_edit_store_message);

        aqLayout.id(R.id.btn_ok).text(R.string.edit_store_continue).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        aqLayout.id(R.id.btn_cancel).text(R.string.dialog_exit).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        dialog.show();
    }
}
