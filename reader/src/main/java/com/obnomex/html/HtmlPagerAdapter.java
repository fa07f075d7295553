/*
 * Declares what a paged HTML view adapter must provide: per-page checks for whether bookmarks,
 * speech, font sizing, printing and sharing are available, each paired with the calls that carry
 * it out. It also exposes the HTML JS interface and hooks to bind to a ViewPager and to clear its
 * cache.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

/**
 * Because it extends both listeners, any implementation must also supply their callbacks.
 */
public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener, PdfPPDService.PPDListener
{
    //HtmlPager jsInterface access
    public void requestReloadVisiblePages();

    //Bookmarks
    public boolean bookmarksEnabled(int pageIdx);
    public boolean isBookmarked(int pageIdx);
    public void setBookmark(int pageIdx, boolean bookmark);

    //Speech
    public boolean speechEnabled(int pageIdx);
    public String getSpeechTextData(int pageIdx);

    //Font Adjust
    public boolean fontSizeAdjustEnabled(int pageIdx);
    public int getFontSizeAdjustLvlCount();
    public int getFontSizeAdjustCurrLvl();
    public boolean incFontSize();
    public boolean decFontSize();

    //Print
    public boolean printPageEnabled(int pageIdx);
    public boolean printPage(int pageIdx);

    //Share
    public boolean sharePageEnabled(int pageIdx);
    public boolean sharePage(int pageIdx);

    //Html JS methods
    public HtmlInterface getHtmlInterface();

    //Pager
    public void attach(ViewPager vp, int initialIdx);
    public void dettach(ViewPager vp);
    public int getCurrPageIdx();
    public int getPageCount();
    public void destroyCache();
}
