/*
 * Lets a passenger rate the driver of a task, either as a new rating or as an edit of an earlier
 * one, depending on whether a comment object was passed in. The three newInstance factories store
 * the task id, the driver JSON as a string, and optionally an existing comment or a notification
 * id; onCreate parses them back into fields. onViewCreated fills the driver header and, in edit
 * mode, preloads the old rank and text. chkCommentDialog validates the input and shows a
 * confirmation. Its OK button calls submit for a new rating, followed by the app-rating and share
 * prompts, or editComment, a PUT, for an existing one.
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
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.util.ApiCallbackV4;

import java.net.HttpURLConnection;

public class CommentFragment extends BaseFragment {

    protected static final String TAG = "CommentFragment";

    private AQuery aq;

    private PassengerActivity activity;
    private TaxiApp mTaxiApp;

    private String task;
    /**
     * This is non-null only when an existing comment was passed in. Its presence switches the
     * screen into edit mode, and its "id" field names the comment to update.
     */
    private JSONObject comment;
    private JSONObject driver;
    private RatingBar ratingBar;
    /**
     * Zero means there is no notification; any other value is cleared after a successful new
     * submission.
     */
    private int notifyId;

    public static CommentFragment newInstance(String task, JSONObject driver) {
        CommentFragment f = new CommentFragment();

        Bundle args = new Bundle();
        args.putString("task", task);
        // driver.toString() throws if driver is null, so every factory needs a driver object.
        args.putString("driver", driver.toString());

        f.setArguments(args);

        return f;
    }

    public static CommentFragment newInstance(String task, JSONObject comment, JSONObject driver) {
        CommentFragment f = new CommentFragment();

        Bundle args = new Bundle();
        args.putString("task", task);
        args.putString("comment", comment.toString());
        args.putString("driver", driver.toString());

        f.setArguments(args);

        return f;
    }

    public static CommentFragment newInstance(String task, JSONObject driver, int notifyId) {
        CommentFragment f = new CommentFragment();

        Bundle args = new Bundle();
        args.putString("task", task);
        args.putString("driver", driver.toString());
        args.putInt("notifyId", notifyId);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        task = getArguments().getString("task", null);

        // Only the three-argument JSON factory stores "comment"; without it, comment stays null
        // and the screen creates a new rating.
        if (getArguments().containsKey("comment")) {
            try {
                // If the stored string fails to parse, the exception is only printed and comment
                // stays null, so the screen falls back to create mode.
                comment = new JSONObject(getArguments().getString("comment", null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (getArguments().containsKey("driver")) {
            try {
                driver = new JSONObject(getArguments().getString("driver", null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The value defaults to 0 for the factories that never set "notifyId".
        notifyId = getArguments().getInt("notifyId", 0);

        // The cast fails with ClassCastException when the host is not PassengerActivity;
        // onFinishComment calls its rating and share methods.
        activity = (PassengerActivity) getActivity();
        setTitle(R.string.service_rating_driver);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/Comment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comment_fragment, container, false);
        aq = new AQuery(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq.id(R.id.btn_submit).clicked(this, "chkCommentDialog");

        ratingBar = aq.id(R.id.ratingBar).getRatingBar();
        ratingBar.setStepSize(1);
        ratingBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);   // disable hardware acceleration
        // keep at least one star
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating <= 1) {
                    ratingBar.setRating(1);
                }
            }
        });

        // In edit mode the earlier rank and text are restored. optInt gives 0 when "rank" is
        // absent, and optString gives an empty string when "comment" is absent.
        if (comment != null) {
            ratingBar.setRating(comment.optInt("rank"));
            aq.id(R.id.editTextComment).text(comment.optString("comment"));
        }

        // The driver's avatar, name and plate fill the header; a missing name or plate shows as an
        // empty string.
        LayoutUtil.setDriverAvatar(aq.id(R.id.avatar).getImageView(), driver);
        aq.id(R.id.name).text(driver.optString("name"));
        aq.id(R.id.plate).text(driver.optString("plate"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void chkCommentDialog() {

        // Three stars or fewer require written text. For example, 3 stars with an empty box shows
        // the hint and stops before any dialog.
        if (ratingBar.getRating() <= 3 && aq.id(R.id.editTextComment).getText().length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.service_rating_low_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        // A zero rating ends here silently, with no hint and no dialog.
        if (ratingBar.getRating() == 0) {
            return;
        }

        String checkInfo = getActivity().getString(R.string.comment_check_info_rank, (int) ratingBar.getRating());
        checkInfo += aq.id(R.id.editTextComment).getText().length() > 0 ? "\n" + aq.id(R.id.editTextComment).getText() : "";

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.comment_check_title_driver)
                .setMessage(checkInfo)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // The branch is chosen when the user confirms: no preloaded comment means
                        // a new rating through submit, otherwise an update through editComment.
                        if (comment == null) {
                            submit();
                        } else {
                            editComment();
                        }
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
            driverObj.put("rank", ratingBar.getRating());
            // Unlike editComment, the text here is sent as read, without trimming.
            driverObj.put("comment", aq.id(R.id.editTextComment).getText());
            Log.d(TAG, "comment: " + driverObj.toString(2));

            final String api = API.driverComment(task);

            showTransmittingDialog();

            aq.ajax(api, HttpUtil.toParams(driverObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {

                    try {
                        Log.d(TAG, json.toString(2));

                        Toast.makeText(getActivity(), R.string.submit_rating_success, Toast.LENGTH_SHORT).show();

                        // Only fragments built with a notification id clear one; the others keep 0
                        // and skip this step.
                        if (notifyId != 0) clearNotification();

                        onFinishComment();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    // A 400 response body is parsed as JSON with an "error" object whose "code"
                    // picks the message. The known code gets a localized toast, any other code is
                    // shown as raw text, and other statuses go to the base handler.
                    if (status.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        try {
                            // If the error body does not have this JSON shape, the exception is
                            // only printed and no toast appears.
                            JSONObject json = new JSONObject(status.getError());
                            JSONObject error = json.getJSONObject("error");
                            String code = error.optString("code");

                            if ("DRIVER_AND_USER_IS_THE_SAME".equals(code)) {
                                Toast.makeText(getActivity(), getString(R.string.comment_error_user_driver_the_same), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), code, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        super.onHttpError(status);
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();

                    dismissTransmittingDialog();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void editComment() {
        try {
            JSONObject commentObj = new JSONObject()
                    .put("rank", ratingBar.getRating())
                    .put("comment", aq.id(R.id.editTextComment).getText().toString().trim());
            Log.d(TAG, "commentObj: " + commentObj.toString(2));

            // The task id and the preloaded comment's "id" fill the two placeholders of the update
            // path.
            final String api = API.format("https://taxi.example/api/v4/task/{0}/driver_comment/{1}", task, comment.optString("id"));
            Log.d(TAG, "api:" + api);

            showTransmittingDialog();

            aq.ajax(api, HttpUtil.toParams(commentObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {

                    try {
                        Log.d(TAG, json.toString(2));

                        Toast.makeText(getActivity(), R.string.submit_rating_success, Toast.LENGTH_SHORT).show();

                        // A successful edit only pops back. Clearing the notification and showing
                        // the rating and share prompts happen only after a new submission.
                        requireActivity().getSupportFragmentManager().popBackStack();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();

                    dismissTransmittingDialog();
                }
            }.method(AQuery.METHOD_PUT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void onFinishComment() {
        // The back stack is popped before the prompts are shown, and the two checks below still
        // read this fragment's ratingBar after the pop.
        requireActivity().getSupportFragmentManager().popBackStack();
        // The two checks are independent, so a single five-star rating can trigger both the rating
        // prompt and the share prompt.
        if (canRatingApp()) {
            activity.showRatingAppDialog();
        }
        if (canInviteShareApp()) {
            activity.showInviteShareAppDialog();
        }
    }

    private boolean canRatingApp() {
        // The prompt needs exactly five stars and activity.checkRated() returning true; for
        // example, a 4-star rating never triggers it.
        if (ratingBar.getRating() == 5 && activity.checkRated()) {
            return true;
        }
        return false;
    }

    private boolean canInviteShareApp() {
        // This uses the same five-star rule, combined with activity.checkInviteShared().
        if (ratingBar.getRating() == 5 && activity.checkInviteShared()) {
            return true;
        }
        return false;
    }

    private void clearNotification() {
        // The notification is cleared only while the fragment is visible; otherwise it is left in
        // place.
        if (isVisible()) {
            ((BaseActivity) getActivity()).clearNotification(notifyId);
        }
    }
}
