/*
 * Asks the user, after a score request, to share the app or rate it. Each button first POSTs a
 * flag, "share" or "review", to the user's score record named by the id argument. Only after a
 * successful reply does it open an Android share chooser with the app link or the Play Store page.
 * A progress dialog covers each request and is dismissed in the callback's post-loading step.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class InviteRatingShareFragment extends BaseFragment{
    private static final String TAG = InviteRatingShareFragment.class.getSimpleName();
    private TaxiApp mTaxiApp;
    private AQuery aq;
    /**
     * Score record id from the arguments; it fills the second placeholder of the score URL.
     */
    private String id;
    public static InviteRatingShareFragment newInstance(String id) {
        InviteRatingShareFragment fragment = new InviteRatingShareFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.invite_rating_and_share);
        id = getArguments().getString("id");
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/NetPromoterScore/InviteRatingShareFragment");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.invite_rating_share_fragment, container, false);
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AQuery invokes these handlers by method name through reflection, so share and review
        // must stay public and keep these exact names.
        aq.id(R.id.btn_share).clicked(this, "share");
        aq.id(R.id.btn_rating).clicked(this, "review");
    }

    public void share() {
        showTransmittingDialog();
        try {
            // put throws JSONException only for invalid keys or values, which is what the catch
            // covers.
            JSONObject param = new JSONObject().put("share", true);
            // Placeholder {0} takes the user id and {1} takes the score id from the arguments.
            String url = API.format("https://api.example/api/v4/user/{0}/score/{1}", mTaxiApp.getUserId_2(), id);

            aq.ajax(url, HttpUtil.toParams(param), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://app.example/share/android");
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.service_share)));
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    // Dismisses the dialog opened at the start of share().
                    dismissTransmittingDialog();
                }
            }.method(AQuery.METHOD_POST));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same request as share() but with the "review" flag; success opens the app's Play
     * Store page through ACTION_VIEW.
     */
    public void review() {
        showTransmittingDialog();
        try {
            JSONObject param = new JSONObject().put("review", true);
            String url = API.format("https://api.example/api/v4/user/{0}/score/{1}", mTaxiApp.getUserId_2(), id);

            aq.ajax(url, HttpUtil.toParams(param), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.welnedor.android.taxi"));
                    startActivity(intent);
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    // Dismisses the dialog opened at the start of review().
                    dismissTransmittingDialog();
                }
            }.method(AQuery.METHOD_POST));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
