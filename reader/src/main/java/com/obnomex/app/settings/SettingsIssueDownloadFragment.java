/*
 * Shows the issue-management settings page: switches for automatic download and automatic deletion
 * of old issues, a storage-location button and a restore button. onCreateView inflates the layout
 * and wires the views. onResume registers for two events and syncs every control from the app
 * policies, and user choices flow back through onSwitchExclOptionSelected into those same
 * policies. A restore click shows a spinner and disables its button; uiEvent undoes that when
 * "evHistoricalRestoreLoaded" arrives, then offers a jump to the archive only if restored
 * documents exist. The update methods read the view fields, so they may only run after
 * onCreateView has assigned them.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.MainActivity;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.P4PHistoricalRestore;
import com.obnomex.p4p.policies.storage.P4PStorageManager;
import com.obnomex.uilib.SwitchExcl;

public class SettingsIssueDownloadFragment extends SettingsBaseFragment implements SwitchExcl.Callback, View.OnClickListener, EvReceiver {

    private View mSDCardButton, mSDCardSeparator;
    private View mHistoricalRestoreLayout, mHistoricalRestoreSeparator, mHistoricalRestoreButton, mHistoricalRestoreProgress;
    private SwitchExcl mAutoDownloadSwitch, mAutoDeleteSwitch;

    public SettingsIssueDownloadFragment() {
    }

    /**
     * Index 1 stands for enabled and 0 for disabled, matching how onSwitchExclOptionSelected reads
     * the selection.
     */
    private void updateAutoDeleteState() {
        if (FAZApp.get().getDeleteObsoleteIssuesPolicy().oldIssuesAutoDeleteEnabled()) {
            mAutoDeleteSwitch.setSelection(1, false);
        } else {
            mAutoDeleteSwitch.setSelection(0, false);
        }
    }

    private void updateAutoDownloadState() {
        // Shows enabled only when the push-messages state and the download policy are both on; if
        // either is off the switch falls back to index 0. The initial value set in onCreateView
        // reads only the push-messages state, so the switch can change when onResume calls this.
        if (FAZApp.get().getPushMessagesPolicy().getAutoDownloadState(getActivity()) && FAZApp.get().getDownloadPolicy().isAutoDownloadEnabled())
            mAutoDownloadSwitch.setSelection(1, false);
        else
            mAutoDownloadSwitch.setSelection(0, false);
    }

    private void updateHistorialRestoreState() {
        // The restore row is visible only when the app data parameters carry a non-empty "HR"
        // value; a missing state, missing app data or an empty string all hide the row and its
        // separator.
        String historicalRestoreValue = null;
        if(App.get().getState()!=null && App.get().getState().getP4PAppData()!=null){
            historicalRestoreValue = App.get().getState().getP4PAppData().getParameters().optString("HR");
        }
        if(historicalRestoreValue!=null  && historicalRestoreValue.length()>0){
            mHistoricalRestoreLayout.setVisibility(View.VISIBLE);
            mHistoricalRestoreSeparator.setVisibility(View.VISIBLE);
        } else {
            mHistoricalRestoreLayout.setVisibility(View.GONE);
            mHistoricalRestoreSeparator.setVisibility(View.GONE);
        }
    }

    private void updateSDCardState() {
        // The storage button and its separator are shown only when more than one storage location
        // is available.
        if (P4PStorageManager.get().multipleFileStorageOptionsAvailable()) {
            mSDCardButton.setVisibility(View.VISIBLE);
            mSDCardSeparator.setVisibility(View.VISIBLE);
        } else {
            mSDCardButton.setVisibility(View.GONE);
            mSDCardSeparator.setVisibility(View.GONE);
        }
    }

    public String getTitle() {
        return getString(R.string.prefs_category_issues);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields assigned in onCreateView.
        if (v == mSDCardButton) {
            P4PStorageManager.get().showStandardStorageOptionsDialog(getActivity());
        } else if (v == mHistoricalRestoreButton) {
            // The spinner and the disabled button stay until uiEvent receives
            // "evHistoricalRestoreLoaded" with a P4PHistoricalRestore payload; no other path in
            // this class resets them.
            mHistoricalRestoreProgress.setVisibility(View.VISIBLE);
            mHistoricalRestoreButton.setEnabled(false);
            P4PHistoricalRestore.get(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_page_issue_downloads, container, false);

        // The initial selection here comes from the push-messages state alone; onResume then
        // recomputes it from both policies through updateAutoDownloadState.
        mAutoDownloadSwitch = new SwitchExcl(FAZApp.get().getPushMessagesPolicy().getAutoDownloadState(getActivity()) ? 1 : 0,
                rootView.findViewById(R.id.prefs_auto_download_selection_list),
                rootView.findViewById(R.id.prefs_auto_download_description));
        mAutoDownloadSwitch.setListener(this);

        mAutoDeleteSwitch = new SwitchExcl(FAZApp.get().getDeleteObsoleteIssuesPolicy().oldIssuesAutoDeleteEnabled() ? 1 : 0,
                rootView.findViewById(R.id.prefs_auto_delete_selection_list),
                rootView.findViewById(R.id.prefs_auto_delete_description));
        mAutoDeleteSwitch.setListener(this);

        mSDCardButton = rootView.findViewById(R.id.prefs_sd_card_button);
        mSDCardButton.setOnClickListener(this);
        mSDCardSeparator = rootView.findViewById(R.id.prefs_sd_card_separator);

        mHistoricalRestoreLayout = rootView.findViewById(R.id.prefs_historical_restore_layout);
        mHistoricalRestoreSeparator = rootView.findViewById(R.id.prefs_historical_restore_separator);
        mHistoricalRestoreButton = rootView.findViewById(R.id.button_historical_restore);
        mHistoricalRestoreButton.setOnClickListener(this);
        mHistoricalRestoreProgress = rootView.findViewById(R.id.historical_restore_progress);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, so push-channel changes and restore results reach
        // uiEvent while the page is shown.
        EV.register("evPushchannelsUpdate", this);
        EV.register("evHistoricalRestoreLoaded", this);

        // Refreshing here rather than in onCreateView picks up settings changed elsewhere whenever
        // the page comes back into view.
        updateSDCardState();
        updateAutoDownloadState();
        updateAutoDeleteState();
        updateHistorialRestoreState();
        FAZTrackingManager.get().trackView("Profil/Ausgaben-Verwaltung");
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int selectionId, int reaseon) {
        if (switchExcl == mAutoDownloadSwitch) {
            // Selection 1 maps to true and any other id, such as 0, to false. The value is written
            // to both the download policy and the push-messages state, so updateAutoDownloadState
            // later finds them in agreement.
            boolean autoDownloadEnabled = selectionId == 1 ? true : false;
            FAZApp.get().getDownloadPolicy().setAutoDownloadEnabled(autoDownloadEnabled);
            FAZApp.get().getPushMessagesPolicy().setAutoDownloadState(getActivity(), autoDownloadEnabled);
            FAZTrackingManager.get().trackSettingAutoDownload(autoDownloadEnabled);
        } else if (switchExcl == mAutoDeleteSwitch) {
            boolean autoDeleteEnabled = selectionId == 1 ? true : false;
            FAZApp.get().getDeleteObsoleteIssuesPolicy().setOldIssuesAutoDeleteEnabled(autoDeleteEnabled);
            FAZTrackingManager.get().trackSettingAutoDelete(autoDeleteEnabled);
        }

        return true;
    }

    @Override
    public boolean uiEvent(String event, Object info) {
        // When canHandleUIEvent reports false, the event is ignored and false returned, so no view
        // is touched.
        if (!canHandleUIEvent())
            return false;

        if (event.equals("evPushchannelsUpdate")) {
            updateAutoDownloadState();
        } else if(event.equals("evHistoricalRestoreLoaded") && info instanceof P4PHistoricalRestore){
            mHistoricalRestoreProgress.setVisibility(View.INVISIBLE);
            mHistoricalRestoreButton.setEnabled(true);
            P4PHistoricalRestore model = (P4PHistoricalRestore) info;
            // A restore counts as successful only when it has pdf places with at least one
            // document; null places or zero documents lead to the "no results" message instead.
            if(model.getPdfPlaces()!=null && model.getPdfPlaces().getAllDocs().size()>0) {
                App.get().popups().newMsg(R.string.restore_exclamation).setNegativeBtn(R.string.fs_cancel, null)
                        .setPositiveBtn(R.string.messages_goTo_archive, new UIRunnableAction() {
                            @Override
                            public void runAction() {
                                // The archive with all groups opens only when the hosting activity
                                // is a MainActivity; otherwise the action does nothing.
                                if (getBaseActivity() instanceof MainActivity)
                                    ((MainActivity) getBaseActivity()).showArchive(FAZUserIssuesPolicy.GroupType.AllGroups);
                            }
                        }).show();
            } else {
                App.get().popups().newMsg(R.string.restore_no_results).setNeutralBtn(R.string.generic_ok,null).show();
            }
        }

        return true;
    }
}
