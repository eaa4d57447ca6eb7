/*
 * Steps a passenger through phone verification within one activity, swapping fragments in
 * content_frame. Code requests need a reCAPTCHA token, fetched here and passed back to whichever
 * step asked for it. The reCAPTCHA client is warmed up in onCreate and made again on demand when
 * that failed. Both success paths go through showVerified, which marks the result, clears the
 * steps behind and shows the success screen. wasValidated is saved with the instance so the
 * onResume check survives recreation.
 */
package org.welnedor.android.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

import org.welnedor.android.taxi.fragment.AOTPAgreementFragment;
import org.welnedor.android.taxi.fragment.AOTPSuccessFragment;
import org.welnedor.android.taxi.fragment.PassengerVerifyPhoneFragment;
import org.welnedor.android.taxi.fragment.PassengerVerifySMSFragment;
import org.welnedor.android.taxi.fragment.PhoneValidatedFragment;

/**
 * Passenger phone verification, started by MainActivity for a result: phone entry, then the SMS
 * code (or the AOTP way: the passenger sends an SMS), then a success screen. Once the phone is
 * verified the result is RESULT_OK, so MainActivity goes on with the action that needed it.
 * A PASS_AOTP_VALIDATION notification opens it with the push payload in "data": the phone is
 * then already verified, and the success screen is shown.
 */
public class PhoneValidateActivity extends BaseActivity {
    private static final String TAG = PhoneValidateActivity.class.getSimpleName();

    /** Null until initialization succeeds. */
    private RecaptchaTasksClient recaptchaTasksClient;
    /** Whether the phone was already verified when this screen opened. */
    private boolean wasValidated;

    @Override
    int getRole() {
        return 0;
    }

    @Override
    void clearUser() {
        mTaxiApp.clearUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_validate);
        // Applies window insets to the toolbar layout, a helper kept outside this file.
        applyToolbarLayoutInsets();

        // mToolbar is kept in an inherited field, so a layout without a toolbar leaves it null.
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mToolbar.setNavigationIcon(R.drawable.logo_actionbar);
        }

        // True at first open only for an already verified phone and no push payload; otherwise it
        // starts false and turns true in showVerified.
        wasValidated = savedInstanceState != null ? savedInstanceState.getBoolean("wasValidated")
                : mTaxiApp.isPassengerPhoneValidated() && !getIntent().hasExtra("data");
        // Warm-up: with no follow-up a failure here is only logged and nothing is shown.
        initializeRecaptchaClient(null);

        if (savedInstanceState == null) {
            if (getIntent().hasExtra("data")) {
                // A push payload means the server has already confirmed the phone, so entry steps
                // are skipped.
                startAOTPProgressFragment();
            } else {
                startFragment(PassengerVerifyPhoneFragment.newInstance(), "verify_phone", false);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new push while this screen is open goes straight to the success screen.
        if (intent.hasExtra("data")) {
            startAOTPProgressFragment();
        }
    }

    /**
     * The AOTP confirmation may arrive while the SMS app is in front (the push then only posts a
     * notification). Coming back to the agreement screen after that moves on to the success screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Moves on only from the agreement step, and only when the phone became verified after
        // this screen opened.
        if (current instanceof AOTPAgreementFragment && !wasValidated && mTaxiApp.isPassengerPhoneValidated()) {
            startAOTPProgressFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wasValidated", wasValidated);
    }

    private void initializeRecaptchaClient(final Runnable then) {
        Recaptcha.getTasksClient(getApplication(), "YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(this, client -> {
                    recaptchaTasksClient = client;
                    // The follow-up runs only after success, so a failed retry ends in the toast
                    // below rather than another attempt.
                    if (then != null) then.run();
                })
                .addOnFailureListener(this, e -> {
                    Log.d(TAG, "initializeRecaptchaClient onFailure:" + e.getLocalizedMessage());
                    if (then != null) {
                        // Only a user-started request gets a toast; the silent warm-up fails
                        // quietly.
                        Toast.makeText(this, R.string.phone_validate_code_sent_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Gets a reCAPTCHA token and hands it to the screen whose tag equals the action:
     * "verify_phone" (PassengerVerifyPhoneFragment) or "verify_code" (PassengerVerifySMSFragment).
     */
    public void executeReCaptchaAction(final String action) {
        if (recaptchaTasksClient == null) {
            // Makes the client first and replays this call once it exists; by then the field is
            // set, so the call goes on to executeTask.
            initializeRecaptchaClient(() -> executeReCaptchaAction(action));
            return;
        }
        // The reCAPTCHA action is always "sms_send"; the action argument only chooses which
        // fragment gets the token.
        recaptchaTasksClient.executeTask(RecaptchaAction.custom("sms_send"))
                .addOnSuccessListener(this, token -> {
                    // If the fragment under that tag is gone, the token is dropped and no code is
                    // requested.
                    Fragment f = getSupportFragmentManager().findFragmentByTag(action);
                    if (f instanceof PassengerVerifyPhoneFragment) {
                        ((PassengerVerifyPhoneFragment) f).requestCode(token);
                    } else if (f instanceof PassengerVerifySMSFragment) {
                        ((PassengerVerifySMSFragment) f).requestCode(token);
                    }
                })
                .addOnFailureListener(this, e -> {
                    Log.d(TAG, "executeReCaptchaAction onFailure:" + e.getLocalizedMessage());
                    Toast.makeText(this, R.string.phone_validate_code_sent_fail, Toast.LENGTH_SHORT).show();
                });
    }

    public void startPassengerVerifySMSFragment(String phone) {
        // Added to the back stack, so Back returns to phone entry.
        startFragment(PassengerVerifySMSFragment.newInstance(phone), "verify_code", true);
    }

    public void startAOTPAgreementFragment(String phone) {
        // Added to the back stack as well, so Back returns to the previous step.
        startFragment(AOTPAgreementFragment.newInstance(phone), "aotp_agreement", true);
    }

    /** The SMS code was accepted: the result is OK from now on, even if the user leaves by Back. */
    public void startPassengerPhoneValidatedFragment() {
        // Both success paths share showVerified.
        showVerified(PhoneValidatedFragment.newInstance(false), "phone_validated");
    }

    /** The server confirmed the passenger's AOTP SMS (push PASS_AOTP_VALIDATION). */
    public void startAOTPProgressFragment() {
        showVerified(AOTPSuccessFragment.newInstance(), "aotp_success");
    }

    private void showVerified(Fragment f, String tag) {
        wasValidated = true;
        // Set before the screen is left, so any later way out still reports RESULT_OK.
        setResult(Activity.RESULT_OK);
        // Pops every entry step, so Back from the success screen closes this activity instead of
        // reopening code entry.
        mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        startFragment(f, tag, false);
    }
}
