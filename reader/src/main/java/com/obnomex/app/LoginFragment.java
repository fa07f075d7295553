/*
 * Shows a login dialog that sends the entered credentials as a subscription check and reacts to
 * the check's outcome. A flag read from the app parameters in onCreate decides whether a second,
 * print-subscription mode can be used. setupLoginType switches that mode's hints and buttons. A
 * tap on the login button builds a login object for the current mode and hands it to the access
 * policy. The result comes back as EV events, registered in onResume, which uiEvent matches
 * against that object to show an overlay, close with a result popup, or show error hints.
 */
package com.obnomex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.app.model.FAZBaseExternalAbo;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.model.FAZPrintExternalAbo;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;

public class LoginFragment extends BaseDialogFragment
        implements TextView.OnEditorActionListener, View.OnClickListener, EvReceiver {

    public static final String EXTRA_FROM_BUY_SCREEN = "EXTRA_FROM_BUY_SCREEN";
    /**
     * Parameter key read in onCreate; if the key is absent, optBoolean yields false and print
     * login stays disabled.
     */
    private static final String kFAZPrintAboEnabled = "PrintAboEnabled";

    protected EditText mLoginEdit;
    protected EditText mPassEdit;
    protected View mLoginBtn;
    protected View mCancelBtn;
    protected View mModalView;
    protected TextView mLoginErrorView;

    protected View mForgotPasswordBtn;
    protected View mForgotLoginBtn;
    protected View mConfirmAccountBtn;
    protected View mRegisterBtn;
    protected View mBackBtn;
    protected View mPrintAboLoginBtn;

    protected enum LoginType {
        STANDARD,
        PRINT_ABO,
    }

    /**
     * Current mode. Only setupLoginType changes it, and only while print login is enabled, so it
     * stays STANDARD otherwise.
     */
    private LoginType mLoginType = LoginType.STANDARD;
    /**
     * Object handed to the access policy on the last accepted submit. uiEvent compares event
     * payloads against it by identity, so it is null until the first submit.
     */
    private FAZBaseExternalAbo mLoginObject = null;
    private boolean mPrintAboEnabled;



    /* - - - */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps mLoginType and mLoginObject, so
        // events for a check already running still match after a rotation.
        setRetainInstance(true);
        // If any link in the App, state, app data or parameters chain is null, print login is
        // disabled.
        if(isP4PAppDataAvailable()) {
            mPrintAboEnabled = App.get().getState().getP4PAppData().getParameters().optBoolean(kFAZPrintAboEnabled);
        } else {
            mPrintAboEnabled = false;
        }
    }

    private boolean isP4PAppDataAvailable() {
        return App.get() != null && App.get().getState() != null && App.get().getState().getP4PAppData() != null && App.get().getState().getP4PAppData().getParameters() != null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_popup,container,false);

        mLoginEdit = view.findViewById(R.id.policy_loginPopup_loginEdit);
        mLoginEdit.setOnEditorActionListener(this);
        mPassEdit = view.findViewById(R.id.policy_loginPopup_passEdit);
        mPassEdit.setOnEditorActionListener(this);
        mLoginBtn = view.findViewById(R.id.policy_loginPopup_loginBtn);
        mLoginBtn.setOnClickListener(this);
        mCancelBtn = view.findViewById(R.id.policy_loginPopup_cancelBtn);
        mCancelBtn.setOnClickListener(this);
        mModalView = view.findViewById(R.id.fl_login_overlay);
        mLoginErrorView = view.findViewById(R.id.policy_loginPopup_loginInfo);
        mForgotLoginBtn = view.findViewById(R.id.policy_loginPopup_forgotLogin);
        mForgotLoginBtn.setOnClickListener(this);
        mForgotPasswordBtn = view.findViewById(R.id.policy_loginPopup_forgotPassword);
        mForgotPasswordBtn.setOnClickListener(this);
        mConfirmAccountBtn = view.findViewById(R.id.policy_loginPopup_confirmAccount);
        mConfirmAccountBtn.setOnClickListener(this);
        mRegisterBtn = view.findViewById(R.id.policy_loginPopup_register);
        mRegisterBtn.setOnClickListener(this);
        mBackBtn = view.findViewById(R.id.login_popup_back_btn);
        mBackBtn.setOnClickListener(this);

        mPrintAboLoginBtn = view.findViewById(R.id.login_print_abo_btn);
        mPrintAboLoginBtn.setOnClickListener(this);

        // Reapplies the retained mode to freshly inflated views; when print login is disabled this
        // only hides the back and print buttons.
        setupLoginType(mLoginType);

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The IME action on the password field submits through the login button's click handler,
        // and on the login field it moves focus to the password. Other views return false so the
        // default action runs.
        if(v==mPassEdit) {
            return mLoginBtn.performClick();
        }
        if(v==mLoginEdit) {
            mPassEdit.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if(view==mLoginBtn) {
            String login = mLoginEdit.getText().toString();
            String pass = mPassEdit.getText().toString();
            // Both fields must be non-empty; if either is empty, no request is made and the error
            // text and register/confirm links are shown instead.
            if(login.length()>0 && pass.length()>0) {
                mLoginErrorView.setVisibility(View.GONE);
                mRegisterBtn.setVisibility(View.GONE);
                mConfirmAccountBtn.setVisibility(View.GONE);

                // In PRINT_ABO mode the first field holds the customer code and the second the
                // username (see the hints in setupLoginType), passed to the constructor in that
                // order.
                if (mLoginType == LoginType.STANDARD) {
                    mLoginObject = new FAZExternalAbo(login, pass);
                } else {
                    mLoginObject = new FAZPrintExternalAbo(login, pass);
                }
                // The outcome arrives later through the EV events handled in uiEvent.
                FAZApp.get().getAccessPolicy().addExternalAbo(mLoginObject);

                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mLoginEdit.getApplicationWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPassEdit.getApplicationWindowToken(), 0);
            }
            else {
                mLoginErrorView.setVisibility(View.VISIBLE);
                mRegisterBtn.setVisibility(View.VISIBLE);
                mConfirmAccountBtn.setVisibility(View.VISIBLE);
            }
        }
        else if(view==mCancelBtn) {
            closePopup();
        } else if(view == mRegisterBtn) {
            showWebView("newRegisterUrl");
        } else if(view == mForgotLoginBtn) {
            showWebView("remindUserUrlFul");
        } else if(view == mForgotPasswordBtn) {
            showWebView("remindPassUrlFul");
        } else if(view == mConfirmAccountBtn) {
            showWebView("confirmUserUrl");
        } else if (view == mBackBtn) {
            setupLoginType(LoginType.STANDARD);
        } else if (view == mPrintAboLoginBtn) {
            setupLoginType(LoginType.PRINT_ABO);
        }
    }

    private void closePopup() {
        clearFields();
        dismiss();
    }

    private void clearFields() {
        mLoginEdit.setText("");
        mPassEdit.setText("");
    }

    private void setupLoginType(LoginType loginType) {
        // When print login is disabled the requested type is ignored, and mLoginType is not
        // updated.
        if (!mPrintAboEnabled) {
            mBackBtn.setVisibility(View.GONE);
            mPrintAboLoginBtn.setVisibility(View.GONE);
            return;
        }

        boolean isStandard = loginType == LoginType.STANDARD;
        mLoginType = loginType;
        mBackBtn.setVisibility(isStandard ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the print button's space in the layout while the print
        // mode is shown.
        mPrintAboLoginBtn.setVisibility(isStandard ? View.VISIBLE : View.INVISIBLE);
        mLoginEdit.setHint(isStandard ? R.string.login_popup_user_hint : R.string.print_abo_login_hint_customer_code);
        mPassEdit.setHint(isStandard ? R.string.login_popup_user_pass_hint : R.string.print_abo_login_hint_username);

    }

    /**
     * Opens the URL stored under key in the app parameters. An empty or missing value shows
     * nothing, and any Throwable from the lookup or display is swallowed, so the dialog stays as
     * it is.
     */
    private void showWebView(String key) {
        try {
            String url = App.get().getState().getP4PAppData().getParameters().optString(key);
            if (url != null && url.length() > 0) {
                getPopupProvider().showInappWebView(url, null, null, false);
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events from all logins reach this receiver; uiEvent filters them by payload.
        EV.register("evExternalAboInitialCheckStart", this);
        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);
        FAZTrackingManager.get().trackView("Login");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard for both fields whenever the dialog leaves the foreground.
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mLoginEdit.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPassEdit.getApplicationWindowToken(), 0);
    }

    /**
     * Overlay shown while a check is running and hidden once a status event arrives.
     */
    protected void setModalMode(boolean val) {
        mModalView.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean uiEvent(String evId, Object o) {
        // Returns false without touching any view when canHandleUIEvent reports false.
        if(canHandleUIEvent()==false) {
            return false;
        }
        if (o != mLoginObject) {
            // EV delivers events to all registered receivers, not only to the one that started the check
            return true;
        }

        if(evId.equals("evExternalAboInitialCheckStart")) {
            setModalMode(true);
        }
        else if(evId.equals("evExternalAboCheckStatusValid")) {
            setModalMode(false);
            // closePopup clears both fields and dismisses the dialog before the result popup is
            // shown.
            closePopup();

            // A null or empty subscription list gives the no-subscriptions alert with links; any
            // entries give the success alert.
            if (mLoginObject.getAbos() == null || mLoginObject.getAbos().size() == 0) {

                getPopupProvider().showAlertPopupWithLinksFragment(getString(R.string.login_popup_no_abos_title),
                        getString(R.string.login_popup_no_abos_text));
            } else {
                getPopupProvider().showAlertPopupFragment(getString(R.string.login_popup_success_title),
                        getString(R.string.login_popup_abos_text));
            }

            // Tracking runs only when arguments were set; a missing EXTRA_FROM_BUY_SCREEN counts
            // as false.
            if (getArguments() != null) {
                FAZTrackingManager.get()
                        .trackUserLogin(getArguments().getBoolean(EXTRA_FROM_BUY_SCREEN, false), true);
            }
        }
        else if(evId.equals("evExternalAboCheckStatusInvalid") || evId.equals("evExternalAboCheckStatusFailedToCheck")) {
            setModalMode(false);

            // A successful HTTP response that carries status 500 and the text "Abo list is empty"
            // (any case) is treated as a login without subscriptions, and the credential hints
            // stay hidden. Example: HTTP 200, status 500, text "abo list is empty" takes this
            // branch.
            if ((mLoginObject.getHttpStatusCode() >= 200 && mLoginObject.getHttpStatusCode() < 400) && mLoginObject.getStatusCode() == 500 && (mLoginObject.getResponseErrorText() != null) && (mLoginObject.getResponseErrorText().equalsIgnoreCase("Abo list is empty"))) {

                getPopupProvider().showAlertPopupWithLinksFragment(getString(R.string.login_popup_no_abos_title),
                        getString(R.string.login_popup_no_abos_text));

                mLoginErrorView.setVisibility(View.GONE);
                mRegisterBtn.setVisibility(View.GONE);
                mConfirmAccountBtn.setVisibility(View.GONE);

            } else if ((mLoginObject.getHttpStatusCode() >= 500) || (mLoginObject.getStatusCode() >= 500) || (mLoginObject.getHttpStatusCode() < 0)){
                FAZApp.get().popups().newMsg(R.string.error_occured).setNeutralBtn(R.string.ok, null).show();
                mLoginErrorView.setVisibility(View.GONE);
                mRegisterBtn.setVisibility(View.GONE);
                mConfirmAccountBtn.setVisibility(View.GONE);
            } else {
                // Every other outcome, e.g. HTTP 401 with status 0, is shown as wrong credentials
                // with the register/confirm links.
                mLoginErrorView.setVisibility(View.VISIBLE);
                mRegisterBtn.setVisibility(View.VISIBLE);
                mConfirmAccountBtn.setVisibility(View.VISIBLE);
            }

            if (getArguments() != null) {
                FAZTrackingManager.get()
                        .trackUserLogin(getArguments().getBoolean(EXTRA_FROM_BUY_SCREEN, false), false);
            }
        }
        return true;
    }
}
