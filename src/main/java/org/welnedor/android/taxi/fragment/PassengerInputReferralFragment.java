/*
 * Shows the passenger referral-code step of registration: the user types a code, which is first
 * checked with a request and, if accepted, saved onto the user profile with a PUT before moving on
 * to phone verification. Typing in the code field clears any earlier error, and the submit button
 * is enabled only while the trimmed text is non-empty. A 404 from the check shows the error label
 * and tint, while skip goes straight to the next page. Every helper reads views through the AQuery
 * built from the root view, so they only work after onCreateView.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class PassengerInputReferralFragment extends BaseFragment {
    protected static final String TAG = PassengerInputReferralFragment.class.getSimpleName();

    /**
     * Bound to the inflated root view in onCreateView; it is the only way the other methods reach
     * the widgets.
     */
    private AQuery aq;
    private User mUser;
    private TaxiApp mTaxiApp;

    public static PassengerInputReferralFragment newInstance() {
        return new PassengerInputReferralFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used for screen tracking, for the user id in the profile update and to store the updated
        // user.
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        setTitle(R.string.input_referral_title);

        mTaxiApp.trackScreenName("/Passenger/Referral");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.passenger_input_referral_fragment, container, false);
        aq = new AQuery(rootView);

        // AQuery calls the public method with this name by reflection on click, so skip and submit
        // must stay public and keep these names.
        aq.id(R.id.btn_skip).clicked(this, "skip");
        aq.id(R.id.btn_submit).clicked(this, "submit");
        hideReferralErrorView();
        setEditTintColor(R.color.editText_normal);
        aq.id(R.id.edit_referral_code).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs before every edit, so any typing removes a 404 error display and switches
                // the tint to the input colour.
                setEditTintColor(R.color.editText_input);
                hideReferralErrorView();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only text counts as empty, e.g. "  " disables submit, matching the
                // trim applied when the code is sent.
                if (TextUtils.isEmpty(editable.toString().trim())) {
                    hideReferralErrorView();
                    setSubmitState(false);
                } else {
                    setSubmitState(true);
                }
            }
        });

        // Bound to the view lifecycle owner, so it is removed with the view; while active it
        // consumes the back press and only shows a toast.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                Toast.makeText(getActivity(), getString(R.string.complete_register_msg), Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    /**
     * Background, text colour and enabled flag always change together, so the button never looks
     * enabled while disabled.
     */
    private void setSubmitState(boolean enable){
        if (enable) {
            aq.id(R.id.btn_submit).background(R.drawable.shape_btn_yellow);
            aq.id(R.id.btn_submit).textColorId(R.color.text_color_black);
            aq.id(R.id.btn_submit).enabled(true);
        } else {
            aq.id(R.id.btn_submit).background(R.drawable.shape_btn_disable);
            aq.id(R.id.btn_submit).textColorId(R.color.text_color_button_disable);
            aq.id(R.id.btn_submit).enabled(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is requested before the keyboard is forced up so typing lands in the code field.
        aq.id(R.id.edit_referral_code).getEditText().requestFocus();
        showKeyboard(aq.id(R.id.edit_referral_code).getEditText());
    }

    protected void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The check is asynchronous, so the keyboard closes before any result arrives.
     */
    public void submit() {
        chkReferralCode();
        closeKeyboard();
    }

    public void skip() {
        startNextPage();
    }

    private void startNextPage() {
        // This fragment is popped before the activity opens the phone verification page.
        requireActivity().getSupportFragmentManager().popBackStack();
        ((MainActivity) getActivity()).startRegisterVerifyPhone();
    }

    private void chkReferralCode() {
        // The trimmed code goes into the check URL; only a success response leads on to
        // postReferralCode, which reads the same field again.
        aq.ajax(API.referralCode(aq.id(R.id.edit_referral_code).getText().toString().trim()),
                JSONObject.class, new ApiCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                        postReferralCode();
                    }

                    @Override
                    public void onHttpError(AjaxStatus status) {
                        Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
                        // Only a 404 marks the code invalid; other codes are just logged here
                        // because super is not called.
                        if (status.getCode() == 404) {
                            showReferralErrorView();
                        }
                    }
                });
    }

    private void showReferralErrorView() {
        aq.id(R.id.text_referral_code).textColorId(R.color.text_color_error_red);
        aq.id(R.id.text_referral_code_error).visible();
        setEditTintColor(R.color.editText_error);
    }

    private void hideReferralErrorView() {
        aq.id(R.id.text_referral_code).textColorId(R.color.text_color_gray_title);
        aq.id(R.id.text_referral_code_error).invisible();
    }

    private void setEditTintColor(int color) {
        // Wraps the field's current background, tints it with the given colour resource and sets
        // it back; used for the normal, input and error states.
        Drawable editTintDrawable = DrawableCompat.wrap(aq.id(R.id.edit_referral_code).getView().getBackground());
        DrawableCompat.setTint(editTintDrawable, getResources().getColor(color));
        aq.id(R.id.edit_referral_code).getView().setBackground(editTintDrawable);
    }

    /********************************
     *     Internal functions        *
     ********************************/
    private void postReferralCode() {
        // Dismissed in onPostLoading of the PUT callback once the request completes.
        showTransmittingDialog();
        try {
            // Body holds the trimmed code, plus favorite true only when the checkbox is checked;
            // otherwise the key is left out.
            JSONObject data = new JSONObject().put("referral_code", aq.id(R.id.edit_referral_code).getText().toString().trim());
            if (aq.id(R.id.chk_fav).isChecked()) {
                data.put("favorite", true);
            }
            Log.d(TAG, "passenger: " + data.toString(2));
            // Sent as a PUT to the profile of the app's current user id, with the JSON turned into
            // form params by HttpUtil.toParams.
            aq.ajax(API.userProfile(mTaxiApp.getUserId_2()),
                    HttpUtil.toParams(data), JSONObject.class, new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            dismissTransmittingDialog();
                        }

                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            try {
                                Log.d(TAG, json.toString(2));
                                // The server's reply replaces the cached user on the app before
                                // moving on.
                                mUser = new User(json);
                                mTaxiApp.setUser(mUser);
                                startNextPage();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.method(AQuery.METHOD_PUT));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void closeKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(aq.id(R.id.edit_referral_code).getEditText().getWindowToken(), 0);
    }
}
