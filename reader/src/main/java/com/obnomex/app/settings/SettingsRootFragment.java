/*
 * Builds the settings root screen from a view binding and sends clicks of the rows gathered in
 * onCreateView to one onClick, which compares the view against the binding fields. updateRows
 * recomputes row visibility from the app data parameters, access policy, consent and message
 * state. It runs on resume and whenever one of the five events registered in onResume arrives
 * while canHandleUIEvent allows it. The text-size seek bar maps step indexes to sizes through
 * TextSizePopupFragment's minimum and step, and the mobile-data yes/no pair mirrors the network
 * policy setting. The binding is set in onCreateView and cleared in onDestroyView.
 */
package com.obnomex.app.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.WebViewDialogFragment;
import com.obnomex.app.databinding.FragmentSettingsRootBinding;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.model.FAZAutoLoginAbo;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.inappmsg.InappMessageModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.P4PAppData;

import org.json.JSONObject;

/**
 * The settings root (base of SettingsNavigationFragment, pushed by ReaderSearchActivity): rows
 * that push the settings subpages (issue downloads, issue format, push, coupons, payments,
 * app-ID), open the help and legal pages in the web view popup or the login, the mobile data
 * choice and the article text size; further rows show only when their target applies (updateRows).
 */
public class SettingsRootFragment extends SettingsBaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EvReceiver {

    /** Google Play's page of the user's subscriptions, for this app (its package name appended). */
    static final String GP_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions?package=";

    /**
     * updateRows, updateMobileData and onClick dereference it, so they need the view to exist.
     */
    private FragmentSettingsRootBinding mBinding;

    @Override
    public String getTitle() {
        return getString(R.string.screens_settings_title);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = FragmentSettingsRootBinding.inflate(inflater, container, false);

        // settingsAutologin and the logout separator are absent from this array, so they only
        // change visibility and get no click handling.
        View[] rows = {mBinding.settingsLogin, mBinding.settingsLogout, mBinding.settingsPayments,
                mBinding.settingsRestore, mBinding.settingsGpSubscriptionLink, mBinding.settingsGutscheins,
                mBinding.settingsRecherche, mBinding.settingsAusgabeDownload, mBinding.settingsAusgabeFormat,
                mBinding.settingsPushButton, mBinding.settingsAppid, mBinding.settingsHelp, mBinding.settingsFeedback,
                mBinding.settingsPrivacy, mBinding.settingsPrivacyConsent, mBinding.settingsGeneralTerms,
                mBinding.settingsImpressum, mBinding.settingsHelloMsg, mBinding.settingsInappMsg,
                mBinding.settingsUpdateMsg, mBinding.settingsMobiledataYesButton, mBinding.settingsMobiledataNoButton};
        for (View row : rows)
            row.setOnClickListener(this);

        // Converts the stored size to a step index, the inverse of onProgressChanged; the int
        // division rounds a size between steps down. For a minimum of 80 and a step of 10, a size
        // of 110 gives progress 3.
        mBinding.settingsTextsizeSeekbar.setProgress((FAZApp.get().getSettingTextSize() - TextSizePopupFragment.TEXT_SIZE_MIN) / TextSizePopupFragment.TEXT_SIZE_STEP);
        // Set after setProgress, so the initial position fires no callback.
        mBinding.settingsTextsizeSeekbar.setOnSeekBarChangeListener(this);
        updateMobileData();
        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login, abo state, auto-login and message updates all go to uiEvent, which ignores the
        // event name and refreshes the rows.
        EV.register(FAZExternalAbo.EV_EXTERNAL_ABO_LOGIN_FINISHED, this);
        EV.register("EvExternalAboStateUpdated", this);
        EV.register(FAZAutoLoginAbo.EV_AUTO_LOGIN_STATE_UPDATED, this);
        EV.register("evHelloMessagesUpdated", this);
        EV.register("evInappMessagesUpdated", this);
        // Refreshed on resume because state may have changed while the screen was not shown.
        updateRows();
    }

    @Override
    public boolean uiEvent(String event, Object info) {
        // When the base class says UI events cannot be handled now, this returns false and leaves
        // the rows untouched.
        if (!canHandleUIEvent())
            return false;
        updateRows();
        return true;
    }

    /**
     * Each row shows under the conditions its target implies: login without an account, free mode or
     * auto-login; logout with a valid account login; auto-login while the network logs the user in; restore
     * with parameter "HR"; the Google Play subscriptions with "googleSubsConfig"; Recherche with
     * "rechercheUrl"; feedback with feedback addresses; the consent button in consent mode; the hello, update
     * and in-app messages while the app data has one to show.
     */
    private void updateRows() {
        // Without app state, appData is null and an empty JSONObject is used, so every optString
        // check below reads as empty and hides its row.
        P4PAppData appData = App.get().getState() != null ? App.get().getState().getP4PAppData() : null;
        JSONObject params = appData != null ? appData.getParameters() : new JSONObject();
        ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        // A null abo fails instanceof, so no valid account means not logged in.
        boolean loggedIn = abo instanceof FAZExternalAbo && abo.isValid();
        boolean autoLogin = FAZApp.get().getAccessPolicy().isAutoLogin();
        // Example: no account, no auto-login and not free mode shows the login row; with
        // auto-login on, login hides and the auto-login row shows instead.
        show(mBinding.settingsLogin, !loggedIn && !autoLogin && !FAZApp.get().getAccessPolicy().isFreeMode());
        show(mBinding.settingsLogout, loggedIn);
        show(mBinding.settingsLogoutSeparator.getRoot(), loggedIn);
        show(mBinding.settingsAutologin, autoLogin);
        // optString gives an empty string for a missing key, so each of these rows needs its
        // parameter present and non-empty.
        show(mBinding.settingsRestore, params.optString("HR").length() > 0);
        show(mBinding.settingsGpSubscriptionLink, params.optString("googleSubsConfig").length() > 0);
        show(mBinding.settingsRecherche, params.optString("rechercheUrl").length() > 0);
        show(mBinding.settingsFeedback, appData != null && appData.getFeedbackEmails() != null);
        show(mBinding.settingsPrivacyConsent, ConsentManager.get().isConsentEnabled());
        HelloMessage messages = appData != null ? appData.getHelloMessage() : null;
        show(mBinding.settingsHelloMsg, messages != null && messages.getNormalMessage() != null
                && messages.getNormalMessage().resourceAvailable());
        // Unlike the hello message, the update message also needs canDisplay.
        show(mBinding.settingsUpdateMsg, messages != null && messages.getUpddateMessage() != null
                && messages.getUpddateMessage().resourceAvailable() && messages.getUpddateMessage().canDisplay());
        InappMessageModel inapp = appData != null ? appData.getInappMessage() : null;
        // Shows while at least one in-app message is pending.
        show(mBinding.settingsInappMsg, inapp != null && !inapp.getPendingMessages().isEmpty());
    }

    private static void show(View row, boolean visible) {
        // GONE rather than INVISIBLE, so hidden rows take no space.
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the fragment holds no reference to the destroyed view tree.
        mBinding = null;
    }

    private void updateMobileData() {
        // Exactly one of the two buttons is selected, matching the stored choice.
        boolean on = FAZApp.get().getNetworkPolicy().getSettingMobileNetworkOn();
        mBinding.settingsMobiledataYesButton.setSelected(on);
        mBinding.settingsMobiledataNoButton.setSelected(!on);
    }

    private void push(Fragment f) {
        NavigationFragment nav = getNavigationFragment();
        // Does nothing when getNavigationFragment returns null.
        if (nav != null)
            nav.pushFragment(f, this, true);
    }

    @Override
    public void onClick(View v) {
        // Matches by identity against the binding fields; an unmatched view falls through with no
        // effect.
        if (v == mBinding.settingsLogin) {
            getBaseActivity().showLoginFragment(false);
        } else if (v == mBinding.settingsLogout) {
            // Logs out the same first valid external abo that updateRows checked, then records the
            // logout for tracking.
            App.get().getAccessPolicy().getFirstValidExternalAbo().logout();
            FAZTrackingManager.get().trackUserLogout();
        } else if (v == mBinding.settingsRestore) {
            push(new SettingsIssueDownloadFragment());
        } else if (v == mBinding.settingsGpSubscriptionLink) {
            // ACTION_VIEW lets the system pick the app that handles the subscriptions address.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GP_SUBSCRIPTIONS_URL + getActivity().getPackageName())));
        } else if (v == mBinding.settingsRecherche) {
            // as the kiosk's Recherche advert: the account's token is appended to the address as it is
            String url = App.get().getState().getP4PAppData().getParameters().optString("rechercheUrl");
            ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
            // Without such an abo, or with no current token, the parameter address opens
            // unchanged.
            if (abo instanceof FAZExternalAbo && ((FAZExternalAbo) abo).getCurrentToken() != null)
                url += ((FAZExternalAbo) abo).getCurrentToken();
            getBaseActivity().showInappWebView(url, null, "Profil/Recherche", false);
            FAZTrackingManager.get().trackRecherche();
        } else if (v == mBinding.settingsFeedback) {
            FAZApp.get().sendFeedback(null, null);
        } else if (v == mBinding.settingsPrivacyConsent) {
            ConsentManager.get().showConsentView(getActivity());
        } else if (v == mBinding.settingsHelloMsg) {
            // These chained reads rely on the message that updateRows required before showing this
            // row.
            getBaseActivity().showInappWebViewWithContent(App.get().getState().getP4PAppData().getHelloMessage()
                    .getNormalMessage().getContent(), getString(R.string.mod_helloMsgHead), true);
        } else if (v == mBinding.settingsUpdateMsg) {
            getBaseActivity().showInappWebViewWithContent(App.get().getState().getP4PAppData().getHelloMessage()
                    .getUpddateMessage().getContent(), getString(R.string.mod_updateMsgHead), true);
        } else if (v == mBinding.settingsInappMsg) {
            // the app init policy shows the first pending message, as when the messages come in
            EV.post("evInappMessagesUpdated", App.get().getState().getP4PAppData().getInappMessage());
        } else if (v == mBinding.settingsPayments) {
            push(new SettingsPaymentsFragment());
        } else if (v == mBinding.settingsGutscheins) {
            push(new SettingsGutscheinFragment());
        } else if (v == mBinding.settingsAusgabeDownload) {
            push(new SettingsIssueDownloadFragment());
        } else if (v == mBinding.settingsAusgabeFormat) {
            push(new SettingsIssueTypeFragment());
        } else if (v == mBinding.settingsPushButton) {
            push(new SettingsPushFragment());
        } else if (v == mBinding.settingsAppid) {
            push(new SettingsAppIdFragment());
        } else if (v == mBinding.settingsHelp) {
            getBaseActivity().showInappWebView(WebViewDialogFragment.ARG_URL_HELP, null, null, true);
        } else if (v == mBinding.settingsPrivacy) {
            getBaseActivity().showInappWebView(WebViewDialogFragment.ARG_URL_DATA_PRIVACY, null, null, true);
        } else if (v == mBinding.settingsGeneralTerms) {
            getBaseActivity().showInappWebView(WebViewDialogFragment.ARG_URL_GENERAL_TERMS, null, null, true);
        } else if (v == mBinding.settingsImpressum) {
            getBaseActivity().showInappWebView(WebViewDialogFragment.ARG_URL_IMPRESSUM, null, null, true);
        } else if (v == mBinding.settingsMobiledataYesButton || v == mBinding.settingsMobiledataNoButton) {
            // Yes stores true and no stores false; both buttons are then reselected from the
            // stored value.
            FAZApp.get().getNetworkPolicy().setSettingMobileNetwork(v == mBinding.settingsMobiledataYesButton);
            updateMobileData();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes save a size. Progress p gives TEXT_SIZE_MIN + p * TEXT_SIZE_STEP, so
        // for a minimum of 80 and a step of 10, progress 3 saves 110. The size is saved on each
        // change while dragging.
        if (fromUser)
            FAZApp.get().setSettingTextSize(TextSizePopupFragment.TEXT_SIZE_MIN + progress * TextSizePopupFragment.TEXT_SIZE_STEP);
    }

    /**
     * Nothing happens when a drag starts or stops, since onProgressChanged already stores each
     * step.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
