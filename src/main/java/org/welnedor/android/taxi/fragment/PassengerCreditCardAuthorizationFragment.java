/*
 * Collects a passenger's email and card details, keeps the card number formatted as four groups of
 * four digits, checks the form, and then either hands the details to the payment screen or posts
 * them for card authorization. onCreate fixes which path runs: a "task" argument that parses as
 * JSON sets isAuthAndPay, which also picks the hint text shown in onCreateView. AQuery binds the
 * save button and the provider link by method name, so chkAction and openServiceProviderInfo must
 * stay public under those names. A successful authorization pops this screen and marks passenger
 * payment enabled on the app object.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class PassengerCreditCardAuthorizationFragment extends BaseFragment {

    protected static final String TAG = PassengerCreditCardAuthorizationFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;

    private AQuery aq;
    /**
     * Task passed on to the payment screen; it stays null when the fragment was created without
     * arguments.
     */
    JSONObject task;
    /**
     * Set to true only after a "task" argument parses. If the argument is malformed, it stays
     * false and the screen does authorization only.
     */
    private boolean isAuthAndPay = false;

    public static PassengerCreditCardAuthorizationFragment newInstance() {
        return new PassengerCreditCardAuthorizationFragment();
    }

    /**
     * The task is stored as a JSON string in the arguments bundle, so it survives fragment
     * recreation; onCreate parses it back.
     */
    public static PassengerCreditCardAuthorizationFragment newInstance(JSONObject task) {
        PassengerCreditCardAuthorizationFragment fragment = new PassengerCreditCardAuthorizationFragment();

        Bundle bundle = new Bundle();
        bundle.putString("task", task.toString());

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.credit_card_setting_title);

        if (getArguments() != null)
        {
            try {
                task = new JSONObject(getArguments().getString("task"));
                isAuthAndPay = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // onCreateView and auth both use mTaxiApp, so this assignment in onCreate must happen
        // before they run.
        mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());
        mTaxiApp.trackCommonScreenName("/passenger_credit_card_authorization");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passenger_credit_card_authorization_fragment, container, false);

        aq =  new AQuery(view);

        if (this.isAuthAndPay) {
            aq.id(R.id.text_fist_time_auth_and_pay_hint).visible();
            aq.id(R.id.text_auth_only_description).gone();
        } else {
            aq.id(R.id.text_fist_time_auth_and_pay_hint).gone();
            aq.id(R.id.text_auth_only_description).visible();
        }
        // Prefills the email from the stored user so the passenger usually only has to enter card
        // fields.
        aq.id(R.id.edit_email).text(mTaxiApp.getUser_2().getEmail());
        aq.id(R.id.btn_save).clicked(PassengerCreditCardAuthorizationFragment.this, "chkAction");
        aq.id(R.id.text_service_provider).clicked(PassengerCreditCardAuthorizationFragment.this, "openServiceProviderInfo");

        // Rewrites the card number as it is typed into groups like "1234-5678-9012-3456", ignoring
        // any non-digit the user types.
        aq.id(R.id.edit_credit_card_number).getEditText().addTextChangedListener(new TextWatcher() {
            private static final char DIVIDER = '-';
            // 16 digits and 3 dividers
            private static final int TOTAL_SYMBOLS = 19;
            private static final int TOTAL_DIGITS = 16;
            // divider after 4 digits
            private static final int DIVIDER_MODULO = 5;
            // Equals 4. In the digit array a divider follows every fourth digit, while in the
            // formatted text every fifth character is a divider.
            private static final int DIVIDER_POSITION = DIVIDER_MODULO - 1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no op  
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no op   
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reformats only when the text breaks the pattern. The replace below fires this
                // watcher again, and the recursion ends once the rewritten text passes the check.
                // Example: typing 5 after "1234" gives "12345", which fails at index 4 and is
                // rewritten to "1234-5".
                if (!isInputCorrect(s, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
                    s.replace(0, s.length(), buildCorrecntString(getDigitArray(s, TOTAL_DIGITS), DIVIDER_POSITION, DIVIDER));
                }
            }

            // Requires a length of at most totalSymbols. Indices 4, 9 and 14, where (i + 1) is a
            // multiple of dividerModulo, must hold the divider, and every other position must be a
            // digit. An empty string passes.
            private boolean isInputCorrect(Editable s, int totalSymbols, int dividerModulo, char divider) {
                boolean isCorrect = s.length() <= totalSymbols; // check size of entered string
                for (int i = 0; i < s.length(); i++) { // chech that every element is right
                    if (i > 0 && (i + 1) % dividerModulo == 0) {
                        isCorrect &= divider == s.charAt(i);
                    } else {
                        isCorrect &= Character.isDigit(s.charAt(i));
                    }
                }
                return isCorrect;
            }

            // Skips the digit slots that getDigitArray left as char 0. A divider follows digit
            // indices 3, 7 and 11, and the i < length - 1 test keeps one from following the
            // sixteenth digit. "123456789" becomes "1234-5678-9", and four digits become "1234-",
            // which passes the check.
            private String buildCorrecntString(char[] digits, int dividerPosition, char divider) {
                final StringBuilder formatted = new StringBuilder();

                for (int i = 0; i < digits.length; i++) {
                    if (digits[i] != 0) {
                        formatted.append(digits[i]);
                        if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                            formatted.append(divider);
                        }
                    }
                }

                return formatted.toString();
            }

            // Keeps the first size digits in order and drops everything else, including dividers
            // and any digits past the sixteenth; unused slots stay char 0.
            private char[] getDigitArray(final Editable s, final int size) {
                char[] digits = new char[size];
                int index = 0;
                for (int i = 0; i < s.length() && index < size; i++) {
                    char current = s.charAt(i);
                    if (Character.isDigit(current)) {
                        digits[index] = current;
                        index++;
                    }
                }
                return digits;
            }
        });

        aq.id(R.id.edit_month).getEditText().addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Moves focus to the year field once two characters are in the month field, so
                // only two-digit months advance automatically.
                String edt1 =  aq.id(R.id.edit_month).getText().toString();

                if(edt1.length() == 2)
                {
                    aq.id(R.id.edit_year).getEditText().requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        aq.id(R.id.edit_year).getEditText().addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String edt1 =  aq.id(R.id.edit_year).getText().toString();

                // Same auto-advance, this time from the year field to the CVC field.
                if(edt1.length() == 2)
                {
                    aq.id(R.id.edit_cvc_code).getEditText().requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    /**
     * Checks fields in screen order and stops at the first failure, showing a toast and focusing
     * that field. The card number must be the full 19-character formatted form, so all 16 digits
     * are needed. The month must be 1 to 12 and the year a number of at least 17. The CVC is not
     * checked here.
     */
    private boolean isDataOK(){
        String email = aq.id(R.id.edit_email).getText().toString().trim();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            Toast.makeText(getActivity(), R.string.email_error, Toast.LENGTH_SHORT).show();
            aq.id(R.id.edit_email).getEditText().requestFocus();

            return false;
        }

        if (aq.id(R.id.edit_credit_card_number).getText().toString().length() != 19){
            Toast.makeText(getActivity(), R.string.credit_card_number_error, Toast.LENGTH_SHORT).show();
            aq.id(R.id.edit_credit_card_number).getEditText().requestFocus();

            return false;
        }

        if (aq.id(R.id.edit_month).getText().toString().isEmpty()){
            Toast.makeText(getActivity(), R.string.month_error, Toast.LENGTH_SHORT).show();
            aq.id(R.id.edit_month).getEditText().requestFocus();

            return false;
        }else{
            int m = Integer.valueOf(aq.id(R.id.edit_month).getText().toString());
            if (m < 1 || m > 12) {
                Toast.makeText(getActivity(), R.string.month_error, Toast.LENGTH_SHORT).show();
                aq.id(R.id.edit_month).getEditText().requestFocus();
                return false;
            }
        }

        if (aq.id(R.id.edit_year).getText().toString().isEmpty()){
            Toast.makeText(getActivity(), R.string.year_error, Toast.LENGTH_SHORT).show();
            aq.id(R.id.edit_year).getEditText().requestFocus();

            return false;
        }else{
            int y = Integer.valueOf(aq.id(R.id.edit_year).getText().toString());
            if (y < 17) {
                Toast.makeText(getActivity(), R.string.year_error, Toast.LENGTH_SHORT).show();
                aq.id(R.id.edit_year).getEditText().requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Save button handler, reached through AQuery's by-name binding. It acts only after isDataOK
     * passes, then branches on isAuthAndPay.
     */
    public void chkAction() {
        if (!isDataOK()){
            return;
        }

        if (this.isAuthAndPay) {
            startAuthAndPayment();
        } else {
            auth();
        }
    }

    /**
     * Casts the host activity to PassengerActivity and passes it the task and the collected card
     * details. No request is made from this fragment on this path.
     */
    private void startAuthAndPayment() {
        ((PassengerActivity) getActivity())
                .startPaymentFragment(this.task, this.getInfo());
    }

    /**
     * Card number is sent without dividers. exp is year then month, the month padded to two
     * digits: "25" and "9" give "2509". Returns null if building the JSON fails.
     */
    private JSONObject getInfo() {
        JSONObject info = null;
        try {
            info = new JSONObject().put("email", aq.id(R.id.edit_email).getText().toString().trim())
                            .put("creditcard", aq.id(R.id.edit_credit_card_number).getText().toString().replace("-", ""))
                            .put("exp", aq.id(R.id.edit_year).getText().toString()
                                    + (aq.id(R.id.edit_month).getText().toString().length() == 1 ? "0" : "")
                                    + aq.id(R.id.edit_month).getText().toString())
                            .put("cvc", aq.id(R.id.edit_cvc_code).getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    private void auth() {
        // Shows a dialog that onPostLoading in the callback below closes once the request
        // finishes.
        showTransmittingDialog();

        JSONObject creditCard = getInfo();

        Log.d(TAG, "creditCard: auth request");

        // The endpoint is built from the current user id.
        String url = API.userCreditCardAuth(mTaxiApp.getUserId_2());

        // The card details built by getInfo go as request parameters through HttpUtil.toParams,
        // and the response is parsed as a JSONObject.
        aq.ajax(url , HttpUtil.toParams(creditCard), JSONObject.class
                ,new ApiCallbackV4(getActivity())
                {
                    @Override
                    public void onSuccess(String url, JSONObject jsonObject, AjaxStatus status) {
                        try {
                            Log.d(TAG, jsonObject.toString(2));

                            // On success the screen is popped and payment is enabled. If
                            // toString(2) throws while logging, neither of these steps runs.
                            requireActivity().getSupportFragmentManager().popBackStack();
                            mTaxiApp.setPassengerPaymentEnable(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onHttpError(AjaxStatus status) {
                        // The dialog text is built by HttpUtil.getSpgatewayErrorMessage from the
                        // HTTP status, with the generic bundle error string passed along.
                        showErrorDialog(HttpUtil.getSpgatewayErrorMessage(getString(R.string.dialog_bundle_error_msg), status));
                    }

                    @Override
                    public void onApiError(JSONObject jsonObject) {
                        // API-level errors are left entirely to ApiCallbackV4's own handling.
                        super.onApiError(jsonObject);
                    }

                    @Override
                    public void onPostLoading() {
                        super.onPostLoading();

                        // Closes the dialog opened at the start of auth after the request
                        // completes.
                        dismissTransmittingDialog();
                    }
                });
    }

    /**
     * The retry button only closes the dialog; the user resubmits with the save button.
     */
    private void showErrorDialog(String errorMsg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_bundle_error_title)
                .setMessage(errorMsg)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Called by name from the service provider text's click binding; it shows a fixed info message
     * with an OK button.
     */
    public void openServiceProviderInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.payment_service_provider_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }
}
