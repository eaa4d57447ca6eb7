/*
 * Shows one driver's offer for the passenger's current task and lets the passenger pick that
 * driver after a confirmation dialog. The offer JSON arrives as a string argument and is parsed in
 * onCreate. Its "driver" object goes to the inherited jsonItem, while the task comes from the
 * hosting PassengerActivity. Accepting sends a request to the user-pick URL built from the task id
 * and the offer id. On a "success" result it records a user_pick_accept status, removes the task's
 * key from the "task_timer" preferences and notifies the activity. Failures show a non-cancelable
 * dialog, and dismissing it triggers a back press.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.dialog.SelectDriverConfirmDialog;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class SpeedyChooseDriverFragment extends DriverFragment {

    protected static final String TAG = SpeedyChooseDriverFragment.class.getSimpleName();

    private JSONObject task, data;

    private DateFormat df = DateFormat.getDateInstance();

    private SharedPreferences preferences;

    /**
     * The offer is stored as a string because a Bundle cannot hold a JSONObject, and onCreate
     * parses it back; a null item throws here.
     */
    public static SpeedyChooseDriverFragment newInstance(JSONObject item) {
        SpeedyChooseDriverFragment fragment = new SpeedyChooseDriverFragment();

        Bundle args = new Bundle();

        args.putString("item", item.toString());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTaxiApp.trackScreenName("/SpeedyChooseDriver");

        try {
            // initService runs only when parsing succeeds, after data and jsonItem are set.
            data = new JSONObject(getArguments().getString("item"));
            jsonItem = data.optJSONObject("driver");
            initService();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The host must be a PassengerActivity. The task is read once here, so accept uses this
        // task's id.
        task = ((PassengerActivity) getActivity()).getTask();

        // The inherited favourite flag is cleared, matching onCreateView hiding btn_fav.
        isShowFavBtn = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.speedy_choose_driver, container, false);

        // aq is bound to this fragment's view, so the later aq.id lookups and aq.ajax in accept
        // run against this layout.
        aq = new AQuery(v);
        aq.id(R.id.btn_fav).gone();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq.id(R.id.booking).gone();
        aq.id(R.id.offline).gone();

        aq.id(R.id.accept).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                chkAcceptDialog();

            }
        });

        // Assigned after onCreate and read in accept's success path, where the keys are task ids.
        preferences = getActivity().getSharedPreferences("task_timer", Context.MODE_PRIVATE);

    }

    /**
     * The dialog receives both the task and the offer, and accept runs only from its onAccept
     * callback.
     */
    public void chkAcceptDialog() {

        SelectDriverConfirmDialog dialog = new SelectDriverConfirmDialog(getActivity());
        dialog.setDialogActionListener(new SelectDriverConfirmDialog.DialogActionListener() {

            @Override
            public void onAccept() {
                accept();
            }
        });
        dialog.show(task, data);

    }

    @Override
    public void onResume() {
        super.onResume();
        // When the app holds a task status change on resume, the fragment backs out. Posting to
        // the view defers the back press until onResume has returned.
        if (mTaxiApp.getTaskStatusChange() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            });

        }

    }


    public void accept() {
        Log.d(TAG, "accept");

        try {
            final String taskId = task.optString("id");

            // The body is an empty JSON object, because the task and offer ids travel in the URL
            // from API.userPick.
            final JSONObject params = new JSONObject();

            // toString(2) declares JSONException, which is what the outer try catches.
            Log.d(TAG, "accept: "+params.toString(2));

            ((BaseActivity) getActivity()).showTransmittingDialog();

            String url = API.userPick(taskId, data.optString("id"));

            aq.ajax(url, HttpUtil.toParams(params), JSONObject.class, new ApiCallbackV4(getActivity()) {

                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {

                        Log.d(TAG, json.toString(2));

                        String result = json.optString("result");

                        // Any other result, including an empty string when the key is missing,
                        // becomes the title of the error dialog.
                        if (result.equals("success")) {

                            mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("User")
                                    .setAction("ChooseDriver")
                                    .build());

                            // The pick is recorded locally at once, with actor "user" and the
                            // current time in milliseconds.
                            mTaxiApp.setTaskStatus(new TaskStatusPair(taskId, new Status("user", System.currentTimeMillis(), "user_pick_accept", null)));

                            // The task's key is removed only if present, and commit writes it
                            // synchronously before the activity is notified.
                            if (preferences.contains(task.optString(
                                    "id"))) {
                                preferences.edit().remove(task.optString(
                                        "id")).commit();
                            }

                            // The response can arrive after the fragment has detached, so the
                            // activity is checked before the cast.
                            if (getActivity() != null) {
                                ((PassengerActivity) getActivity()).onChooseDriverSuccess();
                            }
                        } else {
                            showErrorDialog(result);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    try {
                        String body = status.getError();
                        // Only an error body holding an "error" object gets specific handling; a
                        // null body or one without that key falls back to ApiCallbackV4's default.
                        JSONObject error = body == null ? null : new JSONObject(body).optJSONObject("error");
                        if (error == null) {
                            super.onHttpError(status);
                            return;
                        }

                        final String code = error.optString("code");
                        final String message = error.optString("message");

                        // DRIVER_CANCELED gets its own fixed dialog, and any other code shows the
                        // server's message as the dialog title.
                        if(code.equals("DRIVER_CANCELED")) {
                            showDriverCancelApplyDialog();
                        } else {
                            showErrorDialog(message);
                        }

                    } catch (JSONException e) {
                        // A body that is not valid JSON also falls back to the default handling.
                        super.onHttpError(status);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    // This hides the transmitting dialog shown before the request, skipping it if
                    // the fragment has already detached.
                    super.onPostLoading();
                    BaseActivity activity = (BaseActivity) getActivity();
                    if (activity != null) {
                        activity.dismissTransmittingDialog();
                    }
                }

            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both dialog helpers return quietly when detached, because the builder needs an activity.
     */
    private void showDriverCancelApplyDialog() {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.dialog_choose_driver_cancel_apply_title)
        .setMessage(getString(R.string.dialog_choose_driver_cancel_apply_msg))
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        // The dialog is non-cancelable, so OK is the only way to dismiss it. Dismissal then backs
        // out of this screen, and requireActivity throws if the fragment has detached by then.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        dialog.show();
    }

    private void showErrorDialog(String message) {
        if (getActivity() == null) {
            return;
        }
        // The message is used as the title, and no body text is set.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
        .setTitle(message)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        // As with the cancel dialog, dismissing this one backs out of the screen, so a failed pick
        // also leaves the driver view.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        dialog.show();
    }
}
