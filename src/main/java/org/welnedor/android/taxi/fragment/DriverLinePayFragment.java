/*
 * Runs a payment authorization by loading a web page with extra request headers in an embedded
 * WebView while also opening an external payment app through an intent. The amount and both URLs
 * come from the arguments. The page reports its outcome through a JavaScript object named Android.
 * Success adds the amount to the app's donation total, closes this screen, shows a success dialog
 * and opens the donation history, while an error closes the screen and shows the page's message.
 * Header injection and both callbacks act only when the page's host matches the host of webUrl.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class DriverLinePayFragment extends BaseFragment {
    protected static final String TAG = DriverLinePayFragment.class.getSimpleName();
    private AQuery aq;
    private TaxiApp mTaxiApp;
    private WebView wv;
    /**
     * Added to the donation total on success; Bundle.getInt yields 0 when the key is absent.
     */
    private int amount;
    private String appUrl;
    private String webUrl;

    public static DriverLinePayFragment newInstance(Bundle arguments) {
        DriverLinePayFragment f = new DriverLinePayFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.credit_card_authorization);

        amount = getArguments().getInt("amount");
        appUrl = getArguments().getString("appUrl");
        webUrl = getArguments().getString("webUrl");

        mTaxiApp = (TaxiApp) requireActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/driver_credit_card_authorization");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.credit_card_authorization_fragment, container, false);
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings webSettings = aq.id(R.id.wv).getWebView().getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);

        wv = aq.id(R.id.wv).getWebView();
        wv.clearCache(true);

        // Sent with the first load and with every same-host navigation, since
        // shouldOverrideUrlLoading reloads those URLs with these headers.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("ACCEPT", "text/html");
        extraHeaders.put("x-findtaxi-api-key", "YOUR_API_KEY");

        wv.addJavascriptInterface(new WebAppInterface(requireActivity()), "Android");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                aq.id(R.id.progressBar).gone();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "@@shouldOverrideUrlLoading: " + url);

                // Example: with webUrl on host H, a link to H (in any letter case) is reloaded
                // here with the headers; a link to another host returns false, and the WebView
                // loads it itself without them.
                if (!isWebUrlHost(url)) {
                    return false;
                }

                wv.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "@@onPageStarted loading URL: " + url);
                aq.id(R.id.progressBar).visible();
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            //Handle close pop-up
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                Log.d(TAG, "Window close");
                // requireActivity throws when the fragment is detached, hence the isAdded guard
                // before popping.
                if (isAdded())
                    requireActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });


        // The page is loaded before the app is launched, so a failed launch still leaves the page
        // on screen.
        wv.loadUrl(webUrl, extraHeaders);
        // Open Line Pay APP
        launchUri(appUrl);
    }

    /**
     * Compares hosts without regard to case; a null url, a null webUrl or a URL without a host
     * gives false, which blocks header injection and both JavaScript callbacks.
     */
    private boolean isWebUrlHost(String url) {
        if (url == null || webUrl == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(webUrl).getHost());
    }

    /**
     * A null appUrl launches nothing; when no activity handles the URI, the failure is logged and
     * only the web page remains.
     */
    private void launchUri(String uri) {
        if (uri == null) {
            return;
        }
        Uri webpage = Uri.parse(uri);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
        try {
            startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to open payment URI", e);
        }
    }

    /**
     * Page scripts reach this object as Android. Methods marked JavascriptInterface run on a
     * WebView background thread, so each one posts its work to the UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        // API callback from webview

        @JavascriptInterface
        public void onSuccess(final String data) {
            Log.d(TAG, "@@onSuccess:" + data);

            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // WebView methods such as getUrl must be called on the UI thread, so the host
                    // check happens inside the posted runnable.
                    if (!isWebUrlHost(wv.getUrl())) {
                        return;
                    }
                    addDonateSum();
                    // Remove driver line pay fragment
                    if (isAdded()) {
                        DriverActivity activity = (DriverActivity) requireActivity();
                        // The dialog is built on the activity context, so removing this fragment
                        // right after it does not take the dialog with it.
                        showPaySuccessDialog();
                        activity.getSupportFragmentManager().popBackStack();
                        activity.getOnBackPressedDispatcher().onBackPressed();
                        activity.getOnBackPressedDispatcher().onBackPressed();

                        activity.getDriverProfile();
                        activity.startDonateHistoryListFragment();
                    }
                }
            });

        }

        @JavascriptInterface
        public void onError(final String data) {
            Log.d(TAG, "@@onError:" + data);

            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Outside webUrl's host or once detached, an error is only logged.
                    if (isAdded() && isWebUrlHost(wv.getUrl())) {
                        //Remove driver line pay fragment
                        requireActivity().getSupportFragmentManager().popBackStack();

                        // Show fail dialog
                        showPayFailDialog(data);
                    }
                }
            });
        }
    }

    /**
     * The message field is appended on a new line after the fixed failure text; data that is not a
     * JSON object shows no dialog.
     */
    private void showPayFailDialog(String data) {
        try {
            JSONObject json = new JSONObject(data);
            json.optString("code");
            String message = json.optString("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.dialog_pay_fail_title)
                    .setMessage(getString(R.string.dialog_pay_fail_message) + "\n" + message)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
            builder.create().show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addDonateSum() {
        // Example: a total of 500 and an amount of 300 give 800, which is stored back through
        // TaxiApp.
        mTaxiApp.setDonateSum(mTaxiApp.getDonateSum() + amount);
    }

    private void showPaySuccessDialog() {
        // Inflated with a null parent because the dialog supplies the container for its view.
        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_donate_success, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


}
