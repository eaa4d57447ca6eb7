/*
 * Collects a star rating and optional text for the feature group whose id was given to
 * newInstance, asks the user to confirm it, then posts it to the server. The id travels through
 * the fragment arguments into onCreate. onCreateView builds the AQuery wrapper that every later
 * view lookup and the request depend on. onViewCreated binds the submit button to chkCommentDialog
 * by method name and sets up the rating bar. Only the dialog's OK button calls submit, which sends
 * the request and pops the back stack after a successful reply.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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

public class CommentFeatureGroupFragment extends BaseFragment {
    protected static final String TAG = "CommentFeatureGroupFragment";

    private AQuery aq;

    private TaxiApp mTaxiApp;

    private String id;
    private RatingBar ratingBar;

    /**
     * The id goes into the arguments bundle so it survives re-creation of the fragment; onCreate
     * reads it back under the same "id" key.
     */
    public static CommentFeatureGroupFragment newInstance(String id) {
        CommentFeatureGroupFragment f = new CommentFeatureGroupFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // getArguments() is null unless arguments were set, so this line depends on the fragment
        // being built through newInstance.
        id = getArguments().getString("id");

        setTitle(R.string.write_comment);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/CommentFeatureGroup");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comment_group_fragment, container, false);
        // The button, rating bar and comment text lookups, and the ajax call itself, all go
        // through this AQuery bound to the inflated root, so it has to exist before onViewCreated
        // runs.
        aq = new AQuery(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // AQuery finds the handler by its name, so renaming chkCommentDialog breaks the click
        // binding without any compile error.
        aq.id(R.id.btn_submit).clicked(this, "chkCommentDialog");

        ratingBar = aq.id(R.id.ratingBar).getRatingBar();
        // Whole-star steps keep getRating() integral, so the int cast in the confirmation text
        // drops nothing; for example, 4.0 is shown as 4.
        ratingBar.setStepSize(1);
        ratingBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);   // disable hardware acceleration
        // keep at least one star
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any rating of 1 or less, including 0, is raised back to 1, so the lowest rating
                // a user can submit is one star.
                if (rating <= 1) {
                    ratingBar.setRating(1);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void chkCommentDialog() {

        // Three stars or fewer require written text. For example, 2 stars with an empty box shows
        // the hint and stops, while 4 stars with an empty box goes on to the dialog.
        if (ratingBar.getRating() <= 3 && aq.id(R.id.editTextComment).getText().length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.service_rating_low_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        String checkInfo = getActivity().getString(R.string.comment_check_info_rank, (int) ratingBar.getRating());
        // When text is present, it is appended on its own line below the rank summary, so the user
        // sees both before confirming.
        checkInfo += aq.id(R.id.editTextComment).getText().length() > 0 ? "\n" + aq.id(R.id.editTextComment).getText() : "";

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.comment_check_title_feature_group)
                .setMessage(checkInfo)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        submit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }


    public void submit() {
        try {
            JSONObject driverObj = new JSONObject();
            // The author is the user id held by the application object. putOpt with a null value
            // adds nothing, so no "task" key is sent.
            driverObj.put("user", mTaxiApp.getUserId_2());
            // The rank is sent as the rating bar's float, for example 4.0, not as an int.
            driverObj.put("rank", ratingBar.getRating());
            driverObj.put("comment", aq.id(R.id.editTextComment).getText());
            driverObj.putOpt("task", null);
            Log.d(TAG, "driver: " + driverObj.toString(2));

            final String api = API.featureGroupComment(id);

            showTransmittingDialog();

            // HttpUtil.toParams turns the JSON fields into request parameters; the callback below
            // handles the reply.
            aq.ajax(api, HttpUtil.toParams(driverObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));

                        Toast.makeText(getActivity(), R.string.submit_rating_success, Toast.LENGTH_SHORT).show();

                        // On success the fragment removes itself by popping the back stack, which
                        // returns the user to the previous screen.
                        requireActivity().getSupportFragmentManager().popBackStack();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();

                    // This closes the dialog opened by showTransmittingDialog before the request,
                    // once loading ends.
                    dismissTransmittingDialog();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
