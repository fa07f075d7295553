package com.obnomex.pdf.engine;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * A page of the reader's pager (PdfReaderActivity.PdfPagerAdapter): a PDF page
 * (PdfViewPageFragment) or a custom page. It knows its view page, and the pager tells it when it
 * becomes or stops being the current page.
 */
public class PageFragment extends Fragment {

    /** Position in the pager when the fragment was made. */
    protected int mIdx = -1;

    /** The page shown; null after the system recreated the fragment. */
    protected PdfViewPage mViewPage;

    public PageFragment() {
        super();
    }

    public PdfViewPage getViewPage() {
        return mViewPage;
    }

    /**
     * The fragment's current position in pages, found by its view page, so that it follows its
     * page when pages are inserted or removed; POSITION_NONE when the page is no longer there.
     */
    public int getPostion(List<PdfViewPage> pages) {
        int position = (mViewPage == null || pages == null) ? -1 : pages.indexOf(mViewPage);
        return position >= 0 ? position : PagerAdapter.POSITION_NONE;
    }

    /**
     * The fragment became the current page.
     *
     * @param previous the page current before, may be null
     */
    public void onSelected(PageFragment previous) {
    }

    /**
     * The fragment stopped being the current page.
     *
     * @param next the page now current
     */
    public void onDeselected(PageFragment next) {
    }

    /**
     * @return true when the fragment consumed the back press
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Redraws the page after delay milliseconds.
     */
    public void postInvalidate(int delay) {
        View v = getView();
        if (v != null) {
            v.postInvalidateDelayed(delay);
        }
    }
}
