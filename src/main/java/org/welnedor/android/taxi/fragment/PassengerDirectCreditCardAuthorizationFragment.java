/*
 * Collects an email, card number, expiry and CVC, then either authorizes the card alone or hands
 * the data to a payment screen. The mode depends on whether a driver JSON argument was supplied
 * and parsed in onCreate. When it was, chkAction passes the driver and the collected fields to the
 * activity's direct payment fragment without any request here. Otherwise it POSTs the same fields
 * to the card authorization endpoint and pops the back stack on success. Text watchers keep the
 * card number in dash-separated groups of four and move focus from month to year to CVC. isDataOK
 * gates both paths, and getInfo builds the payload for both.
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

import java.util.Map;

public class PassengerDirectCreditCardAuthorizationFragment extends BaseFragment {
    protected static final String TAG = PassengerDirectCreditCardAuthorizationFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;
    private AQuery aq;
    /**
     * Set to true only when a driver argument parses in onCreate; it selects the hint text and
     * what chkAction does.
     */
    private boolean isAuthAndPay = false;
    /**
     * Kept only to pass on unchanged to startDirectPaymentFragment.
     */
    JSONObject driver;

    public static PassengerDirectCreditCardAuthorizationFragment newInstance() {
        return new PassengerDirectCreditCardAuthorizationFragment();
    }

    public static PassengerDirectCreditCardAuthorizationFragment newInstance(JSONObject driver) {
        PassengerDirectCreditCardAuthorizationFragment fragment = new PassengerDirectCreditCardAuthorizationFragment();

        Bundle bdl = new Bundle();
        // Stored as a string because a Bundle cannot hold a JSONObject; onCreate parses it back.
        bdl.putString("driver", driver.toString());
        fragment.setArguments(bdl);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.credit_card_setting_title);

        // If parsing throws, the exception is only printed, so the fragment stays in
        // authorize-only mode with driver null.
        if (getArguments() != null) {
            try {
                driver = new JSONObject(getArguments().getString("driver"));
                isAuthAndPay = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mTaxiApp = (TaxiApp)getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/passenger_direct_credit_card_authorization");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.passenger_credit_card_authorization_fragment, container, false);

        aq = new AQuery(v);
        if (isAuthAndPay) {
            aq.id(R.id.text_fist_time_auth_and_pay_hint).visible();
            aq.id(R.id.text_auth_only_description).gone();
        } else {
            aq.id(R.id.text_fist_time_auth_and_pay_hint).gone();
            aq.id(R.id.text_auth_only_description).visible();
        }
        // Prefills the email from the current user; the passenger can still edit it, and isDataOK
        // checks the edited value.
        aq.id(R.id.edit_email).text(mTaxiApp.getUser_2().getEmail());
        // Handlers are bound by method name, so chkAction and openServiceProviderInfo must stay
        // public, take no arguments and keep these names.
        aq.id(R.id.btn_save).clicked(this, "chkAction");
        aq.id(R.id.text_service_provider).clicked(this, "openServiceProviderInfo");

        aq.id(R.id.edit_credit_card_number).getEditText().addTextChangedListener(new TextWatcher() {

            // динамическое форматирование поля номера кредитной карты с добавлением
            // разделительных дефисов
            private static final char DIVIDER = '-';
            private static final int TOTAL_SYMBOLS = 19; // размер исходного ввода символов
            private static final int TOTAL_DIGITS = 16; // размер полученной строки (только цифры)
            private static final int DIVIDER_MODULO = 5; // каждый 5-й символ (дефис)
            // Group size used when rebuilding the text: a dash follows every fourth digit.
            // DIVIDER_MODULO, by contrast, is the stride of dashes in the formatted text.
            private static final int DIVIDER_POSITION = DIVIDER_MODULO - 1;


            @Override
            public void afterTextChanged(Editable editable) {
                // The text is rewritten only when it fails the check. replace triggers this
                // callback again, and the rebuilt text passes the check, so the loop ends. For
                // example, typing "12345" fails at index 4 and becomes "1234-5".
                if (!isInputCorrect(editable, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
                    editable.replace(0, editable.length(),
                            buildCorrecntString(getDigitArray(editable, TOTAL_DIGITS),
                                    DIVIDER_POSITION,
                                    DIVIDER
                            )
                    );
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            private boolean isInputCorrect(Editable s, int totalSymbols, int dividerModulo, char divider) {
                // The text may be shorter than 19 characters; only the characters already present
                // are checked.
                boolean isCorrect = s.length() <= totalSymbols; // проверка на размер строки ввода
                for (int i = 0; i<s.length(); i++) { // полный проход по строке, проверка на cоответствие
                    // Indices 4, 9 and 14 must hold the dash, and every other index must hold a
                    // digit; one mismatch makes the whole result false.
                    if (i > 0 && (i + 1) % dividerModulo == 0) { // вместо цифры - разделитель
                        isCorrect &= divider == s.charAt(i);
                    } else { // или цифра
                        isCorrect &= Character.isDigit(s.charAt(i));
                    }
                }
                return isCorrect;
            }

            private String buildCorrecntString(char[] digits, int dividerPosition, char divider) {
                final StringBuilder formatted = new StringBuilder();

                for (int i = 0; i<digits.length; i++) {
                    // Slots that were never filled hold the char value 0 and are skipped, so fewer
                    // than 16 digits gives a shorter string.
                    if (digits[i]!=0) {
                        formatted.append(digits[i]);
                        // A dash goes after the digits at indices 3, 7 and 11. The bound i < 15
                        // stops a dash after the sixteenth digit. Because the array always has 16
                        // slots, a dash is added right after the fourth digit even when no more
                        // digits follow.
                        if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                            formatted.append(divider);
                        }
                    }
                }

                return formatted.toString();
            }

            private char[] getDigitArray(final Editable s, final int size) {
                char[] digits = new char[size];
                int index = 0;
                // Non-digits are dropped, and copying stops after 16 digits, so extra pasted
                // digits are lost.
                for (int i = 0; i<s.length() && index<size; i++) {
                    char current = s.charAt(i);
                    if (Character.isDigit(current)) {
                        digits[index] = current;
                        index++;
                    }
                }
                return digits;
            }
        });

        aq.id(R.id.edit_month).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // автоматический переход в следущее окно после ввода двух цифр
                if(aq.id(R.id.edit_month).getText().toString().length() == 2)
                {
                    aq.id(R.id.edit_year).getEditText().requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        aq.id(R.id.edit_year).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // автоматический переход в следущее окно после ввода двух цифр
                if(aq.id(R.id.edit_year).getText().toString().length() == 2)
                {
                    aq.id(R.id.edit_cvc_code).getEditText().requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Checks the fields in screen order; the first failure shows a toast, focuses that field and
     * returns false, so later fields are not checked.
     */
    private boolean isDataOK() {
        String email = aq.id(R.id.edit_email).getText().toString().trim();
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.email_error, Toast.LENGTH_SHORT).show();
            aq.id(R.id.edit_email).getEditText().requestFocus();
            return false;
        }

        // 19 is the formatted length: 16 digits plus three dashes.
        if (aq.id(R.id.edit_credit_card_number).getText().toString().length() != 19) {
            Toast.makeText(getActivity(), R.string.credit_card_number_error, Toast.LENGTH_SHORT).show();
            aq.id(R.id.edit_credit_card_number).getEditText().requestFocus();
            return false;
        }

        if(aq.id(R.id.edit_month).getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.month_error, Toast.LENGTH_SHORT).show();
            aq.id(R.id.edit_month).getEditText().requestFocus();
            return false;
        } else {
            // Accepts 1 through 12 only, so "0" and "13" fail with the same message as an empty
            // field.
            int tempMonth = Integer.valueOf(aq.id(R.id.edit_month).getText().toString());
            if ((tempMonth < 1) || (tempMonth > 12)) {
                Toast.makeText(getActivity(), R.string.month_error, Toast.LENGTH_SHORT).show();
                aq.id(R.id.edit_month).getEditText().requestFocus();
                return false;
            }
        }

        if(aq.id(R.id.edit_year).getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.year_error, Toast.LENGTH_SHORT).show();
            aq.id(R.id.edit_year).getEditText().requestFocus();
            return false;
        } else {
            int tempYera = Integer.valueOf(aq.id(R.id.edit_year).getText().toString());
            // Two-digit year values below 17 are rejected; there is no upper bound.
            if (tempYera < 17) {
                Toast.makeText(getActivity(), R.string.year_error, Toast.LENGTH_SHORT).show();
                aq.id(R.id.edit_year).getEditText().requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Entry point for the save button; nothing is sent unless every check in isDataOK passes.
     */
    public void chkAction() {
        if(!isDataOK()) {
            return;
        }

        if (isAuthAndPay) {
            startAuthAndPayment();
        } else {
            auth();
        }
    }

    private void startAuthAndPayment() {
        PassengerActivity p = (PassengerActivity)getActivity();
        // No request is made here; the driver and the collected fields are passed to the payment
        // screen.
        p.startDirectPaymentFragment(driver, getInfo());
    }

    /**
     * Builds the payload from the current field text. The card number has its dashes stripped.
     * "exp" is year then a zero-padded month, so year "25" and month "3" give "2503". Returns null
     * if a put throws.
     */
    private JSONObject getInfo() {
        JSONObject info = null;
        try {
            info = new JSONObject()
                    .put("email", aq.id(R.id.edit_email).getText().toString().trim())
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
        showTransmittingDialog();
        JSONObject creditCard = getInfo();
        String url = API.userCreditCardAuth(mTaxiApp.getUserId_2());
        Map<String, Object> params = HttpUtil.toParams(creditCard);
        aq.ajax(url, params, JSONObject.class, new ApiCallbackV4(getActivity()){
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    // toString(2) declares JSONException, which is why the success path sits in a
                    // try; the back-stack pop and the payment flag are skipped if it throws.
                    Log.d(TAG, json.toString(2));
                    // Returns to the previous screen, then marks passenger payment as enabled on
                    // the app object.
                    requireActivity().getSupportFragmentManager().popBackStack();
                    mTaxiApp.setPassengerPaymentEnable(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                // Replaces the base error handling. For a 400 the error text is parsed as JSON,
                // and if it holds an "error" object, its "code" is appended on a new line. Any
                // other status, or an unparsable body, shows the generic message alone.
                String errorMsg = getString(R.string.dialog_bundle_error_msg);
                if (status.getCode() == 400) {
                    try {
                        JSONObject json = new JSONObject(status.getError());
                        JSONObject error = json.optJSONObject("error");
                        if (error != null) {
                            String errorCode = error.optString("code");
                            errorMsg+="\n"+errorCode;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showErrorDialog(errorMsg);
            }

            @Override
            public void onApiError(JSONObject json) {
                super.onApiError(json);
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // Closes the transmitting dialog opened at the start of auth.
                dismissTransmittingDialog();
            }
        });
    }

    /**
     * The retry button only dismisses the dialog; the passenger resubmits by pressing save again.
     */
    private void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_bundle_error_title)
                .setMessage(errorMsg)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void openServiceProviderInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.payment_service_provider_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
