package com.obnomex.app.settings;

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
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.ExternalAbo;

/**
 * The settings root (base of SettingsNavigationFragment, pushed by ReaderSearchActivity): rows
 * that push the settings subpages (issue downloads, issue format, push, coupons, payments,
 * app-ID), open the help and legal pages in the web view popup or the login, the mobile data
 * choice and the article text size. Rows whose page this app does not have stay hidden. Logged in to an
 * account (FAZExternalAbo), the login row gives way to the logout row.
 */
public class SettingsRootFragment extends SettingsBaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EvReceiver {

    private FragmentSettingsRootBinding mBinding;

    @Override
    public String getTitle() {
        return getString(R.string.screens_settings_title);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = FragmentSettingsRootBinding.inflate(inflater, container, false);

        View[] rows = {mBinding.settingsLogin, mBinding.settingsLogout, mBinding.settingsPayments, mBinding.settingsGutscheins,
                mBinding.settingsAusgabeDownload, mBinding.settingsAusgabeFormat, mBinding.settingsPushButton,
                mBinding.settingsAppid, mBinding.settingsHelp, mBinding.settingsPrivacy,
                mBinding.settingsGeneralTerms, mBinding.settingsImpressum,
                mBinding.settingsMobiledataYesButton, mBinding.settingsMobiledataNoButton};
        for (View row : rows)
            row.setOnClickListener(this);

        View[] hidden = {mBinding.settingsLogoutSeparator.getRoot(), mBinding.settingsAutologin,
                mBinding.settingsRestore, mBinding.settingsGpSubscriptionLink, mBinding.settingsRecherche,
                mBinding.settingsFeedback, mBinding.settingsPrivacyConsent, mBinding.settingsHelloMsg,
                mBinding.settingsInappMsg, mBinding.settingsUpdateMsg};
        for (View row : hidden)
            row.setVisibility(View.GONE);

        mBinding.settingsTextsizeSeekbar.setProgress((FAZApp.get().getSettingTextSize() - TextSizePopupFragment.TEXT_SIZE_MIN) / TextSizePopupFragment.TEXT_SIZE_STEP);
        mBinding.settingsTextsizeSeekbar.setOnSeekBarChangeListener(this);
        updateMobileData();
        updateLogin();
        EV.register("EvExternalAboStateUpdated", this);
        EV.register("EvExternalAboLoginFinished", this);
        return mBinding.getRoot();
    }

    private FAZExternalAbo loggedInAbo() {
        ExternalAbo abo = FAZApp.get().getAccessPolicy().getFirstValidExternalAbo();
        return abo instanceof FAZExternalAbo ? (FAZExternalAbo) abo : null;
    }

    private void updateLogin() {
        boolean loggedIn = loggedInAbo() != null;
        mBinding.settingsLogin.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        mBinding.settingsLogout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean uiEvent(String evId, Object o) {
        if (!canHandleUIEvent())
            return false;
        updateLogin();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBinding = null;
    }

    private void updateMobileData() {
        boolean on = FAZApp.get().getNetworkPolicy().getSettingMobileNetworkOn();
        mBinding.settingsMobiledataYesButton.setSelected(on);
        mBinding.settingsMobiledataNoButton.setSelected(!on);
    }

    private void push(Fragment f) {
        NavigationFragment nav = getNavigationFragment();
        if (nav != null)
            nav.pushFragment(f, this, true);
    }

    @Override
    public void onClick(View v) {
        if (v == mBinding.settingsLogin) {
            getBaseActivity().showLoginFragment(false);
        } else if (v == mBinding.settingsLogout) {
            if (loggedInAbo() != null)
                loggedInAbo().logout();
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
            FAZApp.get().getNetworkPolicy().setSettingMobileNetwork(v == mBinding.settingsMobiledataYesButton);
            updateMobileData();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser)
            FAZApp.get().setSettingTextSize(TextSizePopupFragment.TEXT_SIZE_MIN + progress * TextSizePopupFragment.TEXT_SIZE_STEP);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
