/*
 * Hosts a web page, loaded in a WebView, that adds a card to the driver's wallet, and turns the
 * page's script callbacks into native navigation. onViewCreated sets up the WebView, exposes
 * WebAppInterface to the page as "Android", and loads the wallet URL built from the driver id with
 * extra request headers. The page answers through onSuccess or onError, which switch to the UI
 * thread and act only while the WebView shows a page on the wallet host. They then pop this
 * fragment and open the payment check screen, go back, or show a failure dialog. isBundleHost is
 * the shared host test for these callbacks and for link routing.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class PaymentBundleFragment extends BaseFragment {
    protected static final String TAG = PaymentBundleFragment.class
            .getSimpleName();
    private TaxiApp mTaxiApp;
    private AQuery aq;

    private WebView wv;

    /**
     * Page script calls these methods as Android.onError(...) and Android.onSuccess(...). Bridge
     * calls arrive off the UI thread, so each one posts its work with runOnUiThread before
     * touching fragments or views.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void onError(final String data) {
            Log.d(TAG, "onError:" + data);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Calls made while a page from another host is showing are dropped, so only
                    // the wallet host can move the app on.
                    if (!isBundleHost(wv.getUrl()))
                        return;
                    // The fragment is popped first. The dialog is then built on the activity,
                    // which stays alive after the pop.
                    getActivity().getSupportFragmentManager().popBackStack();
                    showPayFailDialog(data);
                }
            });
        }

        @JavascriptInterface
        public void onSuccess(final String data) {
            Log.d(TAG, "onSuccess:" + data);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!isBundleHost(wv.getUrl()))
                        return;
                    getActivity().getSupportFragmentManager().popBackStack();

                    Bundle bundle = getArguments();
                    // A missing "amount" reads as 0. Only a positive amount leads to the payment
                    // check; with 0 the activity simply goes back a further step.
                    int amount = bundle.getInt("amount", 0);
                    if (amount > 0) {
                        try {
                            // The page data must be JSON holding a "card" object. For
                            // {"card":{...}}, only the inner object is stored as "data" in the
                            // same arguments bundle passed on. If parsing fails, the trace is
                            // printed and nothing else happens, after this fragment has already
                            // been popped.
                            bundle.putString("data",
                                    new JSONObject(data).getJSONObject("card")
                                            .toString());
                            ((DriverActivity) getActivity())
                                    .startPaymentCheckFragment(bundle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * The arguments bundle is read later by onSuccess for "amount" and is also forwarded to the
     * payment check screen.
     */
    public static PaymentBundleFragment newInstance(Bundle bundle) {
        PaymentBundleFragment fragment = new PaymentBundleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wallet_card_bundle);
        // The app object must be set here because building the wallet URL later needs its driver
        // id.
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/wallet_bundle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_bundle_fragment,
                container, false);
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getBundleUrl();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // JavaScript must be enabled for the page and for the "Android" bridge. Support for
        // multiple windows goes with the onCloseWindow handling below.
        WebSettings webSettings = aq.id(R.id.wv).getWebView().getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        wv = aq.id(R.id.wv).getWebView();
        wv.clearCache(true);

        // These headers go with the first load and with every wallet-host link re-loaded in
        // shouldOverrideUrlLoading.
        final Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("ACCEPT", "text/html");
        extraHeaders.put("x-findtaxi-api-key", "YOUR_API_KEY");
        wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar shown in onPageStarted is hidden again once each page finishes.
                aq.id(R.id.progressBar).gone();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                // Links to other hosts return false, so the WebView loads them itself without the
                // extra headers. Wallet-host links are re-loaded here with the headers, and
                // returning true cancels the default load.
                if (!isBundleHost(url)) {
                    return false;
                }
                wv.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted loading URL: " + url);
                aq.id(R.id.progressBar).visible();
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

            // When the page closes its window, for example with window.close(), this fragment is
            // popped.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                Log.d(TAG, "Window close");
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        wv.loadUrl(getBundleUrl(), extraHeaders);
    }

    private String getBundleUrl() {
        // The {0} placeholder is replaced with the driver id from the app object.
        return MessageFormat.format("https://app.example/api/v4/driver/{0}/wallet/add",
                mTaxiApp.getDriverId());
    }

    private boolean isBundleHost(String url) {
        // A null URL, or one without a host, gives false. Hosts are compared case-insensitively,
        // so "APP.EXAMPLE" matches, while a subdomain such as "pay.app.example" does not.
        String urlHost = url != null ? Uri.parse(url).getHost() : null;
        String bundleHost = Uri.parse(getBundleUrl()).getHost();
        return urlHost != null && urlHost.equalsIgnoreCase(bundleHost);
    }

    private void showPayFailDialog(String data) {
        try {
            JSONObject item = new JSONObject(data);
            // optString returns an empty string for a missing key, so the dialog may show only the
            // fixed message with an empty second line.
            String code = item.optString("code");
            String message = item.optString("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_pay_fail_title)
                    .setMessage(getString(R.string.dialog_pay_fail_message)
                            + "\n" + message)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
