package com.obnomex.uilib;

import android.view.View;

public class SwitchExcl implements View.OnClickListener {

    /*
      The class holds an array of a set of related VIEWS and ensures that only one of them can be shown as activated at any one time.
      The activated property is switched by clicking on the View respectively.
     */

    public interface Callback {
        /* @param obj : origination SwitchExcl
            @param idxNew : newly selected view (Index of)
            @param idxOld : Previously selected view (Index of)
            @return true to apply the new selection, false to keep the current one.
          */
        boolean onSwitchExclOptionSelected(SwitchExcl obj, int idxNew, int idxOld);
    }

    public static final int NONE = -1;

    protected Callback mListener;
    protected View[] mOptionViews; // Array of toggle views
    protected boolean mCallbackEveryClick = false; // If false, only callback on different option clicked

    //Constructor
    public SwitchExcl(int initialIndex, View... optionViews) {
        // An initialIndex outside the array, such as NONE, leaves every view deactivated.
        mOptionViews = new View[optionViews.length];

        for (int i=0; i < optionViews.length; i++) {
            mOptionViews[i] = optionViews[i];
            if (optionViews[i] == null) throw new IllegalArgumentException("SwitchExcl: optionView[" + i + "] is NULL!");
            optionViews[i].setOnClickListener(this);
            mOptionViews[i].setActivated(i == initialIndex);
        }
    }

    public int getSelection() {
        // Find out selected index
        for (int i=0; i < mOptionViews.length; i++) if (mOptionViews[i].isActivated()) return i;
        return NONE;
    }

    @Override
    public void onClick(View view) {
        int idxNew = NONE;
        int idxCurr = NONE;

        //Get new and current view indexes
        for (int i=0; i < mOptionViews.length; i++) {
            View optionView = mOptionViews[i];
            if (optionView == view) idxNew = i;
            if (optionView.isActivated()) idxCurr = i;
        }

        //If view changed callback
        try {
            //Check the view that got clicked is different to old one OR if we make callback on every click
            boolean bApply = true;
            // Re-clicking the selected view skips the listener unless mCallbackEveryClick is set.
            // With no listener, every click is applied.
            if (mListener != null && (idxNew != idxCurr || mCallbackEveryClick)) {
                bApply = mListener.onSwitchExclOptionSelected(this, idxNew, idxCurr);
            }

            //Only if the listener accepted the selection
            if (bApply) {
                // A view that is not in the array gives idxNew NONE, which deactivates all of
                // them.
                for (int i=0; i < mOptionViews.length; i++) mOptionViews[i].setActivated(i == idxNew);
            }
        } catch (Throwable ex) {
            // Anything the listener throws is printed and swallowed, and the selection stays
            // unchanged.
            ex.printStackTrace();
        }
    }

    public void setCallbackEveryClick(boolean every) {
        mCallbackEveryClick = every;
    }

    public void setListener(Callback listener) {
        this.mListener = listener;
    }

    public void setSelection(int index, boolean bListener) {
        int idxCurr = getSelection();
        for (int i=0; i < mOptionViews.length; i++) mOptionViews[i].setActivated(i == index);
        // The selection is applied before the listener runs, and its return value is ignored here,
        // unlike in onClick.
        if (bListener && mListener != null) mListener.onSwitchExclOptionSelected(this, index, idxCurr);
    }
}
