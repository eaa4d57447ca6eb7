/*
 * Adds user feedback to an API callback. Starting the request shows a transmitting progress
 * dialog, and the end of loading dismisses it. API and HTTP errors also show an alert. Subclasses
 * still supply the result handling that ApiCallbackV4 requires. The progress dialog is found again
 * by its fragment tag, so show and dismiss must use the same tag.
 */
package org.welnedor.android.taxi.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.fragment.ProgressDialogFragment;
import org.welnedor.util.ApiCallbackV4;

public abstract class DialogApiCallback extends ApiCallbackV4 {
  private static final String DIALOG_TAG_TRANSMIT = "transmitting";
  private static final String DIALOG_TAG_RECEIVE = "receiving";
  private FragmentManager mFragmentManager;
  FragmentActivity mActivity;

  public DialogApiCallback(FragmentActivity activity) {
    super(activity);
    mActivity = activity;
    mFragmentManager = activity.getSupportFragmentManager();
  }

  /**
   * The dialog is shown only after the base class has started the request.
   */
  @Override public void async(Context ctx) {
    super.async(ctx);
    showTransmittingDialog();
  }

  /**
   * API and HTTP failures show the same generic error alert; each override runs the base handling
   * first.
   */
  @Override public void onApiError(JSONObject result) {
    super.onApiError(result);
    showTransmissionErrorDialog();
  }

  @Override public void onHttpError(AjaxStatus status) {
    super.onHttpError(status);
    showTransmissionErrorDialog();
  }

  @Override public void onPostLoading() {
    super.onPostLoading();
    dismissTransmittingDialog();
  }

  /**
   * A plain AlertDialog on the activity, not a fragment, so it is not tracked by tag; its OK
   * button only dismisses it.
   */
  private void showTransmissionErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle(R.string.service_switching_error_title);
    builder.setMessage(R.string.service_switching_error_message);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    });
    builder.show();
  }

  private void showTransmittingDialog() {
    String title = mActivity.getString(R.string.transmit_dialog_title);
    String message = mActivity.getString(R.string.transmit_dialog_message);
    showDialog(DIALOG_TAG_TRANSMIT, title, message);
  }

  private void dismissTransmittingDialog() {
    dismissDialog(DIALOG_TAG_TRANSMIT);
  }

  private void showDialog(String tag, String title, String message) {
    ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(tag, title, message);
    dialog.show(mFragmentManager, tag);
  }

  /**
   * If no fragment with the tag is attached, nothing happens, so a dismiss without a prior show
   * does nothing.
   */
  private void dismissDialog(String tag) {
    Fragment fragment = mFragmentManager.findFragmentByTag(tag);
    if (fragment != null) {
      ProgressDialogFragment dialog = (ProgressDialogFragment) fragment;
      dialog.dismiss();
    }
  }

}
