/*
 * Builds the app's driver confirmation alert dialogs from a driver JSON object. Both named
 * factories delegate to getConfirmDriverDialog and differ only in the message string and the
 * positive button label. The shared method fills a driver layout with name, plate, message and
 * avatar, then wraps it in a dialog that back presses and outside taps cannot cancel, so only the
 * button closes it. The dialog is returned unshown, so callers must call show().
 */
package org.welnedor.android.taxi.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;

import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.LayoutUtil;

import timber.log.Timber;

public class DialogUtil {

    public static AlertDialog getChooseSuccessDialog(Activity activity, JSONObject driver, DialogInterface.OnClickListener positiveButtonListener) {
        return getConfirmDriverDialog(activity, driver, R.string.choose_success_message, android.R.string.ok,
                positiveButtonListener);
    }

    public static AlertDialog getDriverArrivedDialog(Activity activity, JSONObject driver, DialogInterface.OnClickListener positiveButtonListener) {
        return getConfirmDriverDialog(activity, driver, R.string.notification_title_arrived_content, R.string.notification_title_arrived_confirm,
                positiveButtonListener);
    }

    /**
     * messageRes and textRes are string resource ids. driver must be non-null. A missing "name" or
     * "plate" key shows as empty text, because optString returns an empty string.
     */
    public static AlertDialog getConfirmDriverDialog(Activity activity, JSONObject driver, int messageRes, int textRes,
            DialogInterface.OnClickListener positiveButtonListener) {
        Timber.d("getDriverConfirmDialog driver: %s", driver);
        String name = driver.optString("name");
        String plate = driver.optString("plate");

        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_driver_arrived, null);
        AQuery aq = new AQuery(content);
        aq.id(R.id.text_name).text(name);
        aq.id(R.id.text_plate).text(plate);
        aq.id(R.id.text_msg).text(messageRes);
        LayoutUtil.setDriverAvatar(aq.id(R.id.avatar).getImageView(), driver);

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.FindtaxiAlertDialogTheme)
                .setCancelable(false)
                .setView(content)
                .setPositiveButton(textRes, positiveButtonListener)
                .create();

        return dialog;
    }
}
