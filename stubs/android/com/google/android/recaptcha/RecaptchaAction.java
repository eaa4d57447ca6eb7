// Stand-in for reCAPTCHA's RecaptchaAction (com.google.android.recaptcha is not served).
package com.google.android.recaptcha;

/**
 * Has none of reCAPTCHA's predefined LOGIN or SIGNUP actions.
 */
public final class RecaptchaAction {
    final String action;

    private RecaptchaAction(String action) { this.action = action; }

    public static RecaptchaAction custom(String action) {
        if (action == null || !action.matches("[A-Za-z0-9_/]+")) throw new IllegalArgumentException("invalid action: " + action);
        return new RecaptchaAction(action);
    }
}
