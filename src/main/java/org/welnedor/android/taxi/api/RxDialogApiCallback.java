/*
 * Shows a receiving progress dialog while a request runs. async starts the request through the
 * base class and then shows the dialog, and onPostLoading dismisses it by the same fragment tag.
 * This class adds no error alert, so failures are left to the base class and subclasses.
 */
package org.welnedor.android.taxi.api;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.fragment.ProgressDialogFragment;
import org.welnedor.util.ApiCallbackV4;

public abstract class RxDialogApiCallback extends ApiCallbackV4 {
  private static final String DIALOG_TAG_RECEIVE = "receiving";
  private FragmentManager mFragmentManager;
  FragmentActivity mActivity;

  public RxDialogApiCallback(FragmentActivity fa) {
    super(fa);
    mActivity = fa;
    mFragmentManager = fa.getSupportFragmentManager();
  }

  @Override public void async(Context ctx) {
    super.async(ctx);
    showReceivingDialog();
  }

  @Override public void onPostLoading() {
    super.onPostLoading();
    dismissReceivingDialog();
  }

  private void showReceivingDialog() {
    String title = mActivity.getString(R.string.receive_dialog_title);
    String message = mActivity.getString(R.string.receive_dialog_message);
    showDialog(DIALOG_TAG_RECEIVE, title, message);
  }

  private void dismissReceivingDialog() {
    dismissDialog(DIALOG_TAG_RECEIVE);
  }

  private void showDialog(String tag, String title, String message) {
    ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(tag, title, message);
    dialog.show(mFragmentManager, tag);
  }

  /**
   * A missing fragment is ignored; a fragment found under the tag is cast to
   * ProgressDialogFragment, which holds while only showDialog adds fragments with this tag.
   */
  private void dismissDialog(String tag) {
    Fragment fragment = mFragmentManager.findFragmentByTag(tag);
    if (fragment != null) {
      ProgressDialogFragment dialog = (ProgressDialogFragment) fragment;
      dialog.dismiss();
    }
  }

}
