package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * A PDF page of the reader's pager: shows its view page (one raw page or a spread) in a PdfView.
 */
public class PdfViewPageFragment extends PageFragment {

    private static final String ARG_PAGE_POSITION = "pagePosition";

    protected PdfView mPdfView;

    public PdfViewPageFragment() {
        super();
    }

    /**
     * The fragment of the reader's view page at pagePosition.
     */
    public PdfViewPageFragment(int pagePosition) {
        super();
        mIdx = pagePosition;
        if (PdfReaderActivity.get() != null) {
            mViewPage = PdfReaderActivity.get().getViewPage(pagePosition);
        }
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_POSITION, pagePosition);
        setArguments(args);
    }

    public PdfViewPage getPage() {
        return mViewPage;
    }

    public PdfView getPdfView() {
        return mPdfView;
    }

    /**
     * The rich media of a raw page of the reader's document, null when it has none.
     */
    public List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageIdx) {
        PdfReaderActivity activity = getReaderActivity();
        return activity == null ? null : activity.getPdfMediaForPage(rawPageIdx);
    }

    protected PdfReaderActivity getReaderActivity() {
        if (getActivity() instanceof PdfReaderActivity) {
            return (PdfReaderActivity) getActivity();
        }
        return PdfReaderActivity.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mViewPage == null && getArguments() != null && getReaderActivity() != null) {
            // recreated by the system: take the page now at the position
            mIdx = getArguments().getInt(ARG_PAGE_POSITION, -1);
            mViewPage = getReaderActivity().getViewPage(mIdx);
        }

        mPdfView = new PdfView(inflater.getContext());
        mPdfView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPdfView.setViewPage(mViewPage);
        return mPdfView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPdfView != null) {
            mPdfView.release();
        }
        mPdfView = null;
    }

    /**
     * A page that is left goes back to its whole-page view and ends a cut-out.
     */
    @Override
    public void onDeselected(PageFragment next) {
        if (mPdfView != null) {
            mPdfView.cancelCutMode();
            mPdfView.resetZoom();
        }
    }

    /**
     * Back ends a cut-out in progress.
     */
    @Override
    public boolean onBackPressed() {
        if (mPdfView == null) {
            return false;
        }
        if (mPdfView.isCutModeActive()) {
            mPdfView.cancelCutMode();
            return true;
        }
        return false;
    }

    @Override
    public void postInvalidate(int delay) {
        if (mPdfView != null) {
            mPdfView.postInvalidateDelayed(delay);
        }
    }
}
