/*
 * Checks the input, builds a tel: Uri from the trimmed number and hands it to whatever app handles
 * ACTION_DIAL. If no app can handle it, the number is shown as a toast instead.
 */
package org.welnedor.android.taxi.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import timber.log.Timber;

/**
 * Opens the dialer with the number filled in (ACTION_DIAL, like the older ServiceFragment call):
 * the person still presses call, and no CALL_PHONE grant is needed.
 */
public class PhoneUtils {

    public static void callPhone(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            Timber.w("callPhone: no number");
            return;
        }
        // Uri.encode escapes characters such as spaces and # inside the number, so they stay part
        // of the tel: Uri.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e, "callPhone: no dialer");
            // With no dialer installed, the raw number is shown so the person can still read it
            // and dial it by hand.
            Toast.makeText(context, phone, Toast.LENGTH_LONG).show();
        }
    }
}
