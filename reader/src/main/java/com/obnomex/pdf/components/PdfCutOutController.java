/*
 * Runs cut-out mode on the page currently on screen. It starts a rectangle or free-shape cut in
 * that page's PdfView, shows an overlay with a floating action menu, and, on a menu action, hands
 * the cut bitmap to the share or bookmark controller or cancels the cut. The PdfView is looked up
 * on every call from the adapter's current fragment, so it follows page changes; when that
 * fragment is not a PdfViewPageFragment, the calls do nothing or return false. initializeInterface
 * must run before the show, hide, and visibility methods, because they use the overlay view it
 * stores.
 */
package com.obnomex.pdf.components;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;

public class PdfCutOutController implements ActionMenuView.OnMenuItemClickListener
{
    private View mOverlayView;
    private View mActionMenuViewContainer;
    private ActionMenuView mActionMenuView;
    private PdfReaderActivity mPdfActivity;

    public PdfCutOutController(PdfReaderActivity activity)
    {
        this.mPdfActivity = activity;
    }

    /**
     * Returns null when there is no current fragment or when it is not a PdfViewPageFragment.
     */
    private PdfView getCurrentPdfView()
    {
        if(this.mPdfActivity.getAdapter().getCurrentPageFragment() != null && this.mPdfActivity.getAdapter().getCurrentPageFragment() instanceof PdfViewPageFragment)
        {
            return ((PdfViewPageFragment)this.mPdfActivity.getAdapter().getCurrentPageFragment()).getPdfView();
        }
        return null;
    }

    public void hideCutMenu(boolean hideActionMenu)
    {
        this.mOverlayView.setVisibility(View.GONE);
    }

    /**
     * Returns true only when a PdfView exists; the menu is shown only in that case.
     */
    public boolean initCutFreeShapeMode()
    {
        PdfView currPdfView = this.getCurrentPdfView();
        if(currPdfView != null)
        {
            currPdfView.initCutFreeMode();
            this.showCutMenu(true);
            return true;
        }
        return false;
    }

    /**
     * Same contract as the free-shape variant, but starts a rectangle cut.
     */
    public boolean initCutRectMode()
    {
        PdfView currPdfView = this.getCurrentPdfView();
        if(currPdfView != null)
        {
            currPdfView.initCutRectMode();
            this.showCutMenu(true);
            return true;
        }
        return false;
    }

    /**
     * Registers this object as the click listener, then inflates the cut menu into the action menu
     * view.
     */
    public void initializeInterface(View overlayView, View actionMenuViewContainer, ActionMenuView actionMenuView)
    {
        this.mOverlayView = overlayView;
        this.mActionMenuViewContainer = actionMenuViewContainer;
        this.mActionMenuView = actionMenuView;
        if(this.mActionMenuView != null)
        {
            this.mActionMenuView.setOnMenuItemClickListener(this);
        }
        ((AppCompatActivity)this.mPdfActivity).getMenuInflater().inflate(R.menu.pdf_cut_menu, this.mActionMenuView.getMenu());
    }

    public boolean isCutMenuVisible()
    {
        return this.mOverlayView.getVisibility() == View.VISIBLE;
    }

    public boolean isCutModeActive()
    {
        PdfView currPdfView = this.getCurrentPdfView();
        if(currPdfView != null)
        {
            return currPdfView.isCutModeActive();
        }
        return false;
    }

    /**
     * Returns true for every item, marking the click handled. Close only cancels the mode in the
     * view and leaves the overlay as it is, while copy and bookmark also hide the overlay even
     * when no PdfView was found.
     */
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        PdfView currPdfView = this.getCurrentPdfView();
        if(menuItem.getItemId() == R.id.pdfCutCloseBtn)
        {
            if(currPdfView != null)
                currPdfView.cancelCutMode();
        }
        else if (menuItem.getItemId() == R.id.pdfCutCopyBtn)
        {
            if(currPdfView != null)
            {
                // The bitmap is read while cut mode is still active, and the mode is cancelled
                // afterwards.
                Bitmap bmp = currPdfView.obtainCutRectBitmap();
                currPdfView.cancelCutMode();
                this.mPdfActivity.getShareController().shareBitmap(bmp, "image/png");
            }
            this.hideCutMenu(true);
        }
        else if (menuItem.getItemId() == R.id.pdfCutBookmarkBtn)
        {
            if(currPdfView != null)
            {
                Bitmap bmp = currPdfView.obtainCutRectBitmap();
                currPdfView.cancelCutMode();
                // The bookmark controller stores the bitmap through its background task, with
                // progress and confirmation dialogs.
                this.mPdfActivity.getBookmarkController().setBookmark(currPdfView.getRawPage(), bmp);
            }
            this.hideCutMenu(true);
        }
        return true;
    }

    public void showCutMenu(boolean checkAfterVisible)
    {
        this.mOverlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Places the menu container centred under the selection, offset pixels below it. Screen
     * coordinates are converted to the parent's space by subtracting the parent's screen position,
     * and the result is clamped to keep an offset margin inside the screen area right of and below
     * that position. Example: centerX 1050, parent at (0,100), offset 16, container 200 wide,
     * screen 1080 wide give vX 950; since 950+200+16 > 1080, vX becomes 864.
     */
    public void updateAnchorForActionMenu(RectF rect)
    {
        if(rect != null && this.mActionMenuViewContainer != null && this.mActionMenuViewContainer.getLayoutParams() instanceof FrameLayout.LayoutParams)
        {
            // Stays at (0,0) when the parent is not a View, so screen coordinates are used as they
            // are.
            int anchorCoord[] = new int[]{0,0};
            if(this.mActionMenuViewContainer.getParent() != null && this.mActionMenuViewContainer.getParent() instanceof View)
            {
                ((View)this.mActionMenuViewContainer.getParent()).getLocationOnScreen(anchorCoord);
            }
            int offset = this.mActionMenuViewContainer.getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeActionMenuPadding);
            int centerX = (int)rect.centerX()-anchorCoord[0];
            int vX = centerX-this.mActionMenuViewContainer.getWidth()/2;
            int vY = (int)rect.bottom-anchorCoord[1]+offset;
            Display display = this.mActionMenuViewContainer.getDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int usableWidth = metrics.widthPixels-anchorCoord[0];
            int usableHeight = metrics.heightPixels-anchorCoord[1];
            if(vX-offset < 0)
            {
                vX = offset;
            }
            // This right-edge clamp runs after the left one, so a container wider than the usable
            // width minus two offsets ends up aligned by the right clamp.
            if(vX+this.mActionMenuViewContainer.getWidth()+offset > usableWidth)
            {
                vX = usableWidth-this.mActionMenuViewContainer.getWidth()-offset;
            }
            if(vY-offset < 0)
            {
                vY = offset;
            }
            if(vY+this.mActionMenuViewContainer.getHeight()+offset > usableHeight)
            {
                vY = usableHeight-this.mActionMenuViewContainer.getHeight()-offset;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.mActionMenuViewContainer.getLayoutParams();
            params.leftMargin = vX;
            params.topMargin = vY;
            // The margins are changed in place, and requestLayout applies them.
            this.mActionMenuViewContainer.requestLayout();
        }
    }
}
