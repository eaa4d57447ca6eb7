/*
 * Shows a task's details in a dialog without a title bar and asks the driver to confirm it. The
 * arguments bundle supplies "type", "requestCode" and the task JSON as a string under "task".
 * onCreate parses these, and onViewCreated fills in the time, pickup, destination, notes and tip,
 * tag, payment, seats and charging method. OK posts an UpdateDialogEvent on the default EventBus
 * carrying the type, true and the request code, then dismisses. Cancel only dismisses, so
 * subscribers hear about acceptances only.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.event.UpdateDialogEvent;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class ConfirmTaskDialogFragment extends DialogFragment {
    final static String TAG = "ConfirmTaskDialogFragment";

    /**
     * Never null after onCreate: JSON that fails to parse leaves an empty object.
     */
    private JSONObject item;
    private String type;
    private AQuery aq;
    /**
     * Accept flag; it is reset in onCreateView and set to true by OK just before the event is
     * built.
     */
    private boolean isAccept;
    /**
     * Defaults to 0 and is sent back in the event so the caller can tell which confirmation
     * answered.
     */
    private int requestCode;

    public static ConfirmTaskDialogFragment newInstance(Bundle b) {
        ConfirmTaskDialogFragment f = new ConfirmTaskDialogFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Bundle b = getArguments();
        type = b.getString("type", "");
        requestCode = b.getInt("requestCode", 0);
        try {
            // A missing "task" gives an empty string, which fails to parse and ends in the
            // empty-object fallback.
            item = new JSONObject(b.getString("task", ""));
        } catch (JSONException e){
            item = new JSONObject();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_task_confirm, container,
                false);
        aq = new AQuery(view);
        aq.id(R.id.btn_ok).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAccept = true;
                EventBus.getDefault().post(new UpdateDialogEvent(type, isAccept, requestCode));
                dismiss();
            }
        });

        aq.id(R.id.btn_cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAccept = false;
                dismiss();
            }
        });

        // Starts each new view as not accepted.
        isAccept = false;

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dialog without a title bar
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before content is added to the window, which is why it is done
        // here, before the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Local AQuery over the same view, used for filling the fields.
        AQuery aq = new AQuery(view);

        JSONObject pick_up = item.optJSONObject("pick_up");
        // Immediate (speedy) tasks hide the date; other tasks show the pickup time formatted by
        // TimeDateFormat.
        if (TaskUtil.getTaskType(item).equals(TaskUtil.TASK_SPEEDY)) {
            aq.id(R.id.datetime).gone();
        } else {
            aq.id(R.id.datetime).text(TimeDateFormat.getTaskDate(getActivity(), pick_up.optLong("time")));
        }

        String note = item.optString("note").trim();
        // A positive tip is added to the note, for example note "two bags" and extra 100 gives
        // "two bags，" plus the tip label and 100; with an empty note only the tip is shown.
        if (item.optInt("extra") > 0) {
            String tip = getActivity().getString(R.string.extra_tips) + item.optInt("extra");

            if (note.isEmpty()) {
                note = tip;
            } else {
                note += "，" + tip;
            }
        }

        // The indicator is shown only when reservation_detail exists and its "airport" flag is
        // true.
        if (!item.isNull("reservation_detail")
                && item.optJSONObject("reservation_detail").optBoolean("airport")) {
            aq.id(R.id.speedy_indicator).visible();
        } else {
            aq.id(R.id.speedy_indicator).gone();
        }

        if (note.isEmpty()) {
            aq.id(R.id.note_extra).gone();
        } else {
            aq.id(R.id.note_extra).text(note).visible();
        }

        // Tasks with a taxiline show the group name from reservation_detail, or the default
        // taxiline label when that name is empty.
        if (!item.optString("taxiline").isEmpty()) {
            String groupName = item.optJSONObject("reservation_detail").optString("groupName");
            if (groupName.isEmpty()) {
                groupName = getString(R.string.taxiline);
            }
            aq.id(R.id.text_group_name).text(groupName);
        } else {
            aq.id(R.id.text_group_name).gone();
        }

        // Pickup text with its note in parentheses, for example "Main St(gate 2)"; both are empty
        // when pick_up is missing.
        String note_from = pick_up != null ? pick_up.optString("text") : "";
        String from_text_note = pick_up != null ? pick_up.optString("note") : "";

        if (!TextUtils.isEmpty(from_text_note)) {
            note_from += "(" + from_text_note + ")";
        }

        aq.id(R.id.location).text(R.string.task_log_item_from, note_from);

        // The destination is filled only when "to" is present and not null; otherwise the layout's
        // own text stays.
        if (!item.isNull("to")) {
            String note_to = item.optJSONObject("to").optString("text");
            aq.id(R.id.to).text(R.string.task_log_item_to, item.optJSONObject("to").optString("text"));
        }

        // tag & payment preference

        String tag = item.optString("tag");
        // A baby-seat tag shows only its detail; other tags show their label, plus the detail in
        // full-width parentheses when there is one.
        if (!item.isNull("tag") && !tag.isEmpty()) {
            String tagText = TagUtil.getStringFromTag(getActivity(), tag);
            String tagDetail = TaskUtil.getTagDetail(getActivity(), item);

            if (tag.equals("baby-seat")) {
                aq.id(R.id.tag).text(tagDetail).visible();
            } else {
                if (tagDetail.isEmpty()) {
                    aq.id(R.id.tag).text(tagText).visible();
                } else {
                    aq.id(R.id.tag).text(tagText + "（" + tagDetail + "）").visible();
                }
            }
        } else {
            aq.id(R.id.tag).gone();
        }

        // Only the two known payment preferences are shown; anything else hides the row.
        if (item.optString("payment_preference").equals("taxi_pay")) {
            aq.id(R.id.pay_method).text(R.string.pay_with_taxi_pay);
        } else if (item.optString("payment_preference").equals("taxi_pay_first")) {
            aq.id(R.id.pay_method).text(R.string.pay_with_taxi_pay_first);
        } else {
            aq.id(R.id.pay_method).gone();
        }

        // seats 4
        int seats = item.optInt("seats");
        // More than four seats uses the count string; four or fewer, including a missing value
        // read as 0, uses the under-four string.
        if (seats > 4) {
            aq.id(R.id.seats).text(R.string.passenger_seats_count, seats);
        } else {
            aq.id(R.id.seats).text(R.string.seats_under_4, seats);
        }

        // Reservations accept a quoted price as well as the meter when either accept_propose_extra
        // or driver_propose is true; other task types hide the row.
        if (TaskUtil.getTaskType(item).equals(TaskUtil.TASK_RESERVATION)) {
            JSONObject reservationDetail = item.optJSONObject("reservation_detail");

            if (reservationDetail != null &&
                    (reservationDetail.optBoolean("accept_propose_extra") ||
                    reservationDetail.optBoolean("driver_propose"))) {
                aq.id(R.id.acceptable_charging_methods).text(R.string.charging_methods_meter_or_quoted_price);
            } else {
                aq.id(R.id.acceptable_charging_methods).text(R.string.charging_methods_meter);
            }
        } else {
            aq.id(R.id.acceptable_charging_methods).gone();
        }

        Log.d(TAG, "confirm data:" + item.toString());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
