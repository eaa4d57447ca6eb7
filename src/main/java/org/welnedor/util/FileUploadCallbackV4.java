/*
 * ApiCallback with only the base headers, so no JSON content type and no Authorization token.
 */
package org.welnedor.util;

import android.content.Context;

public abstract class FileUploadCallbackV4 extends ApiCallback {
    public FileUploadCallbackV4(Context context) {
        super(context);

        ApiHeader.addBaseHeader(this);
    }
}
