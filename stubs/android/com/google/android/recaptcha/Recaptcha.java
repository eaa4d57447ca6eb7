// Stand-in for reCAPTCHA (not served; needs Google's servers): hands out a tasks client for the site key.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Recaptcha {
    private Recaptcha() {}

    public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) return Tasks.forException(new IllegalArgumentException("a site key is required"));
        return Tasks.forResult(new RecaptchaTasksClient(application.getPackageName(), siteKey));
    }
}
