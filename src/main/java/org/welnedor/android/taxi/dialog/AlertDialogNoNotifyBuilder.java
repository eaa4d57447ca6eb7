/*
 * Builds rounded Material alert dialogs that turn off the app's new-task notification flag while a
 * dialog is showing and turn it back on when the dialog is dismissed. create() adds show and
 * dismiss listeners to the built dialog that set the flag on TaxiApp. setOnDismissListener keeps
 * the caller's listener so the dismiss wrapper can still pass the event on to it.
 */
package org.welnedor.android.taxi.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class AlertDialogNoNotifyBuilder extends MaterialAlertDialogBuilder {

    private TaxiApp mTaxiApp;
    private AlertDialog dialog;
    private DialogInterface.OnDismissListener mOnDismissListener;


    public AlertDialogNoNotifyBuilder(Context context) {
        super(context, R.style.MaterialAlertDialog_rounded);
        // The application context must be a TaxiApp, otherwise this cast throws
        // ClassCastException.
        mTaxiApp = (TaxiApp) context.getApplicationContext();
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        // This replaces any dismiss listener that super.create() installed, so the caller's
        // listener is kept in mOnDismissListener and called here after the flag is restored.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mTaxiApp.setCanNotifyNewTask(true);
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(dialog);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mTaxiApp.setCanNotifyNewTask(false);
            }
        });
        return dialog;
    }

    @Override
    public MaterialAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // The listener is stored as well as passed up, because create() overwrites the dialog's
        // dismiss listener and would otherwise drop this one.
        mOnDismissListener = onDismissListener;
        return super.setOnDismissListener(onDismissListener);
    }
}
