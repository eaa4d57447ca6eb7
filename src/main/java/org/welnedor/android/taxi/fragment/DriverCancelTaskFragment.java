/*
 * Collects a written reason for cancelling a task and, after the driver confirms, passes it back
 * to the fragment that opened this screen. The task arrives as a JSON string in the arguments and
 * is parsed in onCreate, where the target fragment is also cast to DialogCancelCallback, so the
 * caller must set a target implementing it before this fragment is created. Pressing submit runs
 * showConfirmDialog, which stops on an empty reason and otherwise summarises passenger name,
 * pick-up time and reason. OK calls onCancel and pops the back stack, while Cancel only closes the
 * dialog.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class DriverCancelTaskFragment extends BaseFragment {
    protected final static String TAG = "DriverCancelTaskFragment";

    // Target fragment must implement this interface
    DialogCancelCallback mCallback;

    private JSONObject item;
    private AQuery aq;

    private TaxiApp mTaxiApp;

    /**
     * A Bundle cannot hold a JSONObject, so the task is stored as its JSON text and parsed again
     * in onCreate; item must not be null here.
     */
    public static DriverCancelTaskFragment newInstance(JSONObject item) {
        DriverCancelTaskFragment f = new DriverCancelTaskFragment();
        Bundle args = new Bundle();
        args.putString("data", item.toString());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        try {
            // A parse failure is only printed, which leaves item null for the rest of the
            // fragment's life.
            item = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/driver_cancel_task");

        setTitle(R.string.cancel_task);

        try {
            // Casting a null target yields null without an exception; a target of the wrong type
            // is rethrown with its toString in the message.
            mCallback = (DialogCancelCallback) getTargetFragment();
        } catch (ClassCastException e) {
            // The target fragment has not implemented our callback
            // interface. Throw exception.
            throw new ClassCastException(getTargetFragment().toString() + " must implement OnReceivedCancelReason");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_cancel_task_fragment, container, false);

        aq = new AQuery(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // confirm before sending task cancellation
        aq.id(R.id.btn_submit).clicked(this, "showConfirmDialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * Returns true when the check fails, meaning the reason is empty and a toast has already been
     * shown, so callers stop on true. Text made only of spaces passes, since only isEmpty is
     * tested.
     */
    private boolean chkData() {
        String reason = aq.id(R.id.editTextReason).getText().toString();

        if(reason.isEmpty()) {
            Toast.makeText(getActivity(), R.string.cancel_task_reason_hint, Toast.LENGTH_SHORT).show();

            return true;
        }

        return false;
    }

    public void showConfirmDialog() {
        if(chkData()) return;

        // passenger name, pick-up time, reason
        String passengerName = item.optJSONObject("user").optString("name");
        // The pick-up time is read as a long from pick_up.time; a missing value becomes 0 through
        // optLong before TimeDateFormat formats it.
        String taskTime = TimeDateFormat.getTaskDate(getActivity(), item.optJSONObject("pick_up").optLong("time"));
        // Declared final so the OK listener can capture it; it is the same text chkData has just
        // accepted.
        final String reason = aq.id(R.id.editTextReason).getText().toString();

        // The string resource takes three format arguments in this order: passenger name, task
        // time, reason.
        String message = getString(R.string.cancel_task_confirm_dialog_message, passengerName, taskTime, reason);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cancel_task_confirm_dialog_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The callback runs before the back stack is popped, so the target gets
                        // the reason while this fragment is still attached.
                        mCallback.onCancel(reason);

                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // Target fragment must implement this interface
    public interface DialogCancelCallback {
        public void onCancel(String reason);
    }
}
