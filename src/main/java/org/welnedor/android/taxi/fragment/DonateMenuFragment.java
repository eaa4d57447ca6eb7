/*
 * Donation menu screen in which each row hands off to a screen hosted by DriverActivity.
 * onViewCreated binds five rows to public methods by name. Four of those methods switch screens
 * directly. The subscription row first queries the driver's subscription and picks the subscribe
 * or info screen from the reply. The screen also underlines the intro link and opens a help page
 * when the intro title is tapped. Two further methods build an ATM contact dialog and a prefilled
 * external form from the driver's data.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.api.RxDialogApiCallback;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.API;

public class DonateMenuFragment extends BaseFragment {

    private final static String TAG = "DonateMenuFragment";

    private AQuery aq;
    private TaxiApp mTaxiApp;
    /**
     * Driver read once in onCreate; applyLightBox uses its name and plate.
     */
    private Driver mDriver;


    public static DonateMenuFragment newInstance() {
        final DonateMenuFragment f = new DonateMenuFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.donate_message);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Setting/DonateSetting");

        mDriver = mTaxiApp.getDriver();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.donate_menu_list, container, false);
        aq = new AQuery(v);


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each clicked call names a public method of this fragment that AQuery invokes by
        // reflection. Renaming or hiding one of those methods stops its row from working.
        aq.id(R.id.donate_single).clicked(
                this,
                "donate"
        );

        aq.id(R.id.donate_subscription).clicked(
                this,
                "getDonateSubscriptionStatus"
        );

        aq.id(R.id.donate_pending).clicked(
                this,
                "openDonatePendingFragment"
        );

        aq.id(R.id.donate_history).clicked(
                this,
                "donate_history"
        );

        aq.id(R.id.credit_card).clicked(
                this,
                "credit_card_info"
        );

        // OR-ing in the underline flag keeps whatever paint flags the text view already has.
        aq.id(R.id.text_donate_intro_link).getTextView().setPaintFlags(
                aq.id(R.id.text_donate_intro_link).getTextView().getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
        );

        // Makes links inside the intro text respond to taps rather than render as plain text.
        aq.id(R.id.text_donate_intro_link).getTextView().setMovementMethod(LinkMovementMethod.getInstance());

        // Tapping the title opens the help page in whichever app handles ACTION_VIEW for web
        // links.
        aq.id(R.id.text_donate_intro_title).clicked(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://help.example/faq/wg6uS5sw"));
                        startActivity(i);
                    }
                }
        );

    }

    public void openDonatePendingFragment() {

        ((DriverActivity) getActivity()).startDonatePendingListFragment();

    }

    public void credit_card_info() {
        ((DriverActivity) getActivity()).startCreditCardSettingFragment();
    }

    public void donate_history() {
        ((DriverActivity) getActivity()).startDonateHistoryListFragment();
    }

    public void donate() {
        ((DriverActivity) getActivity()).startDriverDonateSingleFragment();
    }

    /**
     * Asks the API for the driver's current subscription and chooses the next screen from the
     * reply.
     */
    public void getDonateSubscriptionStatus() {
        String url = API.format("https://api.example/api/v4/driver/{0}/subscription", mTaxiApp.getDriverId());

        AjaxCallback<JSONObject> cb = new RxDialogApiCallback(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                // The reply can arrive after the fragment has left its activity. Without this
                // check, the cast and screen switch below would run against a null activity.
                if (DonateMenuFragment.this.getActivity() == null) {
                    return;
                }

                // An empty object or a null amount means there is no subscription, so the
                // subscribe screen opens with 0. Otherwise the reply itself goes to the info
                // screen. Example: {"amount":null} opens subscribe, and {"amount":300} opens info.
                if (json.length() == 0 || json.isNull("amount")) {
                    ((DriverActivity) DonateMenuFragment.this.getActivity()).startDriverDonateSubscribeFragment(0);
                } else {
                    ((DriverActivity) DonateMenuFragment.this.getActivity()).startDriverDonateSubscriptionInfoFragment(json);
                }
            }
        };

        aq.ajax(url, JSONObject.class, cb);
    }

    /**
     * Shows a dialog whose positive button first dismisses it, then sends a report. The report
     * body is the device info followed directly by the driver info.
     */
    public void donateATM() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_donate_atm_title)
                .setMessage(R.string.dialog_donate_atm_msg)
                .setPositiveButton(R.string.dialog_donate_atm_contact, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        mTaxiApp.reportDriver(
                                getString(R.string.about_report_title),
                                mTaxiApp.getDeviceInfo()+mTaxiApp.getDriverInfo(),
                                getContext()
                        );
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens a web form in the browser with the driver's name and plate filled in as query values.
     * Uri.encode escapes spaces and reserved characters so that each value stays inside its own
     * parameter.
     */
    public void applyLightBox() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(String.format(
                "https://docs.google.com/forms/d/e/1FAIpQLSeFfRuVN065vuIJI6CB7rW1X-VgElzjGhWOJNSiGpHGtJlSWg/viewform?entry.2065277814=%s&entry.1964583617&entry.1403113504=%s&entry.284363761",
                Uri.encode(mDriver.getName()),
                Uri.encode(mDriver.getPlate())
        )));
        startActivity(i);
    }

}
