/*
 * Runs a card authorization page in a WebView that loads link with extra headers; the page reports
 * back through the "Android" JavaScript bridge. Results count only while the WebView's current URL
 * shares link's host. On success it pops two back-stack entries, opens payment history when
 * isDirectPay is set, and shows a success dialog. On error it pops one entry and shows a failure
 * dialog built from the page's JSON. A page closing its window also pops this fragment.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class PassengerCreditCard3DWebFragment extends BaseFragment {
    protected static final String TAG = PassengerCreditCard3DWebFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;
    private AQuery aq;

    private String link;
    private boolean isDirectPay;
    /**
     * Leaves link null and isDirectPay false.
     */
    public static PassengerCreditCard3DWebFragment newInstance() {
        PassengerCreditCard3DWebFragment fragment = new PassengerCreditCard3DWebFragment();
        return fragment;
    }

    public static PassengerCreditCard3DWebFragment newInstance(String link, boolean isDirectPay) {
        PassengerCreditCard3DWebFragment fragment = new PassengerCreditCard3DWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        bundle.putBoolean("isDirectPay", isDirectPay);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pay_required_3d_title);

        // Arguments are optional; without them link and isDirectPay keep their defaults.
        if (getArguments() != null) {
            link = getArguments().getString("link");
            isDirectPay = getArguments().getBoolean("isDirectPay");
        }
        Log.d(TAG, "link:" + link + " isDirectPay:" + isDirectPay);

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/passenger_credit_card_authorization");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.credit_card_authorization_fragment, container, false);
        aq = new AQuery(view);
        return view;
    }

    private WebView wv;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cookies are accepted for WebViews, so pages in the flow can set and send them across
        // redirects.
        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings webSettings = aq.id(R.id.wv).getWebView().getSettings();
        // JavaScript must be on for the page to call the Android bridge; file access is turned
        // off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);

        wv = aq.id(R.id.wv).getWebView();
        // Clearing the cache, disk files included, makes each visit fetch the page anew.
        wv.clearCache(true);

        // These headers go only to URLs on link's host: the initial load, and navigations that
        // isLinkHost accepts.
        final Map extraHeaders = new HashMap();
        extraHeaders.put("ACCEPT", "text/html");
        extraHeaders.put("x-findtaxi-api-key", "YOUR_API_KEY");
        // Exposes WebAppInterface to page scripts as window.Android; its onSuccess and onError
        // decide the outcome.
        wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                aq.id(R.id.progressBar).gone();
            }

            // Every navigation is loaded here, and true is returned so the WebView does not load
            // it a second time. Same-host URLs get the extra headers; others go without them.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                if (isLinkHost(url)) {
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
        });

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            // Runs when the page asks to close its window; popping the fragment returns the user
            // to the previous screen.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                Log.d(TAG, "Window close");
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        };

        wv.setWebChromeClient(webChromeClient);
        wv.loadUrl(link, extraHeaders);
    }

    /**
     * Bridge methods run on a WebView background thread, so both switch to the UI thread before
     * touching the fragment or the WebView.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void onSuccess(final String data) {
            Log.d(TAG, "onSuccess:" + data);
            Log.d(TAG, "link:" + link + " isDirectPay:" + isDirectPay);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Drops the call unless the current page is on link's host, so calls made
                    // while another site's page is shown have no effect.
                    if (!isLinkHost(wv.getUrl()))
                        return;
                    // Two pops remove this page and the entry below it. Payment history is then
                    // opened only for direct payments, and the success dialog shows either way.
                    requireActivity().getSupportFragmentManager().popBackStack();
                    requireActivity().getSupportFragmentManager().popBackStack();
                    if(isDirectPay)
                        ((PassengerActivity) getActivity()).startPaymentHistoryListFragment();

                    showPaySuccessDialog();
                }
            });
        }

        @JavascriptInterface
        public void onError(final String data) {
            Log.d(TAG, "onError:" + data);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!isLinkHost(wv.getUrl()))
                        return;
                    // One pop returns to the previous screen, where the failure dialog appears.
                    requireActivity().getSupportFragmentManager().popBackStack();
                    showAuthorizationFailDialog(data);
                }
            });
        }
    }

    private boolean isLinkHost(String url) {
        // Compares hosts case-insensitively; a null URL, a URL without a host, or a null link all
        // give false.
        String host = url != null ? Uri.parse(url).getHost() : null;
        String linkHost = link != null ? Uri.parse(link).getHost() : null;
        return host != null && host.equalsIgnoreCase(linkHost);
    }

    private void showAuthorizationFailDialog(String data) {
        String message = getString(R.string.dialog_pay_fail_message);
        String title = getString(R.string.dialog_pay_fail_title);
        try {
            JSONObject jsonData = new JSONObject(data);
            JSONObject jsonError = jsonData.optJSONObject("error");

            // The message is the nested error's "message" when that key exists, else the error's
            // "status", else the default text; e.g. {"error":{"status":"S"}} shows S.
            if (jsonError != null && jsonError.has("spgateway_error")) {
                JSONObject spgatewa_error = jsonError.optJSONObject("spgateway_error");
                message = spgatewa_error.optString("message");
            } else if (jsonError != null) {
                message = jsonError.optString("status");
            }

            // The dialog is built inside the try, so data that is not valid JSON shows no dialog
            // and only prints the exception.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The retry button only dismisses the dialog; the authorization page has already been
            // popped.
            builder.setTitle(title).setMessage(message).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPaySuccessDialog()
    {
        // Uses its own layout, sized from dimension resources; OK only dismisses it.
        final Dialog dialog = new Dialog(getActivity(), R.style.TimeDialog);
        dialog.setContentView(R.layout.dialog_pay_success);

        final int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_donate_success_width);
        final int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_height_small);
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);

        TextView dialog_ok = (TextView) dialog.findViewById(R.id.btn_ok);
        dialog_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
