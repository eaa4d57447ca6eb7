/*
 * Runs card authorization in a WebView page loaded from the API and reacts to the page's result
 * through a JavaScript bridge named "Android". The host of the start URL is saved. Navigations to
 * that host are reloaded with extra headers, and bridge calls are honored only while the current
 * page is on it. On success the app marks payment enabled, pops this screen, opens a payment
 * screen for any item passed in, and stores the token lifetime. On error it pops the screen and
 * shows a failure dialog, and the page closing its window also pops the screen.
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

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;

public class PassengerCreditCardAuthorizationWebFragment extends BaseFragment {

  protected static final String TAG = PassengerCreditCardAuthorizationWebFragment.class.getSimpleName();
  private TaxiApp mTaxiApp;
  private AQuery aq;
  private WebView wv;
  private JSONObject item;
  private boolean isDirectPay;
  private String authHost;
  /**
   * Written in onPageStarted on the UI thread and read by the bridge methods, which WebView calls
   * on another thread; volatile makes the latest host visible there.
   */
  private volatile String currentHost;


  /**
   * item is stored as a JSON string and isDirectPay as a boolean; onCreate reads both back.
   */
  public static PassengerCreditCardAuthorizationWebFragment newInstance(JSONObject item, boolean isDirectPay) {
    PassengerCreditCardAuthorizationWebFragment fragment = new PassengerCreditCardAuthorizationWebFragment();

    Bundle bundle = new Bundle();
    bundle.putString("data", item.toString());
    bundle.putBoolean("isDirectPay", isDirectPay);

    fragment.setArguments(bundle);
    return fragment;
  }

  public static PassengerCreditCardAuthorizationWebFragment newInstance() {
    return new PassengerCreditCardAuthorizationWebFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.credit_card_authorization);

    // Without arguments, item stays null and isDirectPay false, so a successful authorization
    // opens no payment screen.
    if (getArguments() != null) {
      try {
        item = new JSONObject(getArguments().getString("data"));
        isDirectPay = getArguments().getBoolean("isDirectPay");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    Log.d(TAG, "item:" + item + " isDirectPay:" + isDirectPay);

    mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
    mTaxiApp.trackCommonScreenName("/passenger_credit_card_authorization");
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

    // Enable cookie
    CookieManager cookieManager = CookieManager.getInstance();
    // Accepts cookies for the app's WebViews so the authorization pages can set them.
    cookieManager.setAcceptCookie(true);

    WebSettings mWebSettings = aq.id(R.id.wv).getWebView().getSettings();

    mWebSettings.setJavaScriptEnabled(true);
    mWebSettings.setPluginState(WebSettings.PluginState.ON);
    mWebSettings.setAllowFileAccess(true);
    mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    mWebSettings.setLoadWithOverviewMode(true);
    mWebSettings.setUseWideViewPort(true);
    mWebSettings.setSupportMultipleWindows(true);

    wv = aq.id(R.id.wv).getWebView();
    // Clears cached resources, disk files included, so the page is fetched again each time.
    wv.clearCache(true);

    // These headers go only with loads made through loadUrl here: the first page and navigations
    // to the auth host below.
    final Map<String, String> extraHeaders = new HashMap<String, String>();
    extraHeaders.put("ACCEPT", "text/html");
    extraHeaders.put("x-findtaxi-api-key", "YOUR_API_KEY");

    final String authUrl = getCreditCardAuthUrl();
    // The first page's host decides which pages get the headers and may report through the bridge.
    authHost = Uri.parse(authUrl).getHost();

    WebAppInterface itf = new WebAppInterface(getActivity());
    // Added before the first loadUrl, so the first page already sees the Android object.
    wv.addJavascriptInterface(itf, "Android");

    wv.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView webView, String newUrl) {
        aq.id(R.id.progressBar).gone();
      }

      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading: " + url);

        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        // Navigation to the auth host is reloaded here so the headers are attached, and returning
        // true cancels the original load. Other hosts return false, so the WebView loads them
        // itself without the headers.
        if (isAuthHost(host)) {
          wv.loadUrl(url, extraHeaders);
          return true;
        }

        return false;
      }

      @Override
      public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Log.i(TAG, "onPageStarted loading URL: " + url);
        // Records the host of the page now loading for the bridge checks. A null URL clears it,
        // and a null host never matches isAuthHost.
        currentHost = url != null ? Uri.parse(url).getHost() : null;
        aq.id(R.id.progressBar).visible();
      }
    });

    wv.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
      }

      @Override
      public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);

        Log.d(TAG, "Window close");

        // A window.close() from the page ends the flow by popping this fragment.
        requireActivity().getSupportFragmentManager().popBackStack();
      }
    });

    wv.loadUrl(authUrl, extraHeaders);
  }

  private boolean isAuthHost(String host) {
    // Compares without regard to case, and a null host never matches.
    return host != null && host.equalsIgnoreCase(authHost);
  }

  private String getCreditCardAuthUrl() {
    // The URL includes the current user id and the device's language code.
    return API.userCreditCardAuthForeground(this.mTaxiApp.getUserId_2(), Locale.getDefault().getLanguage());
  }

  /**
   * errorMsg must be JSON; without an "error" object the message is empty. "spgateway_error.message"
   * is preferred over "status". Unparseable input is only logged, and no dialog appears.
   */
  private void showAuthorizationFailDialog(String errorMsg) {
    try {
      // Example: {"error":{"status":"x"}} shows "x", while a nested "spgateway_error" object shows
      // its "message" instead.
      JSONObject errJson = new JSONObject(errorMsg).optJSONObject("error");
      String message = "";
      if (errJson != null && errJson.has("spgateway_error"))
        message = errJson.optJSONObject("spgateway_error").optString("message");
      else if (errJson != null)
        message = errJson.optString("status");

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder
        .setTitle(R.string.dialog_bundle_error_title)
        .setMessage(message)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });

      builder.create().show();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public class WebAppInterface {
    Context mContext;

    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(Context c) {
      mContext = c;
    }


    @JavascriptInterface
    public void onError(final String errorMsg) {
      Log.d(TAG, "onError:" + errorMsg);

      // Ignores the call if the page currently loaded is not on the auth host.
      if (!isAuthHost(currentHost)) {
        return;
      }

      // Bridge calls arrive off the UI thread, so the fragment pop and the dialog are posted to
      // it.
      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          requireActivity().getSupportFragmentManager().popBackStack();
          showAuthorizationFailDialog(errorMsg);
        }
      });
    }

    @JavascriptInterface
    public void onSuccess(final String result) {
      if (!isAuthHost(currentHost)) {
        return;
      }

      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          // Payment is enabled before the pop and the payment screen, so the next screen already
          // sees it on.
          mTaxiApp.setPassengerPaymentEnable(true);

          requireActivity().getSupportFragmentManager().popBackStack();

          if (item != null) {
            if (isDirectPay) {
              ((PassengerActivity) getActivity()).startDirectPaymentFragment(item);
            } else {
              ((PassengerActivity) getActivity()).startPaymentFragment(item);
            }
          }

          try {
            JSONObject token_info = new JSONObject(result);
            // token_life is read as a long and stored as the card expiry date; a missing key
            // stores 0.
            mTaxiApp.setUserCardExpDate(token_info.optLong("token_life"));
          } catch (JSONException e) {
            throw new RuntimeException(e);
          }
        }
      });
    }
  }
}
