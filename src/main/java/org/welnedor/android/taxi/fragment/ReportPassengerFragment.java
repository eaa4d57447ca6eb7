/*
 * Sends a report about the passenger whose id was passed in. The report is filed under the current
 * driver's id and carries a chosen category and an optional description. newInstance stores the
 * passenger id and an optional task id, and onCreateView keeps an AQuery in a field. onViewCreated
 * fills the category spinner and binds submit. submit validates the input, shows a transmitting
 * dialog, posts to the passenger's report endpoint and, on success, pops this fragment off the
 * back stack.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallback;

public class ReportPassengerFragment extends BaseFragment {
    protected static final String TAG = "ReportPassengerFragment";
    /**
     * id is the reported passenger's id. It is used in the request URL and as the "user" field;
     * task may be null.
     */
    public static ReportPassengerFragment newInstance(String id, String task) {
        ReportPassengerFragment fragment = new ReportPassengerFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("task", task);
        fragment.setArguments(args);
        return fragment;
    }

    public ReportPassengerFragment() {
    }

    private String task;
    private String id;

    private TaxiApp mTaxiApp;
    private AQuery aq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // task is null when none was passed, and putOpt then drops the key from the request.
        task = getArguments().getString("task", null);
        id = getArguments().getString("id");

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/report");
        setTitle(R.string.report_user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.report_passenger_fragment, container, false);
        aq = new AQuery(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int resource = android.R.layout.simple_spinner_item;

        // Labels come from the passenger name array, while submit picks the value to send from the
        // matching value array at the same position. Both arrays must therefore line up entry for
        // entry.
        String[] names = getResources().getStringArray(R.array.report_category_passenger_name);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), resource, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = aq.id(R.id.spinner_category).getSpinner();
        spinner.setAdapter(adapter);
        // The click is bound by method name, so submit must stay public and keep its name.
        aq.id(R.id.btn_submit).clicked(this, "submit");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void submit() {
        // The trimmed text is used for the emptiness check below.
        String text = aq.id(R.id.editTextReport).getText().toString().trim();

        Spinner spinner = aq.id(R.id.spinner_category).getSpinner();

        int index = spinner.getSelectedItemPosition();

        // Position 0 means no category was chosen: the user is prompted and nothing is sent.
        if (index == 0) {
            Toast.makeText(getActivity(), R.string.report_category, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, selecting the second label gives index 1, so the value at index 1 of the
        // value array becomes the category.
        String category = getResources().getStringArray(R.array.report_category_passenger_value)[index];

        // Only the "other" category demands a description. Every other category is sent even with
        // no text.
        if (category.equals("other") && text.isEmpty()) {
            Toast.makeText(getActivity(), R.string.report_message_title, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The driver id comes from the app and the user from the argument, the reverse of a
            // driver report. "task" is omitted when it is null.
            JSONObject params = new JSONObject()
                    .put("driver", mTaxiApp.getDriverId())
                    .put("user", id)
                    .put("description", aq.id(R.id.editTextReport).getText())
                    .putOpt("task", task)
                    .put("category", category);
            Log.d(TAG, "report: " + params.toString(2));
            // The dialog stays open until onPostLoading below closes it.
            showTransmittingDialog();

            String url = String.format("https://api.example/api/user/%s/report", id);
            // HttpUtil.toParams converts the JSON object into request parameters, and ApiCallback
            // handles the JSON reply.
            aq.ajax(url, HttpUtil.toParams(params), JSONObject.class, new ApiCallback(getActivity()) {

                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // This toString(2) call is the source of the JSONException caught below.
                        Log.d(TAG, json.toString(2));
                        Toast.makeText(ReportPassengerFragment.this.getActivity(), R.string.report_submit_success, Toast.LENGTH_SHORT).show();
                        // Once the report is accepted, the fragment leaves for the previous
                        // screen.
                        requireActivity().getSupportFragmentManager().popBackStack();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    // Closes the dialog opened before the request.
                    dismissTransmittingDialog();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
