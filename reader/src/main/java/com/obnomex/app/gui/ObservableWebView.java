/*
 * A WebView that reports scroll changes to one callback. Changes in its own top and bottom margins
 * since the previous report are taken out of the vertical offset, and overscroll past the top or
 * bottom is reported as well. Each page load clears the stored margins, so the first report after
 * a load has no margin correction.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.Nullable;

public class ObservableWebView extends WebView {

  private OnScrollChangedCallback mOnScrollChangedCallback;
  /**
   * -1 means no margins have been recorded yet.
   */
  private int mPreviousTopMargin = -1;
  private int mPreviousBottomMargin = -1;

  public ObservableWebView(final Context context) {
    super(context);
  }

  public ObservableWebView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public ObservableWebView(final Context context, final AttributeSet attrs, final int
      defStyle) {
    super(context, attrs, defStyle);
  }

  private int getBottomMargin(){
    if(getLayoutParams() instanceof MarginLayoutParams){
      return ((MarginLayoutParams) getLayoutParams()).bottomMargin;
    }
    return 0;
  }

  private int getTopMargin() {
    if (getLayoutParams() instanceof MarginLayoutParams) {
      return ((MarginLayoutParams) getLayoutParams()).topMargin;
    }
    return 0;
  }

  /**
   * The largest vertical scroll offset: content height minus view height. It is negative when the
   * content is shorter than the view.
   */
  public int getMaximumScrollHeight(){
    return (computeVerticalScrollRange() - getHeight());
  }

  public OnScrollChangedCallback getOnScrollChangedCallback() {
    return mOnScrollChangedCallback;
  }

  @Override public void loadData(String data, @Nullable String mimeType,
      @Nullable String encoding) {
    mPreviousTopMargin = -1;
    mPreviousBottomMargin = -1;
    super.loadData(data, mimeType, encoding);
  }

  @Override
  public void loadDataWithBaseURL(@Nullable String baseUrl, String data,
      @Nullable String mimeType, @Nullable String encoding, @Nullable String historyUrl) {
    mPreviousTopMargin = -1;
    mPreviousBottomMargin = -1;
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  @Override
  public void loadUrl(String url) {
    mPreviousTopMargin = -1;
    mPreviousBottomMargin = -1;
    super.loadUrl(url);
  }

  @Override
  protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (mOnScrollChangedCallback != null) {
      int topMargin = getTopMargin();
      int bottomMargin = getBottomMargin();
      int marginScroll = 0;
      if(mPreviousTopMargin!=-1 && mPreviousBottomMargin!=-1) {
        // Example: top margin going from 100 to 60 with an unchanged bottom gives marginScroll
        // -40, so t = 500 is reported as 540.
        marginScroll = ((topMargin - mPreviousTopMargin) + (bottomMargin - mPreviousBottomMargin));
      }

      mOnScrollChangedCallback.onScroll(l, t - marginScroll, oldl, oldt);

      // Margins are only recorded while a callback is set, so a newly set callback starts with the
      // last recorded values.
      mPreviousTopMargin = topMargin;
      mPreviousBottomMargin = bottomMargin;
    }
  }

  @Override
  protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
      int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    // Reports a pull past the top while at offset 0, or a scroll beyond the range, with the
    // would-be offset. Here oldl receives scrollX and oldt receives scrollY.
    int newScrollY = scrollY == 0 ? deltaY : scrollY+deltaY;
    if(mOnScrollChangedCallback!=null &&
        (newScrollY < 0 && scrollY==0
            || newScrollY>scrollRangeY)) {
      mOnScrollChangedCallback.onScroll(0,newScrollY,scrollX,scrollY);
    }
    return super
        .overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
            maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  public void setOnScrollChangedCallback(
      final OnScrollChangedCallback onScrollChangedCallback) {
    mOnScrollChangedCallback = onScrollChangedCallback;
  }

  /**
   * Implement in the activity/fragment/view that you want to listen to the webview
   */
  public static interface OnScrollChangedCallback {

    public void onScroll(int l, int t, int oldl, int oldt);
  }
}
