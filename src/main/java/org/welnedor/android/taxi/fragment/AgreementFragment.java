/*
 * Presents the registration agreement. A WebView loads the mobile policy page, and the agree
 * controls stay hidden until that page finishes loading. Tapping agree pops this screen and asks
 * MainActivity to open the register fragment with the user and id passed in through newInstance.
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
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.model.User;

public class AgreementFragment extends BaseFragment {

    public static final String TAG = AgreementFragment.class.getSimpleName();

    private AQuery aq;
    private User mUser;
    private static final String ARG_ID = "arg_id";
    private String id;

    /**
     * The user goes in as a Parcelable under the key user, and the id goes under ARG_ID; onCreate
     * reads both back.
     */
    public static AgreementFragment newInstance(User user, String id) {
        AgreementFragment fragment = new AgreementFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    public AgreementFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the arguments are absent or unreadable, the exception is only printed, and mUser and
        // id stay null for agree.
        try {
            mUser = getArguments().getParcelable("user");
            id = getArguments().getString(ARG_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.d(TAG, "@onCreate");

        setShowActionBar(true);
        setTitle(R.string.register_agreement);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootFragmentView = inflater.inflate(R.layout.agreement_fragment, container, false);
        aq = new AQuery(rootFragmentView);

        return rootFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setView();
        aq.id(R.id.agree).clicked(this, "agree");

    }

    private void setView() {
        // Hidden first so the user cannot agree before the policy text appears; onPageFinished
        // reveals it.
        aq.id(R.id.holder_agree).gone();

        WebView webView = aq.id(R.id.wv).getWebView();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The progress bar is shown up front, and onPageStarted shows it again for every
        // navigation inside the WebView.
        aq.id(R.id.progressBar).visible();

        webView.loadUrl("https://rideapp.example/policy_mobile.htm");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //點選默認在系統瀏覽器開啓, 改成APP內OPEN
                return false;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                aq.id(R.id.progressBar).visible();
            }

            // Runs after each page load, including links followed inside the WebView. Each time it
            // hides the progress bar and shows both the page and the agree holder.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                aq.id(R.id.progressBar).gone();
                aq.id(R.id.wv).visible();
                aq.id(R.id.holder_agree).visible();
            }
        });

        webView.setLongClickable(false);
    }

    public void agree() {

        Log.d(TAG, "agree");
        // Pops the top back-stack entry, then hands the stored user and id to MainActivity; the
        // host must be a MainActivity.
        requireActivity().getSupportFragmentManager().popBackStack();
        ((MainActivity) getActivity()).startRegisterFragment(mUser, id);

    }
}
