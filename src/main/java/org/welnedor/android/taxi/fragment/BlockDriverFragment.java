/*
 * Lets the passenger block a driver with a written reason. Submit checks the text and posts the
 * driver id, description and optional task to the user blacklist endpoint while a transmitting
 * dialog is shown. On success it records the reason locally in the passenger_blacklist preferences
 * keyed by driver id, shows a toast and pops this screen.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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

public class BlockDriverFragment extends BaseFragment {
    protected static final String TAG = BlockDriverFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;
    /**
     * Private preferences file passenger_blacklist, mapping each driver id to the reason entered
     * here.
     */
    private SharedPreferences pref_blacklist;

    private AQuery aq;
    /**
     * Driver id and optional task from the arguments; task may be null.
     */
    private String id, task;

    public static BlockDriverFragment newInstance(final String id, String task) {
        BlockDriverFragment fragment = new BlockDriverFragment();
        Bundle bundle = new Bundle();

        bundle.putString("id", id);
        bundle.putString("task", task);

        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // getString with a null default makes an absent task read as null, which putOpt later
        // leaves out.
        task = getArguments().getString("task", null);
        id = getArguments().getString("id");

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/block");

        pref_blacklist = getActivity().getSharedPreferences("passenger_blacklist", Context.MODE_PRIVATE);

        setTitle(R.string.block_driver_title);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.block_driver_fragment, container, false);
        aq = new AQuery(view);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // AQuery wires the button to the public submit method by its name through reflection.
        aq.id(R.id.btn_submit).clicked(this, "submit");

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    

    public void submit() {

        // Whitespace-only text counts as empty and stops the request with a long warning toast.
        // The text sent later is not trimmed.
        if (aq.id(R.id.editTextblock).getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.dialog_add_blacklist_warning), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // putOpt adds task only when it is non-null, so a block without a task omits the key
            // instead of sending null.
            JSONObject jsonPost = new JSONObject()
                    .put("driver", id)
                    .put("description", aq.id(R.id.editTextblock).getText())
                    .putOpt("task", task);

            Log.d(TAG, "block: " + jsonPost.toString(2));

            // The dialog opened here is closed in onPostLoading.
            showTransmittingDialog();

            // The user id is part of the endpoint path, while the JSON fields go as request
            // parameters.
            aq.ajax(API.userBlacklist(mTaxiApp.getUserId_2()), HttpUtil.toParams(jsonPost), JSONObject.class,
                    new ApiCallbackV4(getActivity()) {

                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {

                            // toString(2) can throw JSONException; if it does, the local save, the
                            // toast and the pop are all skipped.
                            try {
                                Log.d(TAG, json.toString(2));
                                // The reason is saved locally only after the server accepts the
                                // block.
                                saveBlackList();
                                Toast.makeText(getActivity(), R.string.block_driver_submit_success, Toast.LENGTH_SHORT).show();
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
                    }
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveBlackList() {
        // Reads the current field text again. A second block of the same driver overwrites the
        // earlier reason, and commit writes synchronously.
        pref_blacklist.edit().putString(id, aq.id(R.id.editTextblock).getText().toString()).commit();
    }

}
