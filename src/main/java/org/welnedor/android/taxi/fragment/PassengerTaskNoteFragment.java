/*
 * Lets the passenger edit the note and fare of one task and post them to the server. The task
 * travels as a JSON string in the fragment arguments and is parsed in onCreate. In onCreateView
 * the two fields are pre-filled from the task's "user_extra" object. save() builds a small JSON
 * body from the fields, posts it to that task's note endpoint and pops back to the previous screen
 * on success. A transmitting dialog covers the request.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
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

public class PassengerTaskNoteFragment extends BaseFragment {

    private AQuery aq;

    protected static final String TAG = PassengerTaskNoteFragment.class.getSimpleName();

    private TaxiApp mTaxiApp; // to store and handle any global data for application

    private JSONObject item;

    public static PassengerTaskNoteFragment newInstance(JSONObject taskItem) {
        PassengerTaskNoteFragment fragment = new PassengerTaskNoteFragment();
        Bundle args = new Bundle();
        // A Bundle cannot hold a JSONObject, so the task is stored as its string form. The
        // fragment can then be rebuilt from its arguments after recreation.
        args.putString("data", taskItem.toString());
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Re-parsed on each creation from the stored string, so item never depends on the
            // JSONObject instance first passed in.
            item = new JSONObject(getArguments().getString("data", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setTitle(R.string.task_note_and_fare_title);

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/Task/Note");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.task_note_fragment, container, false);
        aq = new AQuery(rootView);

        JSONObject user_extra = item.optJSONObject("user_extra");

        if (user_extra != null) {
            // isNull is true for a missing key and for JSON null. This keeps optString from
            // writing the text "null" into the field.
            if (!user_extra.isNull("fare")) {
                aq.id(R.id.edit_fare).text(user_extra.optString("fare"));
            }

            if (!user_extra.isNull("note")) {
                aq.id(R.id.edit_note).text(user_extra.optString("note"));
            }
        }


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // AQuery calls save by name through reflection, so it must stay public and keep that name.
        aq.id(R.id.btn_save).clicked(this, "save");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    public void save() {

        try {
            // The note is always sent, trimmed, even when it is empty.
            JSONObject noteObj = new JSONObject()
                    .put("note", aq.id(R.id.edit_note).getText().toString().trim());

            // The fare is sent only when the field has text. It is sent as a number, so "350"
            // becomes 350; an empty field leaves the key out entirely.
            if (!aq.id(R.id.edit_fare).getText().toString().isEmpty()) {
                noteObj.put("fare", Integer.valueOf(aq.id(R.id.edit_fare).getText().toString()));
            }

            Log.d(TAG, "noteObj:" + noteObj);


            // The user id fills {0} and the task's "id" fills {1}.
            String url = API.format("https://app.example/api/v4/user/{0}/task/{1}/note", mTaxiApp.getUserId_2(), item.optString("id"));

            // Shown before the request starts and dismissed in onPostLoading below.
            showTransmittingDialog();
            aq.ajax(url, HttpUtil.toParams(noteObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // toString(2) pretty-prints the reply and can throw JSONException, hence
                        // the try.
                        Log.d(TAG, json.toString(2));

                        // On success the fragment removes itself by popping the back stack.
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
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
