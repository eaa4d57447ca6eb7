/*
 * Shows the driver service agreement page in a WebView and reveals the agree row only after the
 * page finishes loading. Tapping agree pops this fragment off the back stack and asks
 * DriverActivity to start the license check, so the host must be a DriverActivity.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;

public class DriverAgreementFragment extends BaseFragment {
    public static final String TAG = DriverAgreementFragment.class.getSimpleName();

    private AQuery aq;

    private static final String ARG_ID = "arg_id";

    public static DriverAgreementFragment newInstance() {
        DriverAgreementFragment fragment = new DriverAgreementFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowActionBar(true);
        setTitle(R.string.register_agreement);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.agreement_fragment, container, false);
        aq = new AQuery(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setView runs here, after onCreateView has assigned aq, because it finds every view
        // through aq.
        setView();
        aq.id(R.id.agree).clicked(this, "agree");
    }

    private void setView () {

        // The agree row stays hidden until onPageFinished, so agreeing cannot come before the page
        // has loaded.
        aq.id(R.id.holder_agree).gone();

        final WebView webView = aq.id(R.id.wv).getWebView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        aq.id(R.id.progressBar).visible();
        String url = "https://rideapp.example/policy_mobile.htm";

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                aq.id(R.id.progressBar).gone();
                // onPageFinished can fire again, for example after a redirect or a tapped link.
                // Each call hides the progress bar and shows the page and the agree row again, so
                // repeats do no harm.
                aq.id(R.id.wv).visible();
                aq.id(R.id.holder_agree).visible();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                aq.id(R.id.progressBar).visible();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link tapped in the page loading inside this WebView
                // instead of handing it to another app.
                return false;
            }
        });
        webView.setLongClickable(false);
    }

    public void agree () {

        Log.d(TAG, "agree");

        // The back stack is popped before the license check starts, so going back afterwards does
        // not return to the agreement.
        requireActivity().getSupportFragmentManager().popBackStack();
        ((DriverActivity) getActivity()).startLicenseCheckFragment();
    }

}
