// Stand-in for reCAPTCHA's tasks client (needs Google's servers): a fresh token per action.
package com.google.android.recaptcha;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class RecaptchaTasksClient {
    private final String packageName, siteKey;

    RecaptchaTasksClient(String packageName, String siteKey) {
        this.packageName = packageName;
        this.siteKey = siteKey;
    }

    public Task<String> executeTask(RecaptchaAction action) {
        // Made on the device from these fields and a random UUID, without a server.
        String claims = packageName + "|" + siteKey + "|" + action.action + "|" + System.currentTimeMillis();
        return Tasks.forResult(Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                + "." + UUID.randomUUID());
    }
}
