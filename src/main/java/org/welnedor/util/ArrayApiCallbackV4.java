/*
 * ArrayApiCallback whose constructor adds the default headers plus whichever token the app holds.
 */
package org.welnedor.util;

import android.content.Context;

public abstract class ArrayApiCallbackV4 extends ArrayApiCallback {
    public ArrayApiCallbackV4(Context context) {
        super(context);

        ApiHeader.addHeader(this);
    }
}
