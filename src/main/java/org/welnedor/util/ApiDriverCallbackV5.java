/*
 * ApiCallback whose constructor attaches the base headers and the driver token from the given
 * context.
 */
package org.welnedor.util;

import android.content.Context;

public abstract class ApiDriverCallbackV5 extends ApiCallback {
    public ApiDriverCallbackV5(Context context) {
        super(context);

        ApiHeader.addDriverHeader(context, this);
    }
}
