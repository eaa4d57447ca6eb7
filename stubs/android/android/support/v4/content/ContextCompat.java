// Stand-in for the support library's ContextCompat, whose checkSelfPermission multipicker 1.1.31's FileUtils calls (it predates androidx); forwards to androidx's.
package android.support.v4.content;

import android.content.Context;

/**
 * Only checkSelfPermission here; the support ContextCompat has many more helpers.
 */
public final class ContextCompat {
    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) { return androidx.core.content.ContextCompat.checkSelfPermission(context, permission); }
}
