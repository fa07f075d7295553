/*
 * Animates the reader's top bar, bottom bar and content view (WebView or ImageView) margins
 * between three layouts: expanded, deflated and an article bar. Each public entry sets the search
 * view's visibility, then calls a private builder that reads the current layout params, creates
 * ValueAnimators from the current values to the target values, and plays them together in a new
 * AnimatorSet. The two AnimatorSet fields act as a gate: while either is running, new requests are
 * dropped. The listener on each set records mLastAnimationEnd, and requests arriving within a
 * short window after an end only snap the content margins instead of animating. Subclasses supply
 * progress-bar visibility and player height, which feed into every target.
 */
package com.obnomex.app.htmlreader;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.obnomex.app.R;
import com.obnomex.app.pdfreader.PdfArticleActivity;

import java.util.ArrayList;

/**
 * Subclasses must implement isProgressVisible and currentPlayerHeight, and the activity's layout
 * must contain the smallHeader, htmlArticleHeader and articleHeader ids, because the header fades
 * dereference those views without a null check.
 */
public abstract class ArticleTopBarTransitions {
    /**
     * Duration for every AnimatorSet and header fade; the subtitle fades use a literal 300 that
     * matches it.
     */
    public final static long TOP_BAR_ANIM_TIME_IN_MS = 300;
    // Raw View can be ImageView or WebView.
    private View webView;
    /**
     * Used for resource lookups and for the HtmlActivity / PdfArticleActivity type checks below.
     */
    private Activity activity;
    private View mTopBar;
    private View mTopBarSubtitleText;
    private View mBottomBar;
    private View mTopBarSearch;
    /**
     * Looked up once in the constructor; if the layout lacks the id, findViewById returns null and
     * the first fade of this header throws.
     */
    private final View mBigHeader;
    private final View mSmallHeader;
    private final View mArticleHeader;
    /**
     * Both sets are replaced by a new instance on each animated transition; their isRunning flags
     * block any overlapping transition.
     */
    private AnimatorSet animatorDeflatingSet;
    private AnimatorSet animatorExpandingSet;
    /**
     * Base heights in pixels, excluding the dummy bar and the progress bar, which the getters add
     * on top.
     */
    private int mTopBarHeight;
    private int mTopBarDeflatedHeight;

    /**
     * May be set to null; every margin step then skips the content view and only the bars animate.
     * A non-null view must have MarginLayoutParams, since the builders cast to that type.
     */
    public void setWebView(View webView) {
        this.webView = webView;
    }

    /**
     * The heights are stored before any animator exists, and both sets are created here so that
     * the isRunning checks in the transition methods never see null on the first call.
     */
    public ArticleTopBarTransitions(Activity activity, View topBar, View topBarSubtitleText,
                                    View topBarSearch, View bottomBar, int smartphoneTopBarHeight,
                                    int smartphoneTopBarDeflatableHeight) {
        mTopBar = topBar;
        mBottomBar = bottomBar;
        mTopBarSearch = topBarSearch;
        mTopBarSubtitleText = topBarSubtitleText;

        this.activity = activity;
        mSmallHeader = activity.findViewById(R.id.smallHeader);
        mBigHeader = activity.findViewById(R.id.htmlArticleHeader);
        mArticleHeader = activity.findViewById(R.id.articleHeader);

        // The changed flag is ignored here; the stored values only matter from the first
        // transition onward.
        setTopBarHeights(smartphoneTopBarHeight, smartphoneTopBarDeflatableHeight);

        if (animatorExpandingSet == null) {
            animatorExpandingSet = setupAnimatorSet();
        }
        if (animatorDeflatingSet == null) {
            animatorDeflatingSet = setupAnimatorSet();
        }
    }

    /**
     * Decides whether the progress-bar height is added to the top-bar targets and the top-margin
     * targets.
     */
    public abstract boolean isProgressVisible();

    /**
     * Added to the content view's bottom margin in every target, whether animated or snapped.
     */
    public abstract int currentPlayerHeight();

    /**
     * Wall-clock time in milliseconds when the last AnimatorSet ended. At 0, the current time
     * minus this value is huge, so the short-window checks fail and the next request animates.
     */
    private long mLastAnimationEnd = 0;

    /**
     * Each set gets the shared duration, which AnimatorSet applies to its child animators, and a
     * listener that stamps the end time. Android also calls onAnimationEnd after a cancel, so a
     * cancelled set stamps the time too.
     */
    private AnimatorSet setupAnimatorSet() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(TOP_BAR_ANIM_TIME_IN_MS);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                mLastAnimationEnd = System.currentTimeMillis();
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
            }
        });
        return animatorSet;
    }

    /**
     * Lets the next transition animate even if it arrives just after an animation ended, instead
     * of only snapping the margins.
     */
    public void resetLastAnimationEndTime() {
        mLastAnimationEnd = 0;
    }

    /**
     * Sum of the dummy-bar dimension, the stored expanded height and the optional progress height.
     * For example, with dummy 24, height 100 and progress 4, this gives 128 with the progress bar
     * and 124 without.
     */
    private int getTopBarHeight(boolean includingProgressBarHeight) {
        return getDimension(R.dimen.player_dummy_bar_height) + mTopBarHeight + getProgressBarHeight(includingProgressBarHeight);
    }

    /**
     * Same sum as getTopBarHeight but uses the deflated height. With dummy 24, deflated 40 and
     * progress 4, this gives 68 or 64.
     */
    private int getTopBarDeflatedHeight(boolean includingProgressBarHeight) {
        return getDimension(R.dimen.player_dummy_bar_height) + mTopBarDeflatedHeight + getProgressBarHeight(includingProgressBarHeight);
    }

    /**
     * Returns true if either stored value differs from the new one. Nothing is animated here; the
     * new values only affect later transitions.
     */
    public boolean setTopBarHeights(int smartphoneTopBarHeight, int smartphoneTopBarDeflatableHeight) {
        boolean changed = false;
        if (mTopBarHeight != smartphoneTopBarHeight) {
            mTopBarHeight = smartphoneTopBarHeight;
            changed = true;
        }
        if (mTopBarDeflatedHeight != smartphoneTopBarDeflatableHeight) {
            mTopBarDeflatedHeight = smartphoneTopBarDeflatableHeight;
            changed = true;
        }
        return changed;
    }

    /**
     * Returns 0 when the flag is false, so callers can pass isProgressVisible() directly.
     */
    private int getProgressBarHeight(boolean includingProgressBarHeight) {
        int progressBarHeight = 0;
        if (includingProgressBarHeight) {
            progressBarHeight += activity.getResources()
                    .getDimensionPixelSize(R.dimen.player_progress_bar_height);
        }
        return progressBarHeight;
    }

    public void hideArticleTopBar() {
        setupHeader(mArticleHeader, false);
    }

    /**
     * Re-runs whichever transition matches the bar's current resting height. Both the
     * with-progress and without-progress variants are checked, so a change in progress visibility
     * still finds the state. If the height matches neither (for example mid-animation or in the
     * article layout), nothing happens.
     */
    public void updateTopBarHeight() {
        int currentHeight = mTopBar.getLayoutParams().height;
        if (currentHeight == getTopBarHeight(true) || currentHeight == getTopBarHeight(false)) {
            expandTopBar();
        }
        if (currentHeight == getTopBarDeflatedHeight(true) || currentHeight == getTopBarDeflatedHeight(false)) {
            shrinkTopBar();
        }
    }

    /**
     * The search view is shown in both the expanded and deflated layouts and hidden only in the
     * article layout.
     */
    public void expandTopBar() {
        if (mTopBarSearch != null) {
            mTopBarSearch.setVisibility(View.VISIBLE);
        }
        expandSmartphoneTopBar();
    }

    public void shrinkTopBar() {
        if (mTopBarSearch != null) {
            mTopBarSearch.setVisibility(View.VISIBLE);
        }
        shrinkSmartphoneTopBar();
    }

    public void showArticleTopBar() {
        if (mTopBarSearch != null) {
            mTopBarSearch.setVisibility(View.GONE);
        }
        showSmartphoneArticleTopBar();
    }

    /**
     * A request made while either set runs is dropped, not queued. Otherwise the method snaps the
     * margins if an animation ended moments ago or the bars are already at their targets, and
     * animates in every other case.
     */
    private void expandSmartphoneTopBar() {
        if (animatorExpandingSet.isRunning() || animatorDeflatingSet.isRunning()) {
            return;
        }
        int topBarHeight = getTopBarHeight(isProgressVisible());
        // Example: if a set ended at t=1000 and this runs at t=1050, then 50 < 100, so only the
        // content margins jump to the expanded top height and player-height bottom, and the bars
        // keep their sizes.
        if (System.currentTimeMillis() - mLastAnimationEnd < 100) {
            setWebViewMargins(webView, topBarHeight, 0);
            return;
        }

        // top bar
        ViewGroup.LayoutParams topBarLayoutParams = mTopBar.getLayoutParams();
        // bottom bar
        ViewGroup.LayoutParams bottomBarLayoutParams = mBottomBar.getLayoutParams();
        // In the expanded layout the bottom bar is collapsed to height 0.
        if (topBarLayoutParams.height == topBarHeight && bottomBarLayoutParams.height == 0) {
            setWebViewMargins(webView, topBarHeight, 0);
            return;
        }

        // Added to the player height to form the bottom-margin target; it is zero in this layout.
        int bottomOffset = 0;

        ArrayList<ValueAnimator> animatorList = new ArrayList<>();
        // Animates from the live height to the target. The listener writes into the same params
        // object the view holds, so a requestLayout is enough and no setLayoutParams call is
        // needed.
        ValueAnimator animatorTopBarHeight = ValueAnimator.ofInt(
                topBarLayoutParams.height, topBarHeight);
        animatorTopBarHeight.addUpdateListener(topBarLP ->
                updateTopBarHeightForExpandSmartphone(topBarLayoutParams, animatorTopBarHeight));
        animatorList.add(animatorTopBarHeight);

        ValueAnimator animatorBottomBarHeight = ValueAnimator.ofInt(
                bottomBarLayoutParams.height, 0
        );
        animatorBottomBarHeight.addUpdateListener(bottomBarLP ->
                updateBottomBarHeightForExpandSmartphone(bottomBarLayoutParams, animatorBottomBarHeight));
        animatorList.add(animatorBottomBarHeight);

        // Animate webview margins.
        if (webView != null) {
            // The cast requires the content view's parent to supply MarginLayoutParams; any other
            // params type throws ClassCastException.
            ViewGroup.MarginLayoutParams webViewLayoutParams =
                    (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            ValueAnimator animatorTopMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.topMargin, topBarHeight);
            animatorTopMargin.addUpdateListener(topMargin ->
                    updateWebViewTopMarginForExpandSmartphone(webViewLayoutParams, animatorTopMargin));
            animatorList.add(animatorTopMargin);

            ValueAnimator animatorBottomMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.bottomMargin, currentPlayerHeight() + bottomOffset);
            animatorBottomMargin.addUpdateListener(
                    v -> updateWebViewBottomMarginForExpandSmartphone(webViewLayoutParams, animatorBottomMargin));
            animatorList.add(animatorBottomMargin);
        }

        if (mTopBarSubtitleText != null) {
            // The subtitle fade runs on its own ViewPropertyAnimator outside the set, so it
            // affects neither isRunning nor mLastAnimationEnd.
            mTopBarSubtitleText.animate().alpha(1).setDuration(300).start();
        }

        // The small header fades out and becomes GONE at the end, while the big header becomes
        // VISIBLE at the start and fades in.
        setupHeader(mSmallHeader, false);
        setupHeader(mBigHeader, true);

        ValueAnimator[] animators = animatorList.toArray(new ValueAnimator[animatorList.size()]);
        // A new set is built because playTogether adds nodes to a set, so reusing the old one
        // would replay stale animators. Assigning the field also makes this set the one the
        // isRunning gates check.
        animatorExpandingSet = setupAnimatorSet();
        animatorExpandingSet.playTogether(animators);
        animatorExpandingSet.start();
    }

    /**
     * Follows the same sequence as expandSmartphoneTopBar, with the same targets, but leaves all
     * headers untouched.
     */
    private void expandTabletTopBar() {
        if (animatorExpandingSet.isRunning() || animatorDeflatingSet.isRunning()) {
            return;
        }
        int topBarHeight = getTopBarHeight(isProgressVisible());
        if (System.currentTimeMillis() - mLastAnimationEnd < 100) {
            setWebViewMargins(webView, topBarHeight, 0);
            return;
        }

        // top bar
        ViewGroup.LayoutParams topBarLayoutParams = mTopBar.getLayoutParams();
        // bottom bar
        ViewGroup.LayoutParams bottomBarLayoutParams = mBottomBar.getLayoutParams();
        if (topBarLayoutParams.height == topBarHeight && bottomBarLayoutParams.height == 0) {
            setWebViewMargins(webView, topBarHeight, 0);
            return;
        }

        int bottomOffset = 0;

        ArrayList<ValueAnimator> animatorList = new ArrayList<>();
        ValueAnimator animatorTopBarHeight = ValueAnimator.ofInt(
                topBarLayoutParams.height, topBarHeight);
        animatorTopBarHeight.addUpdateListener(topBarLP ->
                updateTopBarHeightForExpandTablet(topBarLayoutParams, animatorTopBarHeight));
        animatorList.add(animatorTopBarHeight);

        ValueAnimator animatorBottomBarHeight = ValueAnimator.ofInt(
                bottomBarLayoutParams.height, 0
        );
        animatorBottomBarHeight.addUpdateListener(bottomBarLP ->
                updateBottomBarHeightForExpandTablet(bottomBarLayoutParams, animatorBottomBarHeight));
        animatorList.add(animatorBottomBarHeight);

        // Animate webview margins.
        if (webView != null) {
            ViewGroup.MarginLayoutParams webViewLayoutParams =
                    (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            ValueAnimator animatorTopMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.topMargin, topBarHeight);
            animatorTopMargin.addUpdateListener(topMargin ->
                    updateWebViewTopMarginForExpandTablet(webViewLayoutParams, animatorTopMargin));
            animatorList.add(animatorTopMargin);

            ValueAnimator animatorBottomMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.bottomMargin, currentPlayerHeight() + bottomOffset);
            animatorBottomMargin.addUpdateListener(
                    v -> updateWebViewBottomMarginForExpandTablet(webViewLayoutParams, animatorBottomMargin));
            animatorList.add(animatorBottomMargin);
        }

        if (mTopBarSubtitleText != null) {
            mTopBarSubtitleText.animate().alpha(1).setDuration(300).start();
        }

        ValueAnimator[] animators = animatorList.toArray(new ValueAnimator[animatorList.size()]);
        animatorExpandingSet = setupAnimatorSet();
        animatorExpandingSet.playTogether(animators);
        animatorExpandingSet.start();
    }

    /**
     * Same gating and snapping as the expand path, but the top target is the deflated height. The
     * bottom bar still collapses to 0, the subtitle fades out, and the small header replaces the
     * big one.
     */
    private void shrinkSmartphoneTopBar() {
        if (animatorDeflatingSet.isRunning() || animatorExpandingSet.isRunning()) {
            return;
        }
        // Example: with dummy 24, deflated 40 and no progress bar, the top bar and top margin
        // animate toward 64.
        int topBarHeight = getTopBarDeflatedHeight(isProgressVisible());

        if (System.currentTimeMillis() - mLastAnimationEnd < 100) {
            setWebViewMargins(webView, topBarHeight, 0);
            return;
        }

        // top bar
        ViewGroup.LayoutParams topBarLayoutParams = mTopBar.getLayoutParams();
        // bottom bar
        ViewGroup.LayoutParams bottomBarLayoutParams = mBottomBar.getLayoutParams();
        if (topBarLayoutParams.height == topBarHeight && bottomBarLayoutParams.height == 0) {
            setWebViewMargins(webView, topBarHeight, 0);
            return;
        }

        ArrayList<ValueAnimator> animatorList = new ArrayList<>();
        ValueAnimator animatorTopBarHeight = ValueAnimator.ofInt(
                topBarLayoutParams.height, topBarHeight);
        animatorTopBarHeight.addUpdateListener(topBarLP ->
                updateTopBarHeightForShrinkSmartphone(topBarLayoutParams, animatorTopBarHeight));
        animatorList.add(animatorTopBarHeight);

        ValueAnimator animatorBottomBarHeight = ValueAnimator.ofInt(
                bottomBarLayoutParams.height, 0
        );
        animatorBottomBarHeight.addUpdateListener(bottomBarLP ->
                updateBottomBarHeightForShrinkSmartphone(bottomBarLayoutParams, animatorBottomBarHeight));
        animatorList.add(animatorBottomBarHeight);

        // Animate webview margins.
        if (webView != null) {
            ViewGroup.MarginLayoutParams webViewLayoutParams =
                    (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            ValueAnimator animatorTopMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.topMargin, topBarHeight);
            animatorTopMargin.addUpdateListener(topMargin ->
                    updateWebViewTopMarginForShrinkSmartphone(webViewLayoutParams, animatorTopMargin));
            animatorList.add(animatorTopMargin);

            ValueAnimator animatorBottomMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.bottomMargin, 0 + currentPlayerHeight());
            animatorBottomMargin.addUpdateListener(
                    topBarLP -> updateWebViewBottomMarginForShrinkSmartphone(webViewLayoutParams, animatorBottomMargin));
            animatorList.add(animatorBottomMargin);
        }

        if (mTopBarSubtitleText != null) {
            mTopBarSubtitleText.animate().alpha(0).setDuration(300).start();
        }

        setupHeader(mSmallHeader, true);
        setupHeader(mBigHeader, false);

        ValueAnimator[] animators = animatorList.toArray(new ValueAnimator[animatorList.size()]);
        // Stored in the deflating field, so a later expand or show request is dropped until this
        // set finishes.
        animatorDeflatingSet = setupAnimatorSet();
        animatorDeflatingSet.playTogether(animators);
        animatorDeflatingSet.start();
    }

    private void shrinkTabletTopBar() {
    }

    /**
     * Article-bar transitions are also stored in animatorExpandingSet, so this returns true during
     * them as well as during expansion.
     */
    public boolean expandingSetAnimationRunning() {
        return animatorExpandingSet.isRunning();
    }

    /**
     * ofInt yields Integer values, hence the cast. Each update writes the frame's value into the
     * shared params and requests a layout pass so the new height is applied.
     */
    private void updateTopBarHeightForExpandSmartphone(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mTopBar.requestLayout();
    }

    private void updateTopBarHeightForExpandTablet(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mTopBar.requestLayout();
    }

    private void updateTopBarHeightForShrinkSmartphone(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mTopBar.requestLayout();
    }

    /**
     * The top target is the dummy bar plus optional progress plus the article-bar dimension. The
     * bottom bar grows to the player bottom-bar height, and the content bottom margin becomes that
     * height plus the player height.
     */
    private void showSmartphoneArticleTopBar() {
        if (animatorExpandingSet.isRunning() || animatorDeflatingSet.isRunning()) {
            return;
        }
        // Example: dummy 24, progress 0 and article bar 56 give 80. With a bottom bar of 48 and a
        // player height of 0, the bottom margin target is 48.
        int topBarHeight = getDimension(R.dimen.player_dummy_bar_height) +
                getProgressBarHeight(isProgressVisible()) +
                getDimension(R.dimen.player_article_top_bar_height);
        int playerBottomBarHeight = getDimension(R.dimen.player_bottom_bar_height);

        if (System.currentTimeMillis() - mLastAnimationEnd < 100) {
            setWebViewMargins(webView, topBarHeight, playerBottomBarHeight);
            return;
        }

        if (animatorDeflatingSet.isRunning()) {
            animatorDeflatingSet.cancel();
        }

        ViewGroup.LayoutParams topBarLayoutParams = mTopBar.getLayoutParams();
        ViewGroup.LayoutParams bottomBarLayoutParams = mBottomBar.getLayoutParams();
        // The bars count as already in place only when both match their targets; then only the
        // margins are snapped.
        if (topBarLayoutParams.height == topBarHeight
                && bottomBarLayoutParams.height == playerBottomBarHeight) {
            setWebViewMargins(webView, topBarHeight, playerBottomBarHeight);
            return;
        }

        ArrayList<ValueAnimator> animatorList = new ArrayList<>();
        ValueAnimator animatorTopBarHeight = ValueAnimator.ofInt(
                topBarLayoutParams.height, topBarHeight);
        animatorTopBarHeight.addUpdateListener(topBarLP ->
                updateTopBarHeightForShowSmartphone(topBarLayoutParams, animatorTopBarHeight));
        animatorList.add(animatorTopBarHeight);

        ValueAnimator animatorBottomBarHeight = ValueAnimator.ofInt(
                bottomBarLayoutParams.height, playerBottomBarHeight);
        animatorBottomBarHeight.addUpdateListener(bottomBarLP ->
                updateBottomBarHeightForShowSmartphone(bottomBarLayoutParams, animatorBottomBarHeight));
        animatorList.add(animatorBottomBarHeight);

        if (webView != null) {
            ViewGroup.MarginLayoutParams webViewLayoutParams =
                    (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            ValueAnimator animatorTopMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.topMargin, topBarHeight);
            animatorTopMargin.addUpdateListener(topMargin -> {
                updateWebViewTopMarginForShowSmartphone(webViewLayoutParams, animatorTopMargin);
            });
            animatorList.add(animatorTopMargin);

            ValueAnimator animatorBottomMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.bottomMargin,
                    playerBottomBarHeight + currentPlayerHeight());
            animatorBottomMargin.addUpdateListener(bottomMargin -> {
                updateWebViewBottomMarginForShowSmartphone(webViewLayoutParams, animatorBottomMargin);
            });
            animatorList.add(animatorBottomMargin);
        }
        if (mTopBarSubtitleText != null) {
            mTopBarSubtitleText.animate().alpha(0).setDuration(300).start();
        }

        // Only the article header fades in here; the small and big headers keep whatever alpha and
        // visibility they last had.
        setupHeader(mArticleHeader, true);

        ValueAnimator[] animators = animatorList.toArray(new ValueAnimator[animatorList.size()]);
        // Kept in the expanding field, so expandingSetAnimationRunning also reports this
        // transition.
        animatorExpandingSet = setupAnimatorSet();
        animatorExpandingSet.playTogether(animators);
        animatorExpandingSet.start();
    }

    /**
     * Like the smartphone version, but the heights come straight from the article-bar and
     * bottom-bar dimensions, with no dummy bar or progress height. The snap window is 200 ms
     * instead of 100, and no header is faded.
     */
    private void showTabletArticleTopBar() {
        if (animatorExpandingSet.isRunning() || animatorDeflatingSet.isRunning()) {
            return;
        }
        if (System.currentTimeMillis() - mLastAnimationEnd < 200) {
            setWebViewMargins(webView,
                    activity.getResources().getDimensionPixelSize(R.dimen.player_article_top_bar_height),
                    activity.getResources().getDimensionPixelSize(R.dimen.player_bottom_bar_height));
            return;
        }

        if (animatorDeflatingSet.isRunning()) {
            animatorDeflatingSet.cancel();
        }

        ViewGroup.LayoutParams topBarLayoutParams = mTopBar.getLayoutParams();
        ViewGroup.LayoutParams bottomBarLayoutParams = mBottomBar.getLayoutParams();
        // Both bars must already match their dimensions before the animation is skipped; a
        // mismatch in either one rebuilds all animators.
        if (topBarLayoutParams.height == activity.getResources()
                .getDimensionPixelSize(R.dimen.player_article_top_bar_height)
                && bottomBarLayoutParams.height == activity.getResources()
                .getDimensionPixelSize(R.dimen.player_bottom_bar_height)) {
            setWebViewMargins(webView,
                    activity.getResources().getDimensionPixelSize(R.dimen.player_article_top_bar_height),
                    activity.getResources().getDimensionPixelSize(R.dimen.player_bottom_bar_height));
            return;
        }

        ArrayList<ValueAnimator> animatorList = new ArrayList<>();

        ValueAnimator animatorTopBarHeight = ValueAnimator.ofInt(
                topBarLayoutParams.height,
                activity.getResources()
                        .getDimensionPixelSize(R.dimen.player_article_top_bar_height));
        animatorTopBarHeight.addUpdateListener(topBarLP ->
                updateTopBarHeightForShowTablet(topBarLayoutParams, animatorTopBarHeight));
        animatorList.add(animatorTopBarHeight);

        ValueAnimator animatorBottomBarHeight = ValueAnimator.ofInt(
                bottomBarLayoutParams.height,
                activity.getResources()
                        .getDimensionPixelSize(R.dimen.player_bottom_bar_height));
        animatorBottomBarHeight.addUpdateListener(bottomBarLP ->
                updateBottomBarHeightForShowTablet(bottomBarLayoutParams, animatorBottomBarHeight));
        animatorList.add(animatorBottomBarHeight);

        if (webView != null) {
            ViewGroup.MarginLayoutParams webViewLayoutParams =
                    (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            ValueAnimator animatorTopMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.topMargin,
                    activity.getResources()
                            .getDimensionPixelSize(R.dimen.player_article_top_bar_height));
            animatorTopMargin.addUpdateListener(topMargin -> {
                updateWebViewTopMarginForShowTablet(webViewLayoutParams, animatorTopMargin);
            });
            animatorList.add(animatorTopMargin);

            // The bottom target adds the player height to the bottom-bar dimension, matching what
            // setWebViewMargins applies in the snap paths above.
            ValueAnimator animatorBottomMargin = ValueAnimator.ofInt(
                    webViewLayoutParams.bottomMargin,
                    activity.getResources()
                            .getDimensionPixelSize(R.dimen.player_bottom_bar_height)
                            + currentPlayerHeight());
            animatorBottomMargin.addUpdateListener(bottomMargin -> {
                updateWebViewBottomMarginForShowTablet(webViewLayoutParams, animatorBottomMargin);
            });
            animatorList.add(animatorBottomMargin);
        }

        if (mTopBarSubtitleText != null) {
            mTopBarSubtitleText.animate().alpha(0).setDuration(300).start();
        }

        ValueAnimator[] animators = animatorList.toArray(new ValueAnimator[animatorList.size()]);
        animatorExpandingSet = setupAnimatorSet();
        animatorExpandingSet.playTogether(animators);
        animatorExpandingSet.start();
    }

    /**
     * Same per-frame write and layout request as the other top-bar updaters, applied to the
     * article-bar transition.
     */
    private void updateTopBarHeightForShowSmartphone(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mTopBar.requestLayout();
    }

    private void updateTopBarHeightForShowTablet(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mTopBar.requestLayout();
    }

    // Bottom bar methods.

    private void updateBottomBarHeightForExpandSmartphone(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mBottomBar.requestLayout();
    }

    private void updateBottomBarHeightForExpandTablet(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mBottomBar.requestLayout();
    }

    private void updateBottomBarHeightForShrinkSmartphone(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mBottomBar.requestLayout();
    }

    private void updateBottomBarHeightForShowSmartphone(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mBottomBar.requestLayout();
    }

    private void updateBottomBarHeightForShowTablet(ViewGroup.LayoutParams params, ValueAnimator anim) {
        params.height = (Integer) anim.getAnimatedValue();
        mBottomBar.requestLayout();
    }

    // Webview methods.
    private void updateWebViewTopMarginForExpandSmartphone(ViewGroup.MarginLayoutParams params, ValueAnimator anim) {
        params.topMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    private void updateWebViewTopMarginForExpandTablet(ViewGroup.MarginLayoutParams params, ValueAnimator anim) {
        params.topMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    private void updateWebViewTopMarginForShrinkSmartphone(
            ViewGroup.MarginLayoutParams params, ValueAnimator anim) {
        params.topMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    private void updateWebViewTopMarginForShowSmartphone(ViewGroup.MarginLayoutParams params,
                                                         ValueAnimator anim) {
        params.topMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    private void updateWebViewTopMarginForShowTablet(ViewGroup.MarginLayoutParams params,
                                                     ValueAnimator anim) {
        params.topMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    /**
     * The bottom margin moves toward the player height plus the layout's offset, read once when
     * the animator was created.
     */
    private void updateWebViewBottomMarginForExpandSmartphone(ViewGroup.MarginLayoutParams params,
                                                              ValueAnimator anim) {
        params.bottomMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    private void updateWebViewBottomMarginForExpandTablet(ViewGroup.MarginLayoutParams params,
                                                          ValueAnimator anim) {
        params.bottomMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    private void updateWebViewBottomMarginForShrinkSmartphone(
            ViewGroup.MarginLayoutParams params, ValueAnimator anim) {
        params.bottomMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    private void updateWebViewBottomMarginForShowSmartphone(ViewGroup.MarginLayoutParams params,
                                                            ValueAnimator anim) {
        params.bottomMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }

    }

    private void updateWebViewBottomMarginForShowTablet(
            ViewGroup.MarginLayoutParams params, ValueAnimator anim) {
        params.bottomMargin = (Integer) anim.getAnimatedValue();
        if (webView != null) {
            webView.requestLayout();
        }
    }

    // Animations methods

    @SuppressWarnings("SameParameterValue")
    private void setWebViewMargins(View webView, int topMargin, int bottomOffset) {
        if (webView != null) {
            ViewGroup.MarginLayoutParams webViewLayoutParams =
                    (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            if (webViewLayoutParams.topMargin != topMargin
                    || webViewLayoutParams.bottomMargin != currentPlayerHeight() + bottomOffset) {
                webViewLayoutParams.topMargin = topMargin;
                webViewLayoutParams.bottomMargin = currentPlayerHeight() + bottomOffset;
                webView.setLayoutParams(webViewLayoutParams);
            }
        }
    }

    /**
     * The fade runs for the shared duration. HeaderFadeListener sets VISIBLE at the start of a
     * fade-in so it can be seen, and GONE at the end of a fade-out. setListener replaces any
     * listener left from an earlier fade of the same view.
     */
    private void setupHeader(View header, boolean show) {
        header.animate().alpha(show ? 1 : 0).setDuration(TOP_BAR_ANIM_TIME_IN_MS)
                .setListener(new HeaderFadeListener(show, header)).start();
    }

    /**
     * Wraps the view in a ShowViewRunnable, which sets alpha to 0 before making the view visible.
     */
    private Runnable showViewRunnable(View header) {
        return new ShowViewRunnable(header);
    }

    /**
     * Wraps the view in a HideViewRunnable, which makes the view INVISIBLE.
     */
    private Runnable hideViewRunnable(View view) {
        return new HideViewRunnable(view);
    }

    // Utils

    private int getDimension(int id) {
        // getDimensionPixelSize converts the dimension to whole pixels by rounding, and keeps any
        // non-zero size at least one pixel.
        return activity.getResources().getDimensionPixelSize(id);
    }

    /**
     * Delegates to HtmlActivity's isWoche; any other activity type, or a null activity, yields
     * false.
     */
    private boolean isWoche() {
        return activity != null && activity instanceof HtmlActivity &&
                ((HtmlActivity) activity).isWoche();
    }

    /**
     * Asks HtmlActivity or PdfArticleActivity, whichever the activity is; any other type yields
     * false.
     */
    private boolean isTabletUi() {
        if (activity != null && activity instanceof HtmlActivity) {
            return ((HtmlActivity) activity).isTabletUi();
        }
        if (activity != null && activity instanceof PdfArticleActivity) {
            return ((PdfArticleActivity) activity).isTabletUi();
        }
        return false;
    }

    /**
     * Empty callbacks, so subclasses such as HeaderFadeListener override only the events they
     * need.
     */
    static class NoOpAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationEnd(@NonNull Animator animation) {

        }

        @Override
        public void onAnimationRepeat(@NonNull Animator animation) {

        }

        @Override
        public void onAnimationStart(@NonNull Animator animation) {

        }

        @Override
        public void onAnimationCancel(@NonNull Animator animation) {

        }
    }

}
