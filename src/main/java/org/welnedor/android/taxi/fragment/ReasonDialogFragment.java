/*
 * Builds the reason-picking dialog shared by the cancel and reject dialogs. onCreateView inflates
 * the subclass layout and lets the subclass label its radio buttons. It then wires the common
 * "other" option, its text field, and the OK and Cancel buttons. The text field is enabled only
 * while "other" is checked. OK runs submit, which takes the reason from the checked button,
 * rejects an empty one with a toast, and otherwise passes it to onReason and dismisses.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.R;

/**
 * A dialog asking for a reason: a radio choice, or typed text for "other". Subclasses give the
 * layout and the reasons, and hand the reason to their target fragment.
 */
abstract class ReasonDialogFragment extends DialogFragment {

    /**
     * Bound to the inflated view in onCreateView and null before then, so setReasons and the
     * listeners may use it only after inflation.
     */
    protected AQuery aq;

    /**
     * The layout must hold radioGroup, rbtn_others, edit_reason, btn_ok, btn_cancel and
     * text_title, the ids this class and its subclasses look up.
     */
    protected abstract int getLayout();

    /** Sets the title and the texts (and visibility) of the subclass's own reasons. */
    protected abstract void setReasons(Bundle args);

    /**
     * Called only with a non-empty reason, just before the dialog dismisses itself.
     */
    protected abstract void onReason(String reason);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the platform title bar because the layout brings its own title view.
        // requestFeature has to run before the window's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayout(), container, false);
        aq = new AQuery(v);
        // The arguments may be null here; each subclass decides how to treat that.
        setReasons(getArguments());
        aq.id(R.id.rbtn_others).text(R.string.reason_others);
        aq.id(R.id.edit_reason).getEditText().setHint(R.string.task_reject_cancel_reason_hint);
        // Starts disabled because no radio button is checked yet.
        aq.id(R.id.edit_reason).enabled(false);
        ((RadioGroup) v.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                aq.id(R.id.edit_reason).enabled(checkedId == R.id.rbtn_others);
            }
        });
        aq.id(R.id.btn_ok).text(R.string.confirm).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        aq.id(R.id.btn_cancel).text(android.R.string.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }

    /** The reason is the chosen option's text, or the typed text for "other". */
    private void submit() {
        int checked = ((RadioGroup) aq.id(R.id.radioGroup).getView()).getCheckedRadioButtonId();
        String reason = null;
        if (checked == R.id.rbtn_others) {
            // Trimmed, so a reason of only spaces counts as empty and brings up the toast.
            reason = aq.id(R.id.edit_reason).getText().toString().trim();
        } else if (checked != View.NO_ID) {
            reason = ((RadioButton) aq.id(checked).getView()).getText().toString();
        }
        // Covers both no selection, where reason stays null, and an empty typed text.
        if (TextUtils.isEmpty(reason)) {
            Toast.makeText(getActivity(), R.string.cancel_task_reason_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        onReason(reason);
        dismiss();
    }
}
