/*
 * Shows the issue-format settings page: one card per publication group family, each offering a
 * choice between a pdf and an html edition, plus a switch for the policy's AV articles option.
 * updateIssueTypes splits the main groups into FAZ and FAS lists and hands each list to an
 * IssueTypeViewHolder, whose bind decides which buttons appear and which one is activated.
 * onResume registers for "evAppInitDone" and "ISSUES_TYPE_CHANGED" and refreshes both controls,
 * and uiEvent rebuilds the cards when either event arrives. Button clicks write the chosen type to
 * FAZUserIssuesPolicy; a card only redraws when bind runs again.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.uilib.SwitchExcl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsIssueTypeFragment extends SettingsBaseFragment implements EvReceiver, SwitchExcl.Callback {

    private IssueTypeViewHolder mFazIssueType, mFasIssueType;
    private SwitchExcl mAVArticlesSwitch;

    private void updateAVArticles() {
        FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy();
        if (policy.getAVArticlesEnabled())
            mAVArticlesSwitch.setSelection(1, false);
        else
            mAVArticlesSwitch.setSelection(0, false);
    }

    private void updateIssueTypes() {
        // Without app state or pdf places there is nothing to show, so both cards receive null,
        // which bind turns into a hidden card.
        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null) {
            mFazIssueType.bind(null, FAZUserIssuesPolicy.GroupType.FAZGroup);
            mFasIssueType.bind(null, FAZUserIssuesPolicy.GroupType.FASGroup);
            return;
        }

        ArrayList<Group> fazGroups = new ArrayList<Group>();
        ArrayList<Group> fasGroups = new ArrayList<Group>();
        List<Group> allGrous = FAZUserIssuesPolicy.getMainGroups();
        // Each main group lands in at most one list: the else-if sends a group that passes both
        // tests only to the FAZ list, and groups that pass neither are dropped.
        for (Group g : allGrous) {
            if (FAZUserIssuesPolicy.isFAZ(g))
                fazGroups.add(g);
            else if (FAZUserIssuesPolicy.isFAS(g))
                fasGroups.add(g);
        }
        mFazIssueType.bind(fazGroups, FAZUserIssuesPolicy.GroupType.FAZGroup);
        mFasIssueType.bind(fasGroups, FAZUserIssuesPolicy.GroupType.FASGroup);
    }

    public String getTitle() {
        return getString(R.string.prefs_category_issuetype);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_page_issue_type, container, false);

        mFazIssueType = new IssueTypeViewHolder(rootView.findViewById(R.id.settings_issuetype_faz));
        mFasIssueType = new IssueTypeViewHolder(rootView.findViewById(R.id.settings_issuetype_fas));
        FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy();
        // Index 1 means enabled and 0 disabled, the same mapping updateAVArticles uses.
        mAVArticlesSwitch = new SwitchExcl(policy.getAVArticlesEnabled() ? 1 : 0,
                rootView.findViewById(R.id.settings_av_articles_selection_list),
                rootView.findViewById(R.id.settings_av_articles_description));
        mAVArticlesSwitch.setListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("evAppInitDone", this);
        // Both events trigger a rebuild of the cards in uiEvent, so the page catches up once app
        // init finishes or the chosen type changes.
        EV.register("ISSUES_TYPE_CHANGED", this);

        updateIssueTypes();
        updateAVArticles();
        FAZTrackingManager.get().trackView("Profil/Ausgaben-Format");
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int selectionId, int reaseon) {
        if (switchExcl == mAVArticlesSwitch) {
            // Selection 1 maps to true and any other id to false; updateAVArticles then rereads
            // the policy so the switch shows the stored value.
            boolean avTextsEnabled = selectionId == 1 ? true : false;
            ((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).setAVArticlesEnabled(avTextsEnabled);
            updateAVArticles();
            FAZTrackingManager.get().trackSettingArticlesEnabled(avTextsEnabled);

        }

        return true;
    }

    @Override
    public boolean uiEvent(String event, Object info) {
        if (!canHandleUIEvent())
            return false;

        // Both events lead to the same rebuild of the issue-type cards; the AV articles switch is
        // not refreshed here.
        if (event.equals("ISSUES_TYPE_CHANGED") || event.equals("evAppInitDone"))
            updateIssueTypes();

        return true;
    }

    /**
     * Wraps one card of the page; the ViewHolder base only serves to keep itemView. groups and
     * groupType are remembered from the last bind so onClick knows which group family to update.
     */
    private final class IssueTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private LinearLayout container;
        private View pdfButton, htmlButton;
        private List<Group> groups;
        private FAZUserIssuesPolicy.GroupType groupType;

        IssueTypeViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.settings_issue_type_title);
            container = (LinearLayout) v.findViewById(R.id.settings_issue_type_layout);
            pdfButton = v.findViewById(R.id.settings_button_pdf);
            pdfButton.setOnClickListener(this);
            htmlButton = v.findViewById(R.id.settings_button_html);
            htmlButton.setOnClickListener(this);
        }

        /**
         * A null or empty list hides the whole card. Otherwise the title is the first group's name
         * upper-cased in the default locale, and the buttons shown depend on which issue types the
         * groups offer.
         */
        public final void bind(ArrayList<Group> groups, FAZUserIssuesPolicy.GroupType groupType) {
            this.groups = groups;
            this.groupType = groupType;
            if (groups == null || groups.size() <= 0) {
                super.itemView.setVisibility(View.GONE);
                return;
            }
            titleView.setText(this.groups.get(0).getName().toUpperCase(Locale.getDefault()));
            boolean hasHtmlType = FAZUserIssuesPolicy.hasIssueType(groups, "html");
            boolean hasPdfType = FAZUserIssuesPolicy.hasIssueType(groups, "pdf");
            // With both types, the two buttons share the row (weight sum 2), and the activated one
            // follows the policy's stored type for this group family; any stored value other than
            // "html" activates pdf.
            if (hasHtmlType && hasPdfType) {
                super.itemView.setVisibility(View.VISIBLE);
                pdfButton.setVisibility(View.VISIBLE);
                htmlButton.setVisibility(View.VISIBLE);
                container.setWeightSum(2f);
                FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy();
                if (policy.getIssueType(this.groupType).equals("html")) {
                    htmlButton.setActivated(true);
                    pdfButton.setActivated(false);
                } else {
                    htmlButton.setActivated(false);
                    pdfButton.setActivated(true);
                }
                return;
            }
            // With a single type, only that button shows, filling the row alone with weight sum 1,
            // and it is marked activated since there is no alternative.
            if (hasHtmlType) {
                super.itemView.setVisibility(View.VISIBLE);
                pdfButton.setVisibility(View.GONE);
                htmlButton.setVisibility(View.VISIBLE);
                htmlButton.setActivated(true);
                container.setWeightSum(1f);
                return;
            }
            if (hasPdfType) {
                super.itemView.setVisibility(View.VISIBLE);
                pdfButton.setVisibility(View.VISIBLE);
                htmlButton.setVisibility(View.GONE);
                container.setWeightSum(1f);
                pdfButton.setActivated(true);
                return;
            }
            // Groups offering neither type hide the card.
            super.itemView.setVisibility(View.GONE);
        }


        @Override
        public final void onClick(View v) {
            // The choice is stored for whatever groupType the last bind set on this holder.
            if (v == pdfButton) {
                FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", groupType);

            } else if (v == htmlButton) {
                FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", groupType);
            }
        }

    }
}
