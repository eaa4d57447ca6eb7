/*
 * Base for login screens that runs Facebook sign-in and passes the outcome to the subclass's
 * doLogin. onCreate creates a per-fragment CallbackManager and registers a callback on the shared
 * LoginManager. onViewCreated wires the layout's sign-in control to loginWithFacebook. The login
 * activity's result comes back through onActivityResult, which must forward it to the
 * CallbackManager for the callback to run. onDestroy unregisters it again. Subclasses wrap their
 * own token exchange with showProgressDialog and dismissProgressDialog.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.FacebookUtil;

/**
 * Facebook sign-in for the passenger and driver login screens. The subclass's layout holds the
 * sign-in control (R.id.layout_login_action); a successful sign-in hands the account to the
 * subclass's doLogin with provider "fb", the app id "fb_<Facebook id>", the name and picture of
 * the Facebook profile and the access token, which the subclass exchanges for the app's token.
 */
public abstract class LoginFragment extends BaseFragment {
    private static final String TAG = LoginFragment.class.getSimpleName();
    static final String PROVIDER_FACEBOOK = "fb";
    private static final String DIALOG_TAG_LOGIN = "login";
    /**
     * Read permissions asked for in the Facebook login dialog.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email");

    private CallbackManager mCallbackManager;

    /** photo is a picture URL; email, birthday/phone may be null (Facebook does not give them here). */
    abstract void doLogin(String provider, String id, String name, String email, String photo, String phone, String token);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onActivityResult runs, which forwards to it unconditionally.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                onFacebookLogin(result.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "facebook login failed", error);
                // The callback can arrive after the fragment has left its activity, so the toast
                // is skipped then.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.api_error, error.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View login = view.findViewById(R.id.layout_login_action);
        // Layouts without this control get no listener, and a subclass can still call
        // loginWithFacebook itself.
        if (login != null) {
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWithFacebook();
                }
            });
        }
    }

    public void loginWithFacebook() {
        // Passing the fragment, not the activity, routes the login result to this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, PERMISSIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, onSuccess, onCancel and onError never fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // LoginManager is a singleton, so the callback must be removed or it would keep referring
        // to a destroyed fragment.
        LoginManager.getInstance().unregisterCallback(mCallbackManager);
        super.onDestroy();
    }

    private void onFacebookLogin(AccessToken token) {
        String rawId = token.getUserId();
        Profile profile = Profile.getCurrentProfile();
        // The current profile may be null or still belong to another account right after sign-in,
        // so the name is used only when its id matches the token's user id. Otherwise the name is
        // null.
        String name = profile != null && rawId.equals(profile.getId()) ? profile.getName() : null;
        Log.d(TAG, "facebook login " + rawId);
        // Example: Facebook user id 123 gives id "fb_123" and the large picture URL for 123; email
        // and phone are always passed as null here.
        doLogin(PROVIDER_FACEBOOK, PROVIDER_FACEBOOK + "_" + rawId, name, null,
                FacebookUtil.pictureLarge(rawId), null, token.getToken());
    }

    protected void showProgressDialog() {
        // Shown under the tag "login", which dismissProgressDialog uses to find the same dialog.
        showDialog(DIALOG_TAG_LOGIN, 0, R.string.loading);
    }

    protected void dismissProgressDialog() {
        dismissDialog(DIALOG_TAG_LOGIN);
    }
}
