/*
 * Walks a new driver through three pages (intro, battery-optimization exemption, Q&A), tracked by
 * an integer step that setStepView maps to one visible page. next advances the step and skips the
 * battery page when the app is already exempt; while the app is not exempt, it stops on that page
 * with a dialog. The exemption request opens the system settings screen, and a granted result
 * re-enters next. Stepping past the last page marks the guide as viewed in shared preferences and
 * restarts the activity.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class DriverGuideFragment extends BaseFragment {

    private static final String TAG = DriverGuideFragment.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the return from the exemption
     * settings screen.
     */
    private static final int RESULT_IGNORE_OPTIMIZATION_REQUEST = 10050;

    private TaxiApp mTaxiApp;
    private AQuery aq;
    /**
     * Page index from 0 to 2; any larger value makes setStepView end the guide.
     */
    private int step;
    private final int GUIDE_STEP_INTRO = 0;
    private final int GUIDE_STEP_BATTERY = 1;
    private final int GUIDE_STEP_QA = 2;

    public static DriverGuideFragment newInstance() {
        DriverGuideFragment f = new DriverGuideFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowActionBar(false);

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();

        mTaxiApp.trackCommonScreenName("/DriverGuide");

        step = GUIDE_STEP_INTRO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_guide_fragment, container, false);

        aq = new AQuery(view);
        // AQuery finds these handlers by name through reflection, so next,
        // ignoreBatteryOptimizeDialog and question must stay public with these names.
        aq.id(R.id.btn_next).clicked(this, "next");
        aq.id(R.id.btn_add_whitelist).clicked(this, "ignoreBatteryOptimizeDialog");
        aq.id(R.id.btn_qa).clicked(this, "question");

        setStepView();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void next() {
        // On the battery page without an exemption, the press does not advance; the dialog lets
        // the user skip or retry.
        if (step == GUIDE_STEP_BATTERY && !isIgnoreBatteryOptimizeStatus()) {
            openIgnoreBatteryOptimizeDialog();
            return;
        }
        step++;
        // Trace: from intro (0), step becomes 1; if the app is already exempt it becomes 2, and
        // the battery page is never shown.
        if (step == GUIDE_STEP_BATTERY) {
            if (isIgnoreBatteryOptimizeStatus()) {
                step++;
            }
        }
        setStepView();
    }

    private void setStepView() {
        Log.d(TAG, "step:" + step);
        switch (step) {
            case GUIDE_STEP_INTRO:
                aq.id(R.id.driver_guide_page_1).visible();
                aq.id(R.id.driver_guide_page_2).gone();
                aq.id(R.id.driver_guide_page_3).gone();
                break;
            case GUIDE_STEP_BATTERY:
                aq.id(R.id.driver_guide_page_1).gone();
                aq.id(R.id.driver_guide_page_2).visible();
                aq.id(R.id.driver_guide_page_3).gone();
                break;
            case GUIDE_STEP_QA:
                aq.id(R.id.driver_guide_page_1).gone();
                aq.id(R.id.driver_guide_page_2).gone();
                aq.id(R.id.driver_guide_page_3).visible();
                aq.id(R.id.btn_next).text(R.string.start_to_use);
                break;
            default:
                // Reached when next moves from the QA page (2) to 3.
                quit();
                break;
        }
    }

    private boolean isIgnoreBatteryOptimizeStatus() {
        String packageName = getActivity().getPackageName();
        PowerManager pm =
            (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Advances only once the app is exempt; if the user declined, the battery page stays and
        // the next press opens the dialog.
        if (requestCode == RESULT_IGNORE_OPTIMIZATION_REQUEST && isIgnoreBatteryOptimizeStatus()) {
            Toast.makeText(getActivity(), R.string.ignore_battery_optimize_success, Toast.LENGTH_SHORT).show();
            next();
        }
    }

    public void ignoreBatteryOptimizeDialog() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        startActivityForResult(intent, RESULT_IGNORE_OPTIMIZATION_REQUEST);
    }

    private void openIgnoreBatteryOptimizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_ignore_battery_optimize_message)
            .setPositiveButton(R.string.skip_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Skipping goes straight to the QA page without checking the exemption
                        // again.
                        step++;
                        setStepView();
                    }
                }
            )
            .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry only closes the dialog, leaving the user on the battery page to press
                    // the whitelist button again.
                    dialog.dismiss();
                }
            });
        builder.create().show();
    }

    private void quit() {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the flag is already readable when the activity restarts.
        getActivity().getSharedPreferences("driver_guide", Context.MODE_PRIVATE).edit().putBoolean("isViewed", true).apply();

        getActivity().finish();
        getActivity().startActivity(getActivity().getIntent());
    }

    public void question() {
        Intent qaIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.example/faq/ieW9asCu"));
        startActivity(qaIntent);
    }
}
