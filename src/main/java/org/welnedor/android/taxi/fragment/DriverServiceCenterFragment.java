/*
 * Presents a hub of driver service entries. Each row in the layout is bound by method name to a
 * handler. A handler either opens a web page through an ACTION_VIEW intent, shows a confirm dialog
 * before opening one, files a report through the application object, or asks the host activity to
 * switch fragments. onCreate caches the application and the current driver. onCreateView inflates
 * the layout and hides the system-message badge. onViewCreated binds the clicks and then decides
 * whether the badge should appear.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.manager.UnreadSystemMessageManager;
import org.welnedor.android.taxi.model.Driver;

public class DriverServiceCenterFragment extends BaseFragment {
    private static final String TAG = DriverServiceCenterFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;
    private Driver mDriver;
    private AQuery aq;

    public static DriverServiceCenterFragment newInstance() {
        return new DriverServiceCenterFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.service_center);
        mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());
        mTaxiApp.trackCommonScreenName("/Driver/Service_center");
        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_service_center, container, false);
        aq = new AQuery(view);
        // The badge starts hidden, and chkSystemMessageNotify in onViewCreated sets its final
        // state.
        aq.id(R.id.img_notification_system_message).invisible();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AQuery finds each handler by its method name through reflection, so renaming a handler
        // or making it non-public breaks that click at runtime. The report handler is bound twice:
        // once to the report row and once to the floating button.
        aq.id(R.id.donate).clicked(this, "settingDonate");
        aq.id(R.id.shopping).clicked(this, "shopping");
        aq.id(R.id.light_box).clicked(this, "applyLightBox");
        aq.id(R.id.holder_question).clicked(this, "question");
        aq.id(R.id.fb_invite).clicked(this, "fb_invite");
        aq.id(R.id.report).clicked(this, "report");
        aq.id(R.id.bulletin_board).clicked(this, "openBulletinBoard");
        aq.id(R.id.system_message).clicked(this, "openSystemMessage");
        aq.id(R.id.fab_report).clicked(this, "report");
        chkSystemMessageNotify();
    }

    /**
     * This cast needs the host to be a DriverActivity, which is narrower than the
     * DriverBaseActivity that settingDonate accepts.
     */
    public void openSystemMessage() {
        ((DriverActivity) getActivity()).startDriverSystemMessageListFragment();
    }

    /**
     * Each call builds a fresh manager from the context and asks it whether any system message is
     * unread. The badge is made invisible rather than gone, so it keeps its space in the layout.
     */
    private void chkSystemMessageNotify() {
        UnreadSystemMessageManager unreadSystemMessageManager = new UnreadSystemMessageManager(getContext());
        if (unreadSystemMessageManager.hasUnread()) {
            aq.id(R.id.img_notification_system_message).visible();
        } else {
            aq.id(R.id.img_notification_system_message).invisible();
        }
    }

    public void openBulletinBoard() {
        Log.d(TAG, "openBulletinBoard");
        // An ACTION_VIEW intent with an https URI lets the system pick whichever installed app
        // handles the link.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://line.me/ti/p/%40example"));
        startActivity(i);
    }

    public void fb_invite() {
        showInviteFBDialog();
    }

    /**
     * The dialog cannot be cancelled, so the driver must press a button. The positive button opens
     * the profile page, and the negative button only dismisses the dialog.
     */
    private void showInviteFBDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.invite_fb_title)
                .setMessage(R.string.invite_fb_message)
                .setCancelable(false);
        builder.setPositiveButton(R.string.invite_fb_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.facebook.com/profile.php?id=0000000000"));
                startActivity(i);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void report() {
        // Reporting is left to the application object, which receives a localized title and its
        // own device-info string.
        mTaxiApp.reportDriver(getString(R.string.about_report_title), mTaxiApp.getDeviceInfo(), getContext());
    }

    /**
     * This is the handler bound to the donate row. It opens the same menu as donate but only needs
     * a DriverBaseActivity host.
     */
    public void settingDonate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }

    public void question() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://help.example/faq/"));
        startActivity(i);
    }

    /**
     * This reaches the same donate menu as settingDonate, but the host must be a DriverActivity.
     */
    public void donate() {
        ((DriverActivity) getActivity()).startDonateMenuFragment();
    }

    public void shopping() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://shopee.tw/example.shop?tab=product"));
        startActivity(i);
    }

    public void applyLightBox() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // String.format fills two form fields with the driver's data: the first %s takes getName()
        // and the second takes getPlate(). Entries without "=" are sent empty. For example, a
        // plate ABC-1234 ends up as the value of the third entry parameter.
        i.setData(Uri.parse(String.format("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?entry.2065277814=%s&entry.1964583617&entry.1403113504=%s&entry.284363761",mDriver.getName(),mDriver.getPlate())));
        startActivity(i);
    }

}
