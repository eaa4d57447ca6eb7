/*
 * ApiCallback whose constructor adds the default headers plus whichever token the app holds.
 */
package org.welnedor.util;

import android.content.Context;

public abstract class ApiCallbackV4 extends ApiCallback {
    public ApiCallbackV4(Context context) {
        super(context);

        ApiHeader.addHeader(this);
    }
}
