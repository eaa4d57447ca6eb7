/*
 * ArrayApiCallback whose constructor attaches base headers and the user token from the given
 * context.
 */
package org.welnedor.util;

import android.content.Context;

public abstract class ArrayApiUserCallbackV4 extends ArrayApiCallback {
    public ArrayApiUserCallbackV4(Context context) {
        super(context);

        ApiHeader.addUserHeader(context, this);
    }
}
