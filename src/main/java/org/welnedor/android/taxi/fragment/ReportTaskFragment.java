/*
 * Sends a free-text issue report about a task through API.userIssue, then returns to the previous
 * screen on success. newInstance stores an id for the endpoint and an optional task id, and
 * onCreateView keeps an AQuery for onViewCreated to bind submit. submit requires non-empty text,
 * shows a transmitting dialog and hides the keyboard. It then posts the driver id, description and
 * task through ApiCallbackV4; there is no category choice.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

public class ReportTaskFragment extends BaseFragment {
    protected static final String TAG = "ReportTaskFragment";
    /**
     * id is used only to build the endpoint through API.userIssue, and task may be null.
     */
    public static ReportTaskFragment newInstance(String id, String task) {
        ReportTaskFragment fragment = new ReportTaskFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("task", task);
        fragment.setArguments(args);
        return fragment;
    }

    public ReportTaskFragment() {
    }

    private String task;
    private String id;

    private TaxiApp mTaxiApp;
    private AQuery aq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // task is null when absent, and putOpt then leaves it out of the request.
        task = getArguments().getString("task", null);
        id = getArguments().getString("id");

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/report");
        setTitle(R.string.report_task);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.report_task_fragment, container, false);
        aq = new AQuery(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The click is bound by method name, so submit must stay public and keep its name.
        aq.id(R.id.btn_submit).clicked(this, "submit");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void submit() {
        String text = aq.id(R.id.editTextReport).getText().toString().trim();

        // A description is always required here. Text made only of whitespace trims to empty and
        // is rejected with a prompt.
        if (text.isEmpty()) {
            Toast.makeText(getActivity(), R.string.report_message_title, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The driver id comes from the app. No user or category field is sent, and "task" is
            // dropped when null.
            JSONObject params = new JSONObject()
                    .put("driver", mTaxiApp.getDriverId())
                    .put("description", text)
                    .putOpt("task", task);
            Log.d(TAG, "report: " + params.toString(2));
            showTransmittingDialog();
            hiddenKeyboard();

            // The endpoint comes from API.userIssue(id); HttpUtil.toParams builds the parameters,
            // and ApiCallbackV4 receives the JSON reply.
            aq.ajax(API.userIssue(id), HttpUtil.toParams(params), JSONObject.class, new ApiCallbackV4(getActivity()) {

                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // toString(2) can throw the JSONException caught below.
                        Log.d(TAG, json.toString(2));
                        Toast.makeText(ReportTaskFragment.this.getActivity(), R.string.report_task_submit_success, Toast.LENGTH_SHORT).show();
                        // On success, the fragment pops itself and returns to the previous screen.
                        requireActivity().getSupportFragmentManager().popBackStack();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    // Closes the dialog that was shown before the request.
                    dismissTransmittingDialog();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
