/*
 * Shared base for screens that read a phone number together with a calling-code picker. A subclass
 * calls initUI with its inflated view, then initCodes to fill the picker. validate reads the field
 * and the picker's selection, and the subclass's send is reached from the keyboard action. initUI
 * must run before initCodes or validate, because both use the fields it sets.
 */
package org.welnedor.android.taxi;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.welnedor.android.taxi.adapter.CountryAdapter;
import org.welnedor.android.taxi.util.Country;

/**
 * Base of the phone-number entry screens: a country picker (flag spinner) beside the number field.
 * validate() turns the entry into an international number such as "+886912345678"; the subclass
 * sends it in send(), which the keyboard's done key also calls.
 */
public abstract class BaseFlagFragment extends BaseFragment {

    /** ISO region and calling code of the countries offered, the default (Taiwan) first. */
    private static final Object[][] COUNTRIES = {
            {"TW", 886}, {"HK", 852}, {"MO", 853}, {"CN", 86}, {"JP", 81}, {"KR", 82}, {"SG", 65},
            {"MY", 60}, {"TH", 66}, {"VN", 84}, {"PH", 63}, {"ID", 62}, {"US", 1}, {"CA", 1},
            {"GB", 44}, {"AU", 61}, {"NZ", 64}};
    /**
     * Compared with Country.getCountryCode in validate to apply the mobile-only rule.
     */
    private static final int TAIWAN = 886;

    protected EditText mPhoneEdit;
    protected Spinner mCountrySpinner;
    protected CountryAdapter mCountryAdapter;

    protected abstract void send();

    protected void initUI(View view) {
        mPhoneEdit = (EditText) view.findViewById(R.id.phone);
        mCountrySpinner = (Spinner) view.findViewById(R.id.spinner);
        mCountryAdapter = new CountryAdapter(view.getContext());
        mCountrySpinner.setAdapter(mCountryAdapter);
        mPhoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Go both submit, and returning true consumes the action. Any other
                // action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    send();
                    return true;
                }
                return false;
            }
        });
    }

    /** Fills the picker and selects the SIM's country when it is offered, else the first. */
    protected void initCodes(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM region is upper-cased with a fixed locale to match the table. Without a
        // telephony service or SIM it is "", which matches no row, so index 0 stays selected.
        String sim = tm == null || tm.getSimCountryIso() == null ? "" : tm.getSimCountryIso().toUpperCase(Locale.US);
        // Clearing first lets initCodes run again without listing countries twice.
        mCountryAdapter.clear();
        int selected = 0;
        for (int i = 0; i < COUNTRIES.length; i++) {
            // Each row must hold a String then an Integer, or the casts throw ClassCastException.
            Country country = new Country(context, (String) COUNTRIES[i][0], (Integer) COUNTRIES[i][1]);
            mCountryAdapter.add(country);
            // US and CA share code 1 but differ by ISO region, so the match is by region, not by
            // code.
            if (country.getIso().equals(sim)) selected = i;
        }
        mCountrySpinner.setSelection(selected);
    }

    /**
     * The entered number in international form, or null when it is not a valid number. Spaces,
     * dashes, dots and brackets are ignored; a number typed with "+" keeps its own country code;
     * otherwise a leading trunk "0" is dropped and the picked country's code put in front. For
     * Taiwan only mobile numbers (09xx xxx xxx) are accepted, as the code is sent by SMS.
     */
    protected String validate() {
        // For example "0912-345 678" becomes "0912345678".
        String number = mPhoneEdit.getText().toString().replaceAll("[\\s().-]", "");
        if (number.startsWith("+")) {
            // The number must be a plus, a non-zero first digit and 7 to 14 more digits, so 9 to
            // 16 characters in all.
            return number.matches("\\+[1-9]\\d{7,14}") ? number : null;
        }
        Country country = (Country) mCountrySpinner.getSelectedItem();
        // No selection, any letter, or fewer than 6 or more than 14 digits all give null.
        if (country == null || !number.matches("\\d{6,14}")) return null;
        // Only one leading zero is removed: "0912345678" becomes "912345678".
        if (number.startsWith("0")) number = number.substring(1);
        // For 886 the national part must be 9 followed by eight digits, so a number such as
        // "0223456789" is refused.
        if (country.getCountryCode() == TAIWAN && !number.matches("9\\d{8}")) return null;
        String full = country.getCountryCodeStr() + number;
        // The code string and national digits together may not exceed 16 characters, the same
        // bound the plus branch allows.
        return full.length() <= 16 ? full : null;
    }

    protected void hideKeyboard(View view) {
        hideKeyboard(getActivity(), view);
    }
}
