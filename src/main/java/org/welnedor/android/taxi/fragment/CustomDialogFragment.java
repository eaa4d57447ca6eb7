/*
 * Shows a titled message dialog whose text, size, buttons and event type all come from the Bundle
 * given to newInstance. Pressing OK posts an UpdateDialogEvent with the type, the accept flag and
 * the request code on the default EventBus, and it leaves the dialog open for the subscriber to
 * act on. Cancel only dismisses. Any dismissal also finishes the host activity, so the activity
 * ends together with the dialog.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.event.UpdateDialogEvent;

public class CustomDialogFragment extends DialogFragment {

    /**
     * Values for the "size" argument read in onStart. Only small and normal change the dimensions;
     * large or any other string keeps dialog_width and dialog_height.
     */
    public static String SIZE_LARGE = "large";
    public static String SIZE_MEDIUM = "normal";
    public static String SIZE_SMALL = "small";
    private AQuery aq;
    private String title;
    private String content;
    private boolean isAccept;
    private String type;
    private int requestCode;
    private String size;

    private boolean showOk;
    private boolean showCancel;
    private String text_ok;

    static final String TAG = CustomDialogFragment.class.getSimpleName();

    //Static building of the DialogFragment
    public static CustomDialogFragment newInstance(Bundle extras) {

        CustomDialogFragment frg = new CustomDialogFragment();

        //Send settings via bundle
        frg.setArguments(extras);

        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // The arguments must not be null, so the fragment has to be built through newInstance with
        // a Bundle. Defaults for missing keys are the platform alert title, empty content, small
        // size, empty type, request code 0, both buttons shown and the platform OK label.
        Bundle bundle = getArguments();
        //read the arguments with default values
        this.title = bundle.getString("title", getActivity().getString(android.R.string.dialog_alert_title));
        this.content = bundle.getString("content","");
        this.size = bundle.getString("size", SIZE_SMALL);
        this.type = bundle.getString("type", "");
        this.requestCode = bundle.getInt("requestCode", 0);

        this.showOk = bundle.getBoolean("showOk", true);
        this.showCancel = bundle.getBoolean("showCancel", true);
        this.text_ok = bundle.getString("text_ok", getActivity().getString(android.R.string.ok));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialogfragment, container, false);
        aq = new AQuery(v);
        aq.id(R.id.btn_ok).text(text_ok).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK does not dismiss. The EventBus subscriber that matches type and requestCode
                // decides what happens next.
                isAccept = true;
                EventBus.getDefault().post(new UpdateDialogEvent(type, isAccept, requestCode));
            }
        });

        aq.id(R.id.btn_cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAccept = false;
                dismiss();
            }
        });

        if (!showOk) {
            aq.id(R.id.btn_ok).gone();
        }

        if (!showCancel) {
            aq.id(R.id.btn_cancel).gone();
        }

        aq.id(R.id.text_title).text(this.title);
        aq.id(R.id.text_content).text(this.content);
        // Starts every newly built view as not accepted; only the OK listener sets it to true.
        isAccept = false;

        return v;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The platform title bar is removed before any content is set, which requestFeature
        // requires. text_title in the layout is the only heading.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The window exists by onStart, so its size is set here. Example: "small" keeps
        // dialog_width and takes dialog_height_small; "normal" replaces both with the medium
        // dimensions; "large" keeps dialog_width and dialog_height.
        if (getDialog() != null) {

            int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.dialog_height);

            if (this.size.equals(SIZE_SMALL))
                height = getResources().getDimensionPixelSize(R.dimen.dialog_height_small);

            if (this.size.equals(SIZE_MEDIUM)) {
                width = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
                height = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);
            }

            getDialog().getWindow().setLayout(width, height);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void dismiss () {
        super.dismiss();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // getActivity is null once the fragment is detached. Otherwise closing the dialog by
        // Cancel, back or a dismiss from elsewhere ends the host activity.
        if (getActivity() != null)
            getActivity().finish();
        super.onDismiss(dialog);
    }
}
