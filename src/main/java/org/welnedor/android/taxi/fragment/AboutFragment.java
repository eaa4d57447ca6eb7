/*
 * Builds the about and settings screen. It shows the app version and wires each row to a handler
 * method by name through AQuery's clicked(this, name). Account rows appear only when the app holds
 * a user. Handlers open web pages or a share chooser, or ask the host activity to switch screens
 * by casting it to MainActivity or PassengerActivity, so those rows work only under a host of that
 * type. Logout calls the server first; only on success does it call the activity's logoutFacebook
 * and finish the activity.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.api.APIClient;
import org.welnedor.android.taxi.api.DialogApiCallback;
import org.welnedor.android.taxi.model.User;

import timber.log.Timber;

public class AboutFragment extends BaseFragment {

    private AQuery aq;
    private TaxiApp mTaxiApp;

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.choose_role_setting);

        // The application context is cast to TaxiApp, so the app's Application class must be
        // TaxiApp. Screen tracking, version, user data and reporting all go through it.
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();

        mTaxiApp.trackCommonScreenName("/About");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        aq = new AQuery(view);

        // Version name and version code fill the two placeholders of about_current_version.
        aq.id(R.id.version).text(getString(R.string.about_current_version, mTaxiApp.getVersionName(), mTaxiApp.getVersionCode()));
        // AQuery looks up the named public no-argument method by reflection when the view is
        // clicked, so renaming a handler breaks its row silently. The @Keep annotations stop
        // shrinking from removing or renaming the annotated handlers.
        aq.id(R.id.check).clicked(this, "check");
        aq.id(R.id.share).clicked(this, "share");
        aq.id(R.id.fb_fanpage).clicked(this, "fanpage");
        aq.id(R.id.diary).clicked(this, "diary");
        aq.id(R.id.report).clicked(this, "report");
        aq.id(R.id.holder_agree).clicked(this, "agreement");
        aq.id(R.id.holder_about).clicked(this, "aboutLicense");
        aq.id(R.id.product).clicked(this, "shopping");

        // Both payment rows start hidden and are shown again only in the logged-in branch below.
        aq.id(R.id.credit_card_info).clicked(this, "openCreditCardInfo").gone();
        aq.id(R.id.payment_history).clicked(this, "openPaymentHistory").gone();

        // A non-null user counts as logged in: login is hidden and the logout, profile and address
        // rows get handlers. Otherwise only login remains, and the account and payment rows are
        // gone.
        User user = mTaxiApp.getUser_2();
        if (user != null) {
            aq.id(R.id.login).clicked(this, "login").gone();
            aq.id(R.id.logout).clicked(this, "logout");
            aq.id(R.id.profile_edit).clicked(this, "profile_edit");
            aq.id(R.id.fav_address_edit).clicked(this, "fav_address_edit");

            aq.id(R.id.credit_card_info).visible();
            aq.id(R.id.payment_history).visible();
        } else {
            aq.id(R.id.login).clicked(this, "login");
            aq.id(R.id.logout).gone();
            aq.id(R.id.profile_edit).gone();
            aq.id(R.id.fav_address_edit).gone();

            aq.id(R.id.credit_card_info).gone();
            aq.id(R.id.payment_history).gone();
        }

        return view;
    }

    public void check() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.welnedor.android.taxi"));
        startActivity(intent);
    }

    @Keep
    public void report() {
        mTaxiApp.report(getString(R.string.about_report_title),
                mTaxiApp.getDeviceInfo(), getContext());
    }

    @Keep
    public void fanpage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.facebook.com/rideapp"));
        startActivity(intent);
    }

    @Keep
    public void diary() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://rideapp.example/rideapp/category/%E5%B0%8F%E9%BB%83%E6%97%A5%E8%A8%98/"));
        startActivity(intent);
    }

    @Keep
    public void login() {
        ((MainActivity) getActivity()).startLoginFragment(null, 0, true);
    }

    @Keep
    public void logout() {
        // The callback is built with the activity. Only onSuccess is overridden, so the Facebook
        // logout and finish() run only after the server accepts the logout.
        new APIClient(getActivity()).userLogout(mTaxiApp.getUserId_2(), new DialogApiCallback(getActivity()){
            @Override
            public void onSuccess(String response, JSONObject json, AjaxStatus status) {

                Timber.d("User logout success");

                ((MainActivity)getActivity()).logoutFacebook(getActivity());

                // Finishing the activity removes this screen along with the host that showed it.
                getActivity().finish();
            }
        });

    }

    @Keep
    public void profile_edit() {
        ((MainActivity) getActivity()).startProfileFragment();
    }


    /**
     * This handler and the two payment handlers cast the host to PassengerActivity, while the
     * others cast it to MainActivity.
     */
    @Keep
    public void fav_address_edit() {
        ((PassengerActivity) getActivity()).startFavLocationListFragmentEdit();
    }


    @Keep
    public void aboutLicense () {
        ((MainActivity) getActivity()).startPassengerGuidePagerFragment(true);
    }

    @Keep
    public void agreement() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://rideapp.example/rideapp/terms_of_service/"));
        startActivity(intent);

    }

    @Keep
    public void share() {
        // Sends the share link as plain text through a chooser titled with service_share, so the
        // user can pick any app that handles ACTION_SEND.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://rideapp.example/share/android");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.service_share)));
    }

    @Keep
    public void shopping() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://shopee.tw/rideapp.shop"));
        startActivity(intent);
    }

    @Keep
    public void openCreditCardInfo () {
        ((PassengerActivity) getActivity()).startCreditCardSettingFragment();
    }

    @Keep
    public void openPaymentHistory () {
        ((PassengerActivity) getActivity()).startPaymentHistoryListFragment();
    }
}
