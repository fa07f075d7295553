/*
 * Keeps a progress bar and a text label in step across two optional layouts, one used while the
 * overlay is active and one used by the reader, and decides which layout is visible. The add
 * methods register each set of views. updateProgress pushes max and value into every registered
 * bar and label, sets the shown flag, and then hands off to onOverlayVisibilityChange, which picks
 * the layout from that flag. hideProgress clears the flag and hides both layouts. Any registered
 * view may be null, and every access checks it first.
 */
package com.obnomex.pdf.components;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PPDProgressController 
{
    private View mOverlayLayout;
    private View mReaderLayout;
    private TextView mOverlayProgressText;
    private TextView mReaderProgressText;
    private ProgressBar mOverlayProgressBar;
    private ProgressBar mReaderProgressBar;
    /**
     * True while progress should be displayed; set only by updateProgress and cleared by
     * hideProgress, and onOverlayVisibilityChange reads it to choose what to show.
     */
    private boolean mIsPPDProgressShown = false;

    public void addOverlayLayout(View layout, ProgressBar pb, TextView text)
    {
        this.mOverlayLayout = layout;
        this.mOverlayProgressBar = pb;
        this.mOverlayProgressText = text;
    }

    public void addReaderLayout(View layout, ProgressBar pb, TextView text)
    {
        this.mReaderLayout = layout;
        this.mReaderProgressBar = pb;
        this.mReaderProgressText = text;
    }

    /**
     * Builds the label shared by both text views, e.g. max 40 and value 12 give "12 / 40";
     * subclasses may override it to change the format.
     */
    protected String getProgressText(int max, int value)
    {
        return value+" / "+max;
    }

    public void hideProgress()
    {
        this.mIsPPDProgressShown = false;
        if(this.mReaderLayout != null)
        {
            this.mReaderLayout.setVisibility(View.GONE);
        }
        if(this.mOverlayLayout != null)
        {
            this.mOverlayLayout.setVisibility(View.GONE);
        }
    }

    public boolean isProgressVisible()
    {
        return this.mIsPPDProgressShown;
    }

    /**
     * While the flag is set and both layouts exist, exactly one of them is visible: the overlay
     * layout when the overlay is active, the reader layout otherwise. While the flag is clear,
     * both are hidden whatever the argument says.
     */
    public void onOverlayVisibilityChange(boolean isOverlayActive)
    {
        if(this.mIsPPDProgressShown)
        {
            if(this.mReaderLayout != null && this.mOverlayLayout != null)
            {
                if (isOverlayActive)
                {
                    if(this.mReaderLayout != null)
                    {
                        this.mReaderLayout.setVisibility(View.GONE);
                    }
                    if(this.mOverlayLayout != null)
                    {
                        this.mOverlayLayout.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(this.mReaderLayout != null)
                    {
                        this.mReaderLayout.setVisibility(View.VISIBLE);
                    }
                    if(this.mOverlayLayout != null)
                    {
                        this.mOverlayLayout.setVisibility(View.GONE);
                    }
                }
            } else
            {
                // only one of the layouts is available: show whichever exists
                if(this.mReaderLayout != null)
                {
                    this.mReaderLayout.setVisibility(View.VISIBLE);
                }
                if(this.mOverlayLayout != null)
                {
                    this.mOverlayLayout.setVisibility(View.VISIBLE);
                }
            }
        } else
        {
            if(this.mReaderLayout != null)
            {
                this.mReaderLayout.setVisibility(View.GONE);
            }
            if(this.mOverlayLayout != null)
            {
                this.mOverlayLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param isOverlayActive whether the UI overlay is shown
     */
    public void updateProgress(boolean isOverlayActive, int max, int value, int ppdPdfPageCount)
    {
        // A non-negative page count replaces the caller's value; the -1 passed by the
        // three-argument overload keeps it.
        if(ppdPdfPageCount > -1)
        {
            value = ppdPdfPageCount;
        }
        // With max 40, a count of 12 keeps progress shown, while a count of 40 clears the flag, so
        // the bars are set to full but both layouts end up hidden. A count of -1 counts as shown
        // for any max of 0 or more.
        this.mIsPPDProgressShown = ppdPdfPageCount < max;
        if(this.mReaderProgressBar != null)
        {
            this.mReaderProgressBar.setMax(max);
        }
        if(this.mReaderProgressBar != null)
        {
            this.mReaderProgressBar.setProgress(value);
        }
        if(this.mOverlayProgressBar != null)
        {
            this.mOverlayProgressBar.setMax(max);
        }
        if(this.mOverlayProgressBar != null)
        {
            this.mOverlayProgressBar.setProgress(value);
        }
        String text = this.getProgressText(max, value);
        if(this.mReaderProgressText != null)
        {
            this.mReaderProgressText.setText(text);
        }
        if(this.mOverlayProgressText != null)
        {
            this.mOverlayProgressText.setText(text);
        }
        // Runs last so visibility follows the flag that was just computed.
        this.onOverlayVisibilityChange(isOverlayActive);
    }

    /**
     * Passes -1 so the page-count override and its effect on the flag do not apply.
     */
    public void updateProgress(boolean isOverlayActive, int max, int value)
    {
        this.updateProgress(isOverlayActive, max, value, -1);
    }
}
