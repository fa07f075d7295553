/*
 * Presents a dialog of library edit-mode buttons; a tap posts the chosen EditMode2 as an
 * EV_CHANGE_EDIT_MODE event, records an archive click and closes the dialog. On every resume,
 * reloadData shows or hides the four 'older than' buttons by comparing the date passed in
 * ARG_LAST_ISSUE_DATE with each mode's cutoff from getCutoffDate. The single and all buttons are
 * never hidden here. onCreateView must have run before reloadData has any views to change.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.app.gui.AnimatedPositionableDialogFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class LibraryEditModeFragment extends AnimatedPositionableDialogFragment implements
        View.OnClickListener {

    // Input-Pipeline
    public static final String ARG_LAST_ISSUE_DATE = "argLastIssueDate";

    // Output-Pipeline
    public static final String EV_CHANGE_EDIT_MODE = "evChangeEditMode";

    /**
     * Assigned in onCreateView and matched by identity in onClick.
     */
    private View mSingleIssueButton;
    private View mAllIssuesButton;
    private View mOlder1MonthButton;
    private View mOlder3MonthsButton;
    private View mOlder6MonthsButton;
    private View mOlder12MonthsButton;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////////////////////////////////////////////////////////////
    enum EditMode2 {

        /**
         * Each constant is one edit choice; only the four OlderThan values drive button visibility
         * in this class.
         */
        SingleIssue,
        AllIssues,
        OlderThan1Month,
        OlderThan3Months,
        OlderThan6Months,
        OlderThan12Months;

        /**
         * Returns the moment before which issues count as old for this mode: now for SingleIssue,
         * and one, three, six or twelve months back, passed through DateUtils.normalizeToDayStart,
         * for the OlderThan modes. AllIssues has no case and yields null.
         */
        public final Date getCutoffDate() {

            Calendar calendar = DateUtils.getCalendar();
            Date cutoffDate = null;

            switch (this) {
                case SingleIssue:
                    cutoffDate = new Date();
                    break;
                case OlderThan1Month:
                    // Calendar.add clamps the day to the target month's length, e.g. 31 March
                    // minus one month gives 28 or 29 February.
                    calendar.add(Calendar.MONTH, -1);
                    cutoffDate = DateUtils.normalizeToDayStart(calendar.getTime());
                    break;
                case OlderThan3Months:
                    calendar.add(Calendar.MONTH, -3);
                    cutoffDate = DateUtils.normalizeToDayStart(calendar.getTime());
                    break;
                case OlderThan6Months:
                    calendar.add(Calendar.MONTH, -6);
                    cutoffDate = DateUtils.normalizeToDayStart(calendar.getTime());
                    break;
                case OlderThan12Months:
                    // Twelve months are subtracted as one year, so a 29 February start becomes 28
                    // February.
                    calendar.add(Calendar.YEAR, -1);
                    cutoffDate = DateUtils.normalizeToDayStart(calendar.getTime());
                    break;
            }

            return cutoffDate;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_library_edit_mode, container, false);

        mSingleIssueButton = rootView.findViewById(R.id.editSingleIssueButton);
        mSingleIssueButton.setOnClickListener(this);

        mAllIssuesButton = rootView.findViewById(R.id.editAllIssuesButton);
        mAllIssuesButton.setOnClickListener(this);

        mOlder1MonthButton = rootView.findViewById(R.id.editOlderThan1MonthButton);
        mOlder1MonthButton.setOnClickListener(this);

        mOlder3MonthsButton = rootView.findViewById(R.id.editOlderThan3MonthButton);
        mOlder3MonthsButton.setOnClickListener(this);

        mOlder6MonthsButton = rootView.findViewById(R.id.editOlderThan6MonthButton);
        mOlder6MonthsButton.setOnClickListener(this);

        mOlder12MonthsButton = rootView.findViewById(R.id.editOlderThan12MonthButton);
        mOlder12MonthsButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Visibility is recomputed on every resume, so cutoffs follow the current date and the
        // latest arguments.
        reloadData();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // onClick
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // Every branch posts the matching mode, sends a tracking label, then dismisses; a click on
        // any other view does nothing.
        if (v == mSingleIssueButton) {
            EV.post(EV_CHANGE_EDIT_MODE, EditMode2.SingleIssue);

            FAZTrackingManager.get().trackArchiveClick("editSingleIssue");
            dismiss();
        } else if (v == mAllIssuesButton) {
            EV.post(EV_CHANGE_EDIT_MODE, EditMode2.AllIssues);

            FAZTrackingManager.get().trackArchiveClick("editAllIssues");
            dismiss();
        } else if (v == mOlder1MonthButton) {
            EV.post(EV_CHANGE_EDIT_MODE, EditMode2.OlderThan1Month);

            FAZTrackingManager.get().trackArchiveClick("editOlderThan1Month");
            dismiss();
        } else if (v == mOlder3MonthsButton) {
            EV.post(EV_CHANGE_EDIT_MODE, EditMode2.OlderThan3Months);

            FAZTrackingManager.get().trackArchiveClick("editOlderThan3Months");
            dismiss();
        } else if (v == mOlder6MonthsButton) {
            EV.post(EV_CHANGE_EDIT_MODE, EditMode2.OlderThan6Months);

            FAZTrackingManager.get().trackArchiveClick("editOlderThan6Months");
            dismiss();
        } else if (v == mOlder12MonthsButton) {
            EV.post(EV_CHANGE_EDIT_MODE, EditMode2.OlderThan12Months);

            FAZTrackingManager.get().trackArchiveClick("editOlderThan12Months");
            dismiss();
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void reloadData() {
        // Returns early when the view has not been created yet. Otherwise each 'older than' button
        // shows only when the last issue date lies strictly before that mode's cutoff; e.g. on 15
        // June with a last issue of 1 April, the one-month cutoff near 15 May shows its button,
        // while the three-month cutoff near 15 March hides it and the longer ones.
        if (mOlder1MonthButton == null)
            return;

        // Ausgabedatum ermitteln
        Date lastIssueDate = null;

        if (this.getArguments() != null) {
            // -1 is the fallback when the key is absent; any stored value of 0 or more is taken as
            // epoch milliseconds.
            long argLastIssueDate = this.getArguments().getLong(ARG_LAST_ISSUE_DATE, -1);

            if (argLastIssueDate > -1)
                lastIssueDate = new Date(argLastIssueDate);
        }

        // Alles ausblenden, wenn kein Datum übergeben wurde. Dann greifen auch die anderen
        //  if-Statements nicht
        if (lastIssueDate == null) {
            // Without a date all four age-based buttons are hidden, leaving only the single and
            // all buttons.
            mOlder1MonthButton.setVisibility(View.GONE);
            mOlder3MonthsButton.setVisibility(View.GONE);
            mOlder6MonthsButton.setVisibility(View.GONE);
            mOlder12MonthsButton.setVisibility(View.GONE);
        } else {
            // 1 Monat
            if (lastIssueDate.before(EditMode2.OlderThan1Month.getCutoffDate()))
                mOlder1MonthButton.setVisibility(View.VISIBLE);
            else
                mOlder1MonthButton.setVisibility(View.GONE);

            // 3 Monate
            if (lastIssueDate.before(EditMode2.OlderThan3Months.getCutoffDate()))
                mOlder3MonthsButton.setVisibility(View.VISIBLE);
            else
                mOlder3MonthsButton.setVisibility(View.GONE);

            // 6 Monate
            if (lastIssueDate.before(EditMode2.OlderThan6Months.getCutoffDate()))
                mOlder6MonthsButton.setVisibility(View.VISIBLE);
            else
                mOlder6MonthsButton.setVisibility(View.GONE);

            // 12 Monate
            if (lastIssueDate.before(EditMode2.OlderThan12Months.getCutoffDate()))
                mOlder12MonthsButton.setVisibility(View.VISIBLE);
            else
                mOlder12MonthsButton.setVisibility(View.GONE);
        }
    }
}
