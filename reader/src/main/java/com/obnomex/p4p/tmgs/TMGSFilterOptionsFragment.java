/*
 * Shows a popup with two exclusive choice groups, one for which issues to list and one for content
 * type, and writes the choices into the shared filter builder. Each group starts at the committed
 * filter's current choice. Arguments can hide the bought-issues choice and show the content-type
 * group. Choosing from the first group closes the popup unless the content-type group is shown, so
 * both can be set in one visit.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;

public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements SwitchExcl.Callback {
    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";
    public static final String ARG_HIDE_BOUGHT_ISSUES_OPTION = "HIDE_BOUGHT_ISSUES_OPTTION";
    public static final String ARG_SHOW_ISSUES_TYPE_OPTION = "SHOW_MODE_ISSUES_OPTTION";

    /**
     * Defaults to false and is set from the arguments in `onCreateView`; it decides both the
     * content-type group's visibility and whether a main-option pick closes the popup.
     */
    protected boolean mShowContentTypeOption;

    protected View mFilterOptBoughtIssues;
    protected View mFilterOptIssuesTypeContainer;
    protected SwitchExcl mOptSwitch;
    protected SwitchExcl mContentTypeSwitch;

    public TMGSFilterOptionsFragment() {
        super();
        mShowContentTypeOption = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);

        mFilterOptBoughtIssues = baseView.findViewById(R.id.tmgs_filter_opt_bought_issues);
        mFilterOptIssuesTypeContainer = baseView.findViewById(R.id.tmgs_filter_opt_issues_type_container);
        // The initial index is the enum ordinal, so the view order here must match the
        // `SELECTED_OPTION` declaration order. The switch in `onSwitchExclOptionSelected` relies
        // on the same order: 0 all, 1 accessible, 2 downloaded.
        mOptSwitch = new SwitchExcl(mCurrFilter.getSelectedOption().ordinal(),
                baseView.findViewById(R.id.tmgs_filter_opt_all_issues),
                mFilterOptBoughtIssues,
                baseView.findViewById(R.id.tmgs_filter_opt_downloaded_issues)
                );

        mOptSwitch.setListener(this);

        // Also ordinal-based: 0 all, 1 PDF, 2 HTML must follow the `SELECTED_CONTENT_TYPE` order.
        mContentTypeSwitch = new SwitchExcl(mCurrFilter.getSelectedContentTypeOption().ordinal(),
                baseView.findViewById(R.id.tmgs_filter_opt_issues_type_all_issues),
                baseView.findViewById(R.id.tmgs_filter_opt_issues_type_pdf_issues),
                baseView.findViewById(R.id.tmgs_filter_opt_issues_type_html_issues)
        );

        mContentTypeSwitch.setListener(this);

        // Without arguments the bought-issues choice stays visible and the content-type group
        // stays hidden.
        if (getArguments()!= null){
            if (getArguments().getBoolean(ARG_HIDE_BOUGHT_ISSUES_OPTION, false)) {
                // Only the view is hidden; its position in `mOptSwitch` stays 1, so the index
                // mapping is unchanged.
                mFilterOptBoughtIssues.setVisibility(View.GONE);
            }
            mShowContentTypeOption = getArguments().getBoolean(ARG_SHOW_ISSUES_TYPE_OPTION, false);
        }

        if (mShowContentTypeOption){
            mFilterOptIssuesTypeContainer.setVisibility(View.VISIBLE);
        }
        else {
            mFilterOptIssuesTypeContainer.setVisibility(View.GONE);
        }

        return baseView;
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int idx, int viewId) {
        if (switchExcl == mOptSwitch) {
            // Indices outside 0 to 2, such as a cleared -1, leave the builder unchanged.
            switch (idx) {
                case 0:
                    mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.ALL_ISSUES);
                    break;

                case 1:
                    mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.ACCESSIBLE_ISSUES);
                    break;

                case 2:
                    mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.DOWNLOADED_ISSUES);
                    break;
            }
            // With the content-type group hidden there is nothing else to pick, so the popup
            // closes at once.
            if (!mShowContentTypeOption) {
                this.dismiss();
            }

        } else if (switchExcl == mContentTypeSwitch){
            // Content-type picks never close the popup.
            switch (idx) {
                case 0:
                    mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.ALL_ISSUES);
                    break;

                case 1:
                    mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.PDF_ISSUES);
                    break;

                case 2:
                    mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.HTML_ISSUES);
                    break;
            }
        }
        return true;
    }
}
