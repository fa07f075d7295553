/*
 * Shows the device's current app ID and lets the user register this device under another entered
 * ID, unregister this device, unregister all other devices, or email the ID via a mail app. Each
 * operation is handed to the app's user-ID policy, and its result comes back later as an event,
 * which uiEvent receives after onResume has registered for it. The pending flags record which
 * operation was started, so the result event can be matched to the right success or failure
 * message. A blocking progress dialog covers the screen while an operation runs; onResume rebuilds
 * it and shows it again if the old one was still showing.
 */
package com.obnomex.app.settings;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import com.obnomex.app.R;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.UIRunnableAction;

import java.util.Locale;

/**
 * The fragment is its own click listener, editor-action listener and event receiver, so every
 * interaction funnels through onClick, onEditorAction and uiEvent.
 */
public class SettingsAppIdFragment  extends SettingsBaseFragment implements TextView.OnEditorActionListener,View.OnClickListener,EvReceiver{

    private EditText appIdEditText;
    private TextView currentAppIdTextView;
    private Button registerButton;
    private Button sendEmailButton;
    private Button unregisterButton;
    private Button unregisterAllButton;

    private ProgressDialog mProgressDialog;

    /**
     * Starting any operation sets one flag and clears the other two, so at most one is true.
     * uiEvent reads the set flag to pick the result message and then resets it.
     */
    private boolean mUnregisterPending=false;
    private boolean mRegisterPending=false;
    private boolean mUnregisterAllPending=false;

    @Override
    public String getTitle() {
        return getString(R.string.settings_appid_header);
    }

    @Override
    public void onClick(View v){
        if (v==sendEmailButton){
            // The current app ID is passed as the format argument of the body text resource, so it
            // ends up inside the mail text.
            String appid= App.get().getUserIdPolicy().getUserId().appId;
            final String subject= App.get().getString(R.string.lbl_contact_us_feedback_subject);
            final String text= App.get().getString(R.string.lbl_contact_us_feedback_text,appid);
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The mail app is started only while an activity is attached and not finishing;
            // otherwise the click does nothing.
            if(getActivity()!=null && !getActivity().isFinishing()) {
                try {
                    getActivity().startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app handles the mailto intent; the user gets a
                    // popup instead of a crash.
                    App.get().popups().newMsg(R.string.error_no_email_client).setNeutralBtn(R.string.but_close, null).show();
                }
            }
        }else if (v==registerButton){
            String valueStr=appIdEditText.getText().toString();
            // An entered value shorter than 10 characters, for example 9, shows the failure popup
            // and stops before any request while the activity is live.
            if (valueStr.length()<10 && getActivity()!=null && !getActivity().isFinishing()){
                App.get().popups().newMsg(R.string.settings_appid_op_result_failed).setNeutralBtn(R.string.but_close, null).show();
                return;
            }
            // The flags are set before the request so the asynchronous result event is reported
            // with the register messages.
            mRegisterPending=true;
            mUnregisterPending=false;
            mUnregisterAllPending=false;
            showBlockingProgressDialog();
            App.get().getUserIdPolicy().performRegisterDevice(valueStr);
        }else if(v==unregisterButton){
            // Unregistering needs confirmation: the flags, the dialog and the request all happen
            // only in the positive-button action; cancel does nothing.
            App.get().popups().newMsg(R.string.settings_appid_unregister_dev).setPositiveBtn(R.string.dat_yes, new UIRunnableAction() {
                @Override
                public void runAction() {
                    mUnregisterPending=true;
                    mRegisterPending=false;
                    mUnregisterAllPending=false;
                    showBlockingProgressDialog();
                    // Unregisters the device tied to the user ID currently held by the policy.
                    App.get().getUserIdPolicy().performUnregisterDevice(App.get().getUserIdPolicy().getUserId());
                }
            })
                    .setNegativeBtn(R.string.but_cancel, null).show();
        }else if(v==unregisterAllButton){
            App.get().popups().newMsg(R.string.settings_appid_unregister_all).setPositiveBtn(R.string.dat_yes, new UIRunnableAction() {
                @Override
                public void runAction() {
                    mUnregisterAllPending=true;
                    mUnregisterPending=false;
                    mRegisterPending=false;
                    showBlockingProgressDialog();
                    App.get().getUserIdPolicy().performUnregisterAllOthers(App.get().getUserIdPolicy().getUserId());
                }
            }).setNegativeBtn(R.string.but_cancel, null).show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView=inflater.inflate(R.layout.settings_appid2, container, false);
        registerButton=(Button)mView.findViewById(R.id.settings_appid_register);
        registerButton.setOnClickListener(this);
        sendEmailButton=(Button)mView.findViewById(R.id.btn_send_email);
        sendEmailButton.setOnClickListener(this);
        unregisterButton=(Button)mView.findViewById(R.id.settings_appid_unregister);
        unregisterButton.setOnClickListener(this);
        unregisterAllButton=(Button)mView.findViewById(R.id.settings_appid_unregister_all);
        unregisterAllButton.setOnClickListener(this);
        appIdEditText=(EditText)mView.findViewById(R.id.settings_appid_input);
        appIdEditText.setOnEditorActionListener(this);
        currentAppIdTextView=(TextView)mView.findViewById(R.id.settings_appid_appid);

        return mView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The editor's action key on the input behaves like tapping register and returns whatever
        // performClick returns.
        if (v==appIdEditText){
            return registerButton.performClick();
        }
        return false;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Hides the soft keyboard when the screen is left so it does not stay over the next
        // screen.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(appIdEditText.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registration happens on every resume, and results arrive through uiEvent.
        EV.register("evAppIdRegisterDevice",this);
        EV.register("evUserIdEstablished",this);
        EV.register("evUserIdChanged",this);
        EV.register("evAppIdUnregisterDevice",this);
        EV.register("evAppIdUnregisterAllOthers",this);
        // Whether the old dialog was showing is read before it is dismissed, so a block that was
        // active stays visible on the new dialog built for the current context.
        boolean wasShowing = mProgressDialog!=null && mProgressDialog.isShowing();
        hideBlockingProgressDialog();
        mProgressDialog = new ProgressDialog(new ContextThemeWrapper(getContext(),R.style.AppTheme));
        mProgressDialog.setMessage(getText(R.string.popup_body_loading));
        mProgressDialog.setIndeterminate(true);
        // Touching outside cannot dismiss it; it stays until hideBlockingProgressDialog runs on a
        // result event.
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (wasShowing){
            mProgressDialog.show();
        }
        // Refreshes the displayed ID, which may have changed while the screen was paused.
        updateAppId();
        FAZTrackingManager.get().trackView("Profil/App-ID verwalten");
    }

    private void showBlockingProgressDialog() {
        // No dialog exists before the first onResume, so show requests made earlier are skipped.
        if (mProgressDialog==null){
            return;
        }
        mProgressDialog.show();
    }

    private void hideBlockingProgressDialog(){
        if (mProgressDialog==null ){
            return;
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean uiEvent(String key, Object data) {
        // Returns false without acting whenever canHandleUIEvent refuses the event.
        if (!canHandleUIEvent()){
            return false;
        }

        if (key.equals("evUserIdChanged") || key.equals("evUserIdEstablished")){
            updateAppId();
        }else if (key.equals("evAppIdUnregisterDevice") || key.equals("evAppIdRegisterDevice") ||
                key.equals("evAppIdUnregisterAllOthers") ) {
            // Operation results carry a Boolean success value; any other payload is ignored, but
            // the method still returns true.
            if (data instanceof Boolean) {
                boolean success= (boolean)data;
                hideBlockingProgressDialog();
                updateAppId();
                // The input is emptied after every operation result, whether it succeeded or
                // failed.
                appIdEditText.clearComposingText();
                appIdEditText.setText("");
                String resultText=null;
                // Flags are checked in the order register, unregister, unregister-all. Each one is
                // reset after use, so a result event with no flag set leaves resultText null and
                // shows no popup.
                if (mRegisterPending){
                    if (success){
                        resultText=getString(R.string.settings_appid_op_result_register_ok);
                    }else{
                        resultText=getString(R.string.settings_appid_op_result_register_failed);
                    }
                    mRegisterPending=false;
                }else if (mUnregisterPending){
                    if (success){
                        resultText=getString(R.string.settings_appid_op_result_unregister_ok);

                    }else{
                        resultText=getString(R.string.settings_appid_op_result_unregister_failed);
                    }
                    mUnregisterPending=false;
                }else if (mUnregisterAllPending){
                    if (success){
                        resultText=getString(R.string.settings_appid_op_result_unregister_other_ok);
                    }else{
                        resultText=getString(R.string.settings_appid_op_result_unregister_other_failed);
                    }
                    mUnregisterAllPending=false;
                }
                if (resultText!=null){
                    App.get().popups().newMsg(resultText).setNeutralBtn(R.string.but_close, null).show();
                }
            }
        }
        return true;
    }


    private void updateAppId(){
        String appId=App.get().getUserIdPolicy().getUserId().appId;
        // A null ID clears the label; otherwise it is upper-cased with German locale rules, for
        // example "ab12cd" becomes "AB12CD".
        if (appId!=null){
            currentAppIdTextView.setText(appId.toUpperCase(Locale.GERMAN));
        }else{
            currentAppIdTextView.setText(null);
        }
    }

}
