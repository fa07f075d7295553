/*
 * Lets the user redeem a coupon code and, when an app parameter enables it, enter a print code
 * that is added as an external abo. A coupon is redeemed through the access policy, which returns
 * a request object; status events for that exact object drive the progress bar and the result
 * popup. A print code becomes a new print-code external abo. Its check events drive the second
 * progress bar, and when the check comes back valid, the first issue for the first new abo's group
 * and start date is opened. An issue that is not ready yet is kept as mIssueOpenPending and is
 * opened by checkAutoOpenIssue once its directory update event arrives.
 */
package com.obnomex.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.model.FAZPrintCodeExternalAbo;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.p4p.policies.storage.IssueDir;

import java.util.List;

public class SettingsGutscheinFragment extends SettingsBaseFragment implements TextView.OnEditorActionListener,
        View.OnClickListener, EvReceiver {

    /**
     * Read once in onCreate from the app parameters under the key below; it decides whether the
     * print-code section is visible at all.
     */
    private boolean printHavarieEnabled;

    private static final String FAZPrintHavarieEnabled = "printHavarie";

    private Button sendButton;
    private EditText codeEditText;
    private ProgressBar progressBar;

    private Button havarieSendButton;
    private EditText havarieCodeEditText;
    private ProgressBar havarieProgressBar;

    /**
     * The request from the last coupon submission. Status events are matched to it by identity, so
     * updates for any other request are ignored.
     */
    private AccessPolicy.CouponRequest mCouponRequest;

    /**
     * The abo built by the last print-code submission. It is null until then, and the valid-check
     * handler stops early while it is null.
     */
    private FAZPrintCodeExternalAbo mPrintHavarieExternalAbo = null;
    /**
     * The issue waiting to be opened; it is cleared once performOpenIssue actually opens it.
     */
    private Issue mIssueOpenPending = null;

    /**
     * Runs on a directory update for the pending issue. It opens the issue only once it has access
     * and its directory status is READY; otherwise it waits for the next update.
     */
    private void checkAutoOpenIssue() {
        if (mIssueOpenPending == null) {
            return;
        }

        // The current activity may be null; performOpenIssue then returns false and the issue
        // stays pending.
        P4PBaseActivity currentActivity = App.get().getCurrentActivity() != null ? App.get().getCurrentActivity() : null;
        if (mIssueOpenPending.hasAccess() && mIssueOpenPending.getDir().getStatus() == IssueDir.READY) {
            performOpenIssue(currentActivity, mIssueOpenPending, null, null);
        }
    }

    /**
     * Builds a fresh abo for the code. If the access policy already holds a print-code abo, the
     * first one found hands its abos to the new one; otherwise the new one keeps what its
     * constructor set.
     */
    private FAZPrintCodeExternalAbo getFAZPrintCodeExternalAbo(String code) {
        FAZPrintCodeExternalAbo newPrintHavarieExternalAbo = new FAZPrintCodeExternalAbo(code);
        FAZPrintCodeExternalAbo existingExternalAbo = null;

        // Find existing external abo
        List<ExternalAbo> aboList = App.get().getAccessPolicy().getAllExternalAbos();
        for (ExternalAbo abo : aboList) {
            if (abo instanceof FAZPrintCodeExternalAbo) {
                existingExternalAbo = (FAZPrintCodeExternalAbo) abo;
                break;
            }
        }

        if (existingExternalAbo != null) {
            newPrintHavarieExternalAbo.setAbos(existingExternalAbo.getAbos());
        }

        return newPrintHavarieExternalAbo;
    }

    /**
     * Hides both progress bars and re-enables both inputs, whichever section started the block.
     */
    private void hideBlockingProgressDialog() {
        progressBar.setVisibility(View.INVISIBLE);
        havarieProgressBar.setVisibility(View.INVISIBLE);
        codeEditText.setEnabled(true);
        sendButton.setEnabled(true);
        havarieCodeEditText.setEnabled(true);
        havarieSendButton.setEnabled(true);
    }

    /**
     * Returns false on a null issue or source, or when the issue has no access, and true in every
     * other case. Status 3 opens the issue and clears the pending one. Statuses 1 and 2 only show
     * the download popup. Any other status starts a download.
     */
    private boolean performOpenIssue(final P4PBaseActivity source, final Issue issue, final String debugTraceSourcePrefix, final Object caller) {
        if (issue == null || source == null) {
            return false;
        }

        if (!issue.hasAccess()) {
            // No (longer?) access?
            return false;
        }

        int status = issue.getDir().getStatus();
        if (status == 3) {
            App.get().getIssueActionPolicy().openIssue(source, issue, -1, false, caller, debugTraceSourcePrefix);
            mIssueOpenPending = null;
        } else if (status != 1 && status != 2) {
            // When the caller is an HtmlActivity, the download starts only after the user confirms
            // in the popup; other callers start it right away.
            if (caller instanceof HtmlActivity) {
                App.get().popups().newMsg(R.string.popup_download_mag_broken).setNegativeBtn(R.string.popup_download_header, null).setPositiveBtn(R.string.popup_open_header,
                        new UIRunnableAction() {
                            @Override
                            public void runAction() {
                                // Only the pending issue subscribes to directory updates, which
                                // lets checkAutoOpenIssue open it once the download is ready. The
                                // popup's last argument is true only for issues that are not
                                // pending.
                                if (mIssueOpenPending != null && issue.getId() == mIssueOpenPending.getId()) {
                                    EV.register("evIssueDirUpdate", SettingsGutscheinFragment.this);
                                }
                                App.get().getIssueActionPolicy().downloadIssue(issue, caller);
                                ((BaseActivityPopupProvider) caller).showMissingIssueDownloadPopupFragment(issue, debugTraceSourcePrefix, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
                            }
                        }).show();
            } else {
                if (mIssueOpenPending != null && issue.getId() == mIssueOpenPending.getId()) {
                    EV.register("evIssueDirUpdate", this);
                }
                App.get().getIssueActionPolicy().downloadIssue(issue, caller);
                if (caller instanceof BaseActivityPopupProvider)
                    ((BaseActivityPopupProvider) caller).showMissingIssueDownloadPopupFragment(issue, debugTraceSourcePrefix, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
            }
        } else {
            if (source instanceof BaseActivityPopupProvider)
                ((BaseActivityPopupProvider) source).showMissingIssueDownloadPopupFragment(issue, debugTraceSourcePrefix, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
        }

        return true;
    }

    /**
     * Only the section that sent the request shows its progress bar, but both inputs and both
     * buttons are disabled, so only one request runs from this screen at a time.
     */
    private void showBlockingProgressDialog(boolean havarie) {
        if (havarie)
            havarieProgressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.VISIBLE);
        codeEditText.setEnabled(false);
        sendButton.setEnabled(false);
        havarieCodeEditText.setEnabled(false);
        havarieSendButton.setEnabled(false);
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_gut_header);
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String valueStr = codeEditText.getText().toString();
            // Codes shorter than 8 characters, for example 7, show the failure popup and send no
            // request.
            if (valueStr.length() < 8) {
                App.get().popups().newMsg(R.string.redeem_failure).setNeutralBtn(R.string.but_close, null).show();
                return;
            }
            FAZTrackingManager.get().trackSettingCoupon(valueStr);
            mCouponRequest = App.get().getAccessPolicy().redeemCoupon(valueStr);

            // redeemCoupon may return null. In that case no progress is shown, and no status event
            // can match because a null payload fails the instanceof check.
            if (mCouponRequest != null) {
                showBlockingProgressDialog(false);
            }
        } else if (v == havarieSendButton) {
            String valueStr = havarieCodeEditText.getText().toString();

            // An empty print code does nothing. The progress bar for a submitted code appears only
            // when the check-start event arrives.
            if (valueStr.length() > 0) {
                mPrintHavarieExternalAbo = getFAZPrintCodeExternalAbo(valueStr);
                FAZApp.get().getAccessPolicy().addExternalAbo(mPrintHavarieExternalAbo);

                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(havarieCodeEditText.getApplicationWindowToken(), 0);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        printHavarieEnabled = App.get().getState().getP4PAppData().getParameters().optBoolean(FAZPrintHavarieEnabled);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.settings_gut, container, false);
        sendButton = (Button) mView.findViewById(R.id.settings_gut_send);
        sendButton.setOnClickListener(this);
        codeEditText = (EditText) mView.findViewById(R.id.settings_gut_code);
        codeEditText.setOnEditorActionListener(this);
        progressBar = (ProgressBar) mView.findViewById(R.id.settings_gut_progress);

        havarieSendButton = mView.findViewById(R.id.settings_code_send);
        havarieSendButton.setOnClickListener(this);
        havarieCodeEditText = mView.findViewById(R.id.settings_code_code);
        havarieCodeEditText.setOnEditorActionListener(this);
        havarieProgressBar = mView.findViewById(R.id.settings_code_progress);

        View havarieContainer = mView.findViewById(R.id.settings_code_layout);
        havarieContainer.setVisibility(printHavarieEnabled ? View.VISIBLE : View.GONE);

        return mView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The action key on the print-code field clicks its own button; the action key on any
        // other field clicks the coupon button.
        if (v == havarieCodeEditText) {
            return havarieSendButton.performClick();
        } else {
            return sendButton.performClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeEditText.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume focuses the coupon field and asks for the keyboard; SHOW_IMPLICIT is only a
        // request, which the system may ignore.
        codeEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT);
        EV.register("evCouponRequestStatusUpdate", this);
        EV.register("evExternalAboInitialCheckStart", this);
        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);

        FAZTrackingManager.get().trackView("Profil/Aktivierungscode einl\u00f6sen");
    }

    /**
     * The issue is stored as pending before performOpenIssue runs, so a download started there
     * subscribes to its directory updates. The source also serves as the caller.
     */
    public boolean openIssue(P4PBaseActivity source, Issue issue, String debugTraceSourcePrefix) {
        mIssueOpenPending = issue;
        return performOpenIssue(source, issue, debugTraceSourcePrefix, source);
    }

    @Override
    public boolean uiEvent(String key, Object data) {
        // isAdded is also required because the handlers below call getString and open popups,
        // which need an attached fragment.
        if (!canHandleUIEvent() || !isAdded()) {
            return false;
        }

        if (key.equals("evCouponRequestStatusUpdate") && (data instanceof AccessPolicy.CouponRequest) &&
                (data == mCouponRequest)) {
            String msg = null;
            // Running states keep the coupon bar showing. Final states hide the block and choose a
            // message. A null state or a state not listed leaves msg null and shows no popup.
            if (mCouponRequest.getState() != null) {
                switch (mCouponRequest.getState()) {
                    case READY:
                    case IN_PROGRESS:
                    case SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS:
                        showBlockingProgressDialog(false);
                        break;
                    case SUCCESS_ACCESS_UPDATED:
                        msg = getString(R.string.redeem_success);
                        hideBlockingProgressDialog();
                        break;
                    case ERROR_REQUEST_OR_COMM_FAILED:
                        msg = getString(R.string.popup_header_error);
                        hideBlockingProgressDialog();
                        break;
                    case ERROR_NOT_VALID_YET:
                    case ERROR_NOT_VALID_FOR_APP:
                    case ERROR_NOT_EXISTS:
                        msg = getString(R.string.redeem_failiure_nofound);
                        hideBlockingProgressDialog();
                        break;
                }
            }

            if (msg != null) {
                App.get().popups().newMsg(msg).setNeutralBtn(R.string.but_close, new UIRunnableAction() {
                    @Override
                    public void runAction() {
                        // The state is read again when the button is pressed; only a successful
                        // redemption then pops this screen off the navigation stack.
                        if (mCouponRequest.getState() != null) {
                            switch (mCouponRequest.getState()) {
                                case SUCCESS_ACCESS_UPDATED:
                                    getNavigationFragment().popFragment();
                                    break;
                            }
                        }
                    }
                }).show();
            }
        } else if (key.equals("evExternalAboInitialCheckStart")) {
            showBlockingProgressDialog(true);
        } else if (key.equals("evExternalAboCheckStatusValid")) {
            hideBlockingProgressDialog();
            // If this screen submitted no print code, hiding the block is all that happens.
            if (mPrintHavarieExternalAbo == null) {
                return true;
            }

            // The abo's last check error message is shown even though the check came back valid.
            String msg = mPrintHavarieExternalAbo.getLastCheckErrorMsg();

            if (msg != null) {
                App.get().popups().newMsg(msg).setNeutralBtn(R.string.but_close, null).show();
            }

            // Only the first new abo item is used: its group is looked up, and the first document
            // dated at its start date is opened. If the group is missing or has no documents on
            // that date, the failure popup follows.
            if (mPrintHavarieExternalAbo.getNewAbos() != null && mPrintHavarieExternalAbo.getNewAbos().size() > 0) {
                FAZExternalAbo.FAZExternalAboItem item = mPrintHavarieExternalAbo.getNewAbos().get(0);
                Group group = App.get().getState().getPdfPlaces().findGroupById(item.getGroupId());

                if (group != null) {
                    List<Issue> issueList = group.getAllDocumentsByDate(item.getStartDate());
                    if (issueList != null && issueList.size() > 0) {
                        // Returns early so the failure popup below is skipped.
                        openIssue(getBaseActivity(), issueList.get(0), null);
                        return true;
                    }
                }

                msg = getString(R.string.until_failure);
                App.get().popups().newMsg(msg).setNeutralBtn(R.string.but_close, null).show();
            }
        } else if (key.equals("evExternalAboCheckStatusInvalid") || key.equals("evExternalAboCheckStatusFailedToCheck")) {
            hideBlockingProgressDialog();
            String msg = getString(R.string.until_failure);
            App.get().popups().newMsg(msg).setNeutralBtn(R.string.but_close, null).show();
        } else if (key.equalsIgnoreCase("evIssueDirUpdate")) {
            // Only a directory update for the pending issue triggers the auto-open check;
            // performOpenIssue registers for this event only while an issue is pending.
            if (data != null && data.equals(mIssueOpenPending)) {
                checkAutoOpenIssue();
                return true;
            }
        }
        // Every event that passes the guard counts as handled, including ones no branch acted on.
        return true;
    }
}
