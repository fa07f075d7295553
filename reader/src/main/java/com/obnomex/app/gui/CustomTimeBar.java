/*
 * Extends the stock player time bar so it also paints a circular marker for each chapter time over
 * the progress bar. The constructors call initChapters, which sets the marker paints, the marker
 * width and a horizontal inset from XML attributes or defaults. onLayout then turns that inset
 * into the progressBar rectangle, and drawChapters maps chapter times onto it. Overridden setters
 * keep their own copies of duration and position. The view listens to its own scrub events, so
 * that markers before the scrub point are coloured as played while the user drags.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Util;
import com.obnomex.app.R;

/**
 * A time bar that additionally draws chapter markers on top of the progress bar.
 */
public class CustomTimeBar extends DefaultTimeBar implements TimeBar.OnScrubListener
{
	/**
	 * The default width of chapter markers, in dips.
	 */
	public static final int DEFAULT_CHAPTER_MARKER_WIDTH_DP = 5;

	/**
	 * Unplayed and played marker paints; setUnplayedColor and setPlayedColor recolour them along
	 * with the bar.
	 */
	private Paint chapterMarkerPaint;
	private Paint playedChapterMarkerPaint;
	/**
	 * Marker diameter in pixels; drawChapters uses half of it as the circle radius, and a value of
	 * 0 turns markers off.
	 */
	private int chapterMarkerWidth;
	/**
	 * Half the largest scrubber size, rounded up; onLayout insets the marker track by this much on
	 * each side.
	 */
	private int scrubberPadding;

	/**
	 * Horizontal span that chapter times are mapped onto. It is set in onLayout and covers the
	 * full view height, so markers are centred vertically.
	 */
	private Rect progressBar = new Rect();

	/**
	 * Chapter start times in milliseconds; null means no markers are drawn.
	 */
	@Nullable
	private long[] mChaptersTimesMs = null;

	/**
	 * Copies of the values passed to setDuration and setPosition, which drawChapters reads.
	 */
	private long mDuration = C.TIME_UNSET;

	private long mPosition = 0;

	/**
	 * Scrub position reported by the listener callbacks; it is used instead of mPosition only
	 * while mScrubbing is true.
	 */
	private long mScrubbingPosition = 0;

	private boolean mScrubbing = false;

	public CustomTimeBar(Context context)
	{
		super(context);
		initChapters(context, null);
	}

	public CustomTimeBar(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		initChapters(context, attrs);
	}

	public CustomTimeBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initChapters(context, attrs);
	}

	public CustomTimeBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, @Nullable AttributeSet timebarAttrs)
	{
		super(context, attrs, defStyleAttr, timebarAttrs);
		initChapters(context, timebarAttrs);
	}

	/**
	 * Rounds half up, e.g. 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25, truncated to 14 px.
	 */
	private static int dpToPx(float displayDensity, int dp)
	{
		return (int) (dp * displayDensity + 0.5f);
	}

	private void drawChapters(Canvas c)
	{
		// Returning on a zero duration avoids dividing by zero in the x calculation.
		if (mChaptersTimesMs == null || chapterMarkerWidth == 0 || mDuration == 0)
			return;

		int halfWidth = chapterMarkerWidth / 2;

		// The played check compares against the unclamped chapter time. With position 2500 and
		// chapters 0, 1000, 2000, 3000 and 4000, the first three use the played paint and the last
		// two the unplayed one.
		long position = mScrubbing ? mScrubbingPosition : mPosition;

		for (int i = 0; i < mChaptersTimesMs.length; i++)
		{
			// Clamping keeps markers for out-of-range times at the bar's ends instead of outside
			// it.
			long time = Util.constrainValue(mChaptersTimesMs[i], 0, mDuration);
			// Example: bar 1000 px wide, duration 5000 and chapter at 2000 give 400, before the
			// bar's left edge is added.
			int x = (int) (progressBar.width() * time / mDuration);
			// The second clamp keeps x within the bar even if the product rounds past its width.
			x = progressBar.left + Math.min(progressBar.width(), Math.max(0, x));
			c.drawCircle(x, progressBar.top + progressBar.height() / 2, halfWidth, position > mChaptersTimesMs[i] ? playedChapterMarkerPaint : chapterMarkerPaint);
		}

	}

	private void initChapters(Context context, @Nullable AttributeSet attrs)
	{
		chapterMarkerPaint = new Paint();
		playedChapterMarkerPaint = new Paint();

		Resources res = context.getResources();
		float displayDensity = res.getDisplayMetrics().density;
		// Defaults in dp, replaced by the DefaultTimeBar scrubber size attributes when present;
		// they only feed the scrubberPadding calculation.
		int heightPx = dpToPx(displayDensity, 12);
		int lineHeightPx = dpToPx(displayDensity, 0);
		int touchTargetHeightPx = dpToPx(displayDensity, 16);
		int chapterMarkerWidth = dpToPx(displayDensity, DEFAULT_CHAPTER_MARKER_WIDTH_DP);
		Drawable scrubberDrawable = null;

		if (attrs != null)
		{
			// Both styleables are read from the same attribute set: marker settings from
			// CustomTimeBar, and scrubber sizes from DefaultTimeBar so the inset follows the
			// parent's sizing.
			TypedArray mainAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTimeBar, 0, 0);
			TypedArray extAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DefaultTimeBar, 0, 0);

			try
			{
				scrubberDrawable = extAttributes.getDrawable(R.styleable.DefaultTimeBar_scrubber_drawable);
				heightPx = extAttributes.getDimensionPixelSize(R.styleable.DefaultTimeBar_scrubber_enabled_size, heightPx);
				lineHeightPx = extAttributes.getDimensionPixelSize(R.styleable.DefaultTimeBar_scrubber_disabled_size, lineHeightPx);
				touchTargetHeightPx = extAttributes.getDimensionPixelSize(R.styleable.DefaultTimeBar_scrubber_dragged_size, touchTargetHeightPx);

				// These defaults are the same colours the no-attribute branch sets.
				int chapterMarkerColor = mainAttributes.getInt(R.styleable.CustomTimeBar_chapter_marker_color, 0x33FFFFFF);
				int chapterMarkerPlayedColor = mainAttributes.getInt(R.styleable.CustomTimeBar_played_chapter_marker_color, 0xFFFFFFFF);

				chapterMarkerPaint.setColor(chapterMarkerColor);
				playedChapterMarkerPaint.setColor(chapterMarkerPlayedColor);

				this.chapterMarkerWidth = mainAttributes.getDimensionPixelSize(R.styleable.CustomTimeBar_chapter_marker_width, chapterMarkerWidth);

			}
			finally
			{
				// Both arrays are recycled in finally so they are released even if reading an
				// attribute throws.
				mainAttributes.recycle();
				extAttributes.recycle();
			}
		}
		else
		{
			this.chapterMarkerWidth = chapterMarkerWidth;
			chapterMarkerPaint.setColor(0x33FFFFFF);
			playedChapterMarkerPaint.setColor(0xFFFFFFFF);
		}

		if (scrubberDrawable != null)
		{
			// A scrubber drawable takes precedence, e.g. a 24 px wide drawable gives (24 + 1) / 2
			// = 12 px of padding.
			scrubberPadding = (scrubberDrawable.getMinimumWidth() + 1) / 2;
		}
		else
		{
			// Example: 12, 0 and 16 dp at density 2 give 24, 0 and 32 px, so the padding is (32 +
			// 1) / 2 = 16 px.
			scrubberPadding = (Math.max(lineHeightPx, Math.max(heightPx, touchTargetHeightPx)) + 1) / 2;
		}

		// The layout editor gets sample data so markers show in previews; the listener is only
		// registered on a running device.
		if (isInEditMode())
		{
			setDuration(5000);
			setPosition(2500);
			setChaptersTimesMs(new long[] { 0, 1000, 2000, 3000, 4000 });
		}
		else
		{
			addListener(this);
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Markers are drawn after the superclass, so they appear on top of the bar.
		super.onDraw(canvas);
		canvas.save();
		drawChapters(canvas);
		canvas.restore();

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Inset by the view padding plus scrubberPadding on both sides, in view-local coordinates
		// (right - left is the view width).
		int progressLeft = this.getPaddingLeft() + scrubberPadding;
		int progressRight = right - left - this.getPaddingRight() - scrubberPadding;
		progressBar.set(progressLeft, 0, progressRight, bottom - top);
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Every scrub callback records the position and invalidates, so marker colours follow the
	 * finger during a drag.
	 */
	public void onScrubMove(TimeBar timeBar, long position)
	{
		mScrubbing = true;
		mScrubbingPosition = position;
		invalidate();
	}

	public void onScrubStart(TimeBar timeBar, long position)
	{
		mScrubbing = true;
		mScrubbingPosition = position;
		invalidate();
	}

	/**
	 * After the scrub ends, marker colours follow mPosition again until setPosition reports the
	 * new playback position.
	 */
	public void onScrubStop(TimeBar timeBar, long position, boolean canceled)
	{
		mScrubbing = false;
		mScrubbingPosition = position;
		invalidate();
	}

	/**
	 * The array is stored as passed, not copied, and the view is redrawn.
	 */
	public void setChaptersTimesMs(@Nullable long[] chaptersTimesMs)
	{
		this.mChaptersTimesMs = chaptersTimesMs;
		invalidate();
	}

	@Override
	public void setDuration(long duration)
	{
		mDuration = duration;
		super.setDuration(duration);
	}

	@Override
	public void setPlayedColor(@ColorInt int playedColor)
	{
		// Calling this after construction replaces the played marker colour that came from the
		// attribute.
		playedChapterMarkerPaint.setColor(playedColor);
		super.setPlayedColor(playedColor);
	}

	@Override
	public void setPosition(long position)
	{
		mPosition = position;
		super.setPosition(position);
	}

	@Override
	public void setUnplayedColor(@ColorInt int unplayedColor)
	{
		chapterMarkerPaint.setColor(unplayedColor);
		super.setUnplayedColor(unplayedColor);
	}
}
