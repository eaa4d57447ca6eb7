/*
 * Runs the phone verification flow: onCreate sets up the toolbar, starts creating a reCAPTCHA
 * client, and shows VerifyPhoneFragment under the "register" tag. The fragments later call
 * executeReCaptchaAction with their own tag, and the activity obtains a token and hands it back
 * through that fragment's requestCode. VerifySMSFragment is pushed under "verify_code", while the
 * first and last screens are started without pushing.
 */
package org.welnedor.android.taxi;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

import org.welnedor.android.taxi.fragment.PhoneValidatedFragment;
import org.welnedor.android.taxi.fragment.VerifyPhoneFragment;
import org.welnedor.android.taxi.fragment.VerifySMSFragment;

public class DriverPhoneValidateActivity extends BaseActivity {
    private static final String TAG = DriverPhoneValidateActivity.class.getSimpleName();
    protected Toolbar mToolbar;
    protected FragmentManager mFragmentManager;
    protected TaxiApp mTaxiApp;
    /**
     * Null until initialization succeeds; executeReCaptchaAction treats null as the signal to
     * initialize again.
     */
    private RecaptchaTasksClient recaptchaTasksClient = null; // Google Recaptcha Client


    /**
     * Role 0, where DriverBaseActivity reports 1.
     */
    @Override
    int getRole() {
        return 0;
    }

    /**
     * Left empty; this activity keeps no user state of its own to clear.
     */
    @Override
    void clearUser() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, otherwise the toolbar lookup returns null
        // and the action bar setup is skipped.
        setContentView(R.layout.activity_phone_validate);

        applyToolbarLayoutInsets();

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mToolbar.setNavigationIcon(R.drawable.logo_actionbar);
        }

        mTaxiApp = (TaxiApp) getApplication();

        mFragmentManager = getSupportFragmentManager();

        // 為取得 Recaptcha client 權杖
        initializeRecaptchaClient(null);

        // Defaults to false when the intent carries no "isRegister" extra; the flag is passed to
        // VerifyPhoneFragment.
        boolean isRegister = getIntent().getBooleanExtra("isRegister", false);
        startVerifyPhoneFragment(isRegister);
    }


    // 為取得 Recaptcha client 權杖
    private void initializeRecaptchaClient(final String action) {
        // Listeners are registered with this activity, so Play Services drops them when it stops.
        // The startup call passes a null action and only stores the client, while a non-null
        // action comes from executeReCaptchaAction and runs once the client exists. On failure the
        // client stays null and only a log line is written.
        Recaptcha.getTasksClient(getApplication(), "YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(this,
                        new OnSuccessListener<RecaptchaTasksClient>() {
                            @Override
                            public void onSuccess(RecaptchaTasksClient client) {
                                Log.d(TAG, "@@initializeRecaptchaClient onSuccess");
                                recaptchaTasksClient = client;
                                if (action != null) executeReCaptchaAction(action);
                            }
                        }
                )
                .addOnFailureListener(
                        this,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e){
                                Log.d(TAG, "@@initializeRecaptchaClient onFailure:"+ e.getLocalizedMessage());
                            }
                        }
                );
    }


    // 為取得 Google Recaptcha Token，並交給對應標籤的 fragment
    public void executeReCaptchaAction(String action) {
        // The fragment is found by the action string, which must equal its tag: "register" for
        // VerifyPhoneFragment, "verify_code" for VerifySMSFragment. Any other action only logs the
        // token.
        // Before the client is ready (or after its initialization failed) it is initialized
        // again, and the action runs once that succeeds.
        if (recaptchaTasksClient == null) {
            initializeRecaptchaClient(action);
            return;
        }
        // The reCAPTCHA action sent is always the custom "sms_send", whatever action is; action
        // only chooses which fragment receives the token.
        recaptchaTasksClient.executeTask(RecaptchaAction.custom("sms_send"))
                .addOnSuccessListener(this,
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String token) {
                                Log.d(TAG, "@@token:" + token);
                                if (action.equals("register")) {
                                    VerifyPhoneFragment verifyPhoneFragment = (VerifyPhoneFragment) getSupportFragmentManager().findFragmentByTag(action);
                                    verifyPhoneFragment.requestCode(token);
                                } else if (action.equals("verify_code")) {
                                    VerifySMSFragment verifySMSFragment = (VerifySMSFragment) getSupportFragmentManager().findFragmentByTag(action);
                                    verifySMSFragment.requestCode(token);
                                }
                            }
                        })
                .addOnFailureListener(
                        this,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e){
                                Log.d(TAG, "@@onFailure:" + e.getLocalizedMessage());
                            }
                        }
                );
    }


    /**
     * The "register" tag must stay equal to the action string used to route VerifyPhoneFragment's
     * token.
     */
    public void startVerifyPhoneFragment(boolean isRegister) {
        Fragment f = VerifyPhoneFragment.newInstance(isRegister);
        startFragment(f, "register", false);
    }

    /**
     * Pushed, unlike the other two screens; "verify_code" is the action string that routes its
     * token.
     */
    public void startVerifySMSFragment(String phone, boolean isRegister) {
        Fragment f = VerifySMSFragment.newInstance(phone, isRegister);
        startFragment(f, "verify_code", true);
    }

    /**
     * Not pushed, unlike the SMS screen.
     */
    public void startPhoneValidatedFragment(boolean isNewPhone) {
        Fragment f = PhoneValidatedFragment.newInstance(isNewPhone);
        startFragment(f, "phone_validated", false);
    }

}
