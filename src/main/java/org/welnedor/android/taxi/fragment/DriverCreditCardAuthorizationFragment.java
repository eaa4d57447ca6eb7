/*
 * Hosts a WebView that loads the current driver's add-card page from the backend and turns the
 * page's JavaScript callbacks into navigation. Requests to the backend host over https get the
 * extra headers again, and other URLs load without them. The page reports results through the
 * object exposed as "Android". On success with a positive "amount" argument, the card JSON is
 * added to the arguments and handed to DriverActivity. On error, a failure dialog is shown.
 */
package org.welnedor.android.taxi.fragment;

import android.annotation.SuppressLint;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;

public class DriverCreditCardAuthorizationFragment extends BaseFragment {
    protected static final String TAG = DriverCreditCardAuthorizationFragment.class.getSimpleName();

    /**
     * Set in onCreate and read whenever the backend URL is built, so it must exist before
     * onViewCreated runs.
     */
    private TaxiApp mTaxiApp;

    private AQuery aq;
    /**
     * Assigned in onViewCreated and read later from the JavaScript callbacks to check the current
     * page URL.
     */
    private WebView wv;

    public DriverCreditCardAuthorizationFragment() {
    }

    /**
     * The args may carry an int "amount" that onSuccess reads, and onSuccess also writes a "data"
     * entry into this same bundle.
     */
    public static DriverCreditCardAuthorizationFragment newInstance(Bundle args) {
        DriverCreditCardAuthorizationFragment fragment = new DriverCreditCardAuthorizationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.credit_card_authorization);

        // The cast assumes the application object is a TaxiApp and throws ClassCastException
        // otherwise.
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/driver_credit_card_authorization");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.credit_card_authorization_fragment, container, false);
        // Binding AQuery to the inflated root lets later id lookups find both the WebView and the
        // progress bar.
        aq = new AQuery(view);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String url = getCreditCardAuthUrl();

        // Cookies set by the page are kept for the navigations that follow.
        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings webSettings = aq.id(R.id.wv).getWebView().getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Together with automatic window opening, this lets the page open and close windows, and a
        // close pops this fragment in onCloseWindow.
        webSettings.setSupportMultipleWindows(true);

        wv = aq.id(R.id.wv).getWebView();
        // Passing true also removes disk-cached files, so the page is fetched fresh.
        wv.clearCache(true);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("ACCEPT", "text/html");
        extraHeaders.put("x-findtaxi-api-key","YOUR_API_KEY");
        // The page's script can call window.Android.onSuccess and window.Android.onError, which
        // map to the WebAppInterface methods.
        wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");


        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                if (isBackendUrl(url)) {
                    wv.loadUrl(url, extraHeaders);
                } else {
                    wv.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted loading URL: " + url);
                aq.id(R.id.progressBar).visible();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                aq.id(R.id.progressBar).gone();
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);

                Log.d(TAG, "Window close");
                // A page-initiated window.close() removes this fragment from the back stack.
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        wv.loadUrl(getCreditCardAuthUrl(), extraHeaders);
    }

    private String getCreditCardAuthUrl() {
        // Builds the wallet-add URL from the current driver id, and isBackendUrl reuses it to get
        // the backend host.
        String cardAuthUrl = API.format("https://backend.example/api/v4/driver/{0}/wallet/add", mTaxiApp.getDriverId());

        return cardAuthUrl;
    }

    /**
     * The host comparison ignores case, and a null URL or one without a host gives false.
     */
    private boolean isBackendUrl(String url) {
        if (url == null)
            return false;
        Uri target = Uri.parse(url);
        String host = target.getHost();
        String apiHost = Uri.parse(getCreditCardAuthUrl()).getHost();
        return host != null && host.equalsIgnoreCase(apiHost)
                && "https".equalsIgnoreCase(target.getScheme());
    }

    private void showPayFailDialog(String json) {
        try {
            JSONObject error = new JSONObject(json);
            // optString returns an empty string for a missing key, so the dialog then shows only
            // the base message.
            String code = error.optString("code");
            String message = error.optString("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_pay_fail_title)
                    .setMessage(getString(R.string.dialog_pay_fail_message) + "\n" + message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } catch (JSONException e) {
            // If the JSON is malformed, no dialog is shown and only the stack trace is logged.
            e.printStackTrace();
        }
    }


    /**
     * An inner class, so its callbacks can reach wv, isBackendUrl and the fragment arguments.
     * JavaScript interface methods run off the UI thread, which is why each one posts its work
     * with runOnUiThread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void onError(final String json) {
            Log.d(TAG, "onError:" + json);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Callbacks are ignored unless the WebView is currently showing an https page
                    // on the backend host.
                    if (!isBackendUrl(wv.getUrl()))
                        return;
                    requireActivity().getSupportFragmentManager().popBackStack();

                    showPayFailDialog(json);
                }
            });
        }

        @JavascriptInterface
        public void onSuccess(final String json) {
            Log.d(TAG, "onSuccess:" + json);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!isBackendUrl(wv.getUrl()))
                        return;
                    requireActivity().getSupportFragmentManager().popBackStack();

                    Bundle args = getArguments();
                    // A missing amount defaults to 0 and takes the else branch.
                    int chargeAmount = args.getInt("amount", 0);

                    if (chargeAmount > 0) {
                        try {
                            JSONObject data = new JSONObject(json);
                            // getJSONObject throws if "card" is absent, and the catch then leaves
                            // the donate check unstarted.
                            JSONObject card = data.getJSONObject("card");

                            // The card object is stored as a JSON string under "data" in the
                            // original arguments, which are forwarded as-is.
                            args.putString("data", card.toString());
                            ((DriverActivity) getActivity()).startDonateCheckFragment(args);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }
    }

}
