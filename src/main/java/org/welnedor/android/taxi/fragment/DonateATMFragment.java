/*
 * Shows ATM transfer details for a donation, taken from a JSON object. The object travels in the
 * arguments as a string and is parsed back in onCreate. The bank code and virtual account number
 * come from the nested "atm" object, and tapping either copies its value to the clipboard. The
 * amount and the deadline come from the top level.
 */
package org.welnedor.android.taxi.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class DonateATMFragment extends BaseFragment {
    private static final String TAG = "DonateATMFragment";

    private AQuery aq;
    private JSONObject data;
    private TaxiApp mTaxiApp;

    /**
     * Bundle has no JSONObject type, so the JSON is stored as its string form and kept with the
     * arguments across fragment recreation.
     */
    public static DonateATMFragment newInstance(JSONObject data) {
        DonateATMFragment fragment = new DonateATMFragment();
        Bundle args = new Bundle();
        args.putString("data", data.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.donate_atm);

        try {
            // Parsed from the arguments string every time the fragment is created. If parsing
            // fails, the stack trace is printed and data keeps its previous value.
            data = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();

        mTaxiApp.trackCommonScreenName(TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle info) {
        View view = inflater.inflate(R.layout.donate_atm_info_fragment, container, false);
        aq = new AQuery(view);

        // Final so the click listeners can read it. optString returns an empty string for a
        // missing key, so absent fields show blank text instead of throwing.
        final JSONObject atmObj = data.optJSONObject("atm");

        aq.id(R.id.text_bank_code).text(atmObj.optString("BankCode")).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(getString(R.string.donate_atm_bank), atmObj.optString("BankCode"));
            }
        });
        aq.id(R.id.text_atm_account).text(atmObj.optString("VACCNo")).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(getString(R.string.donate_atm_account), atmObj.optString("VACCNo"));
            }
        });
        aq.id(R.id.text_amount).text(data.optString("amount"));
        // optLong gives 0 when expire_at is absent, and that 0 is still passed to
        // getDonateExpireDate for formatting.
        aq.id(R.id.text_deadline).text(TimeDateFormat.getDonateExpireDate(data.optLong("expire_at")));

        return view;
    }

    /**
     * Replaces the system's primary clip with the text under the given label, then shows the short
     * "copied" toast so the tap has visible feedback.
     */
    private void copyText(String label, String text) {

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
