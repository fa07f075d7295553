/*
 * Scales a view's pixel dimensions (measure-spec sizes, margins, padding, text size) in proportion
 * to the current screen versus a reference device whose portrait and landscape width and height
 * come from an integer array resource, optionally replaced per view by the dsSourceDeviceDef
 * attribute. Each dimension kind has a bit: if it is set in the height flags the value scales by
 * screen height, else if set in the width flags it scales by width, else it is unchanged. With no
 * reference array the display metrics stay null and every scale method returns its input.
 * updateConfiguration replaces the metrics and orientation that all scaling reads.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4plib.R;

public class DimenScaler {

	/**
	 * Taken from elements 0–3 of the reference array: portrait width, portrait height, landscape
	 * width, landscape height.
	 */
	protected int mSrcDevWidthPort;
	protected int mSrcDevHeightPort;
	protected int mSrcDevWidthLand;
	protected int mSrcDevHeightLand;
	
	protected DisplayMetrics mDisplayMetrics;
	protected Configuration mConfiguration;

	/**
	 * When create gets no attributes both stay 0, so scaleDimensionPx leaves every value unchanged
	 * even with a reference device.
	 */
	protected int mScaleByWidthFlags;
	protected int mScaleByHeightFlags;
	
	private static final int NONE = (0);
	/**
	 * Covers all 24 low bits, so it includes every kind bit below.
	 */
	private static final int ALL = (0xffffff);
	private static final int WIDTH = (1 << 0);
	private static final int HEIGHT = (1 << 1);
	private static final int PAD_LEFT = (1 << 2);
	private static final int PAD_RIGHT = (1 << 4);
	private static final int PAD_TOP = (1 << 3);
	private static final int PAD_BOTTOM = (1 << 5);
	private static final int MARGIN_LEFT = (1 << 6);
	private static final int MARGIN_RIGHT = (1 << 8);
	private static final int MARGIN_TOP = (1 << 7);
	private static final int MARGIN_BOTTOM = (1 << 9);
	private static final int TEXT_SIZE = (1 << 10);
	
	public static final String TAG = "testDS";
	public static final boolean DBG = false;

	/**
	 * Captured on the first setupLayoutParams call so later calls scale from the unscaled margins
	 * instead of compounding.
	 */
	int[] originalMargins;

	public static DimenScaler create(Context ctx, View v) {
		return create(ctx, v, null);
	}

	/**
	 * The app-wide array is the default; an attribute pointing to another array overrides it, and
	 * if that array is empty the result is unscaled even when the default exists.
	 */
	public static DimenScaler create(Context ctx, View v, AttributeSet attrs) {
		DimenScaler res = new DimenScaler();
		
		Resources rr = ctx.getResources();
		int[] def_srcs_res = rr.getIntArray(R.array.dsSourceDeviceDef);
		if (def_srcs_res.length == 0) {
			def_srcs_res = null;
		}
		
		int[] devdef = def_srcs_res;
		if ((attrs != null)) {
			TypedArray arr = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.View, 0, 0);
			int ID = arr.getResourceId(R.styleable.View_dsSourceDeviceDef, 0);
			
			if (ID != 0) {
				devdef = rr.getIntArray(ID);
				if (devdef.length == 0) { devdef = null; }
				
			} 

			// Absent attributes mean scale everything by width and nothing by height.
			res.mScaleByWidthFlags = arr.getInteger(R.styleable.View_dsScaleByWidth, ALL);
			res.mScaleByHeightFlags = arr.getInteger(R.styleable.View_dsScaleByHeight, NONE);
			
			arr.recycle();
		}
		
		// Leaving the metrics null makes every scale method return its input.
		if (devdef == null) return res;
		
		res.mDisplayMetrics = rr.getDisplayMetrics();
		res.mConfiguration = rr.getConfiguration();
		
		res.mSrcDevWidthPort = devdef[0];
		res.mSrcDevHeightPort = devdef[1];
		res.mSrcDevWidthLand = devdef[2];
		res.mSrcDevHeightLand = devdef[3];
		
		return res;
	}


	/**
	 * Any orientation other than landscape uses the portrait reference. Example: px 100,
	 * heightPixels 1920, reference 1280 gives 150; multiplying before dividing keeps precision,
	 * then truncates.
	 */
	public int scaleByHeight(int px) {
		if ((mConfiguration == null) || (mDisplayMetrics == null)) return px;
		
		if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			return (px * mDisplayMetrics.heightPixels) / (mSrcDevHeightPort);
		} else {
			return (px * mDisplayMetrics.heightPixels) / (mSrcDevHeightLand);
		}
	}

	public float scaleByHeightF(float px) {
		if ((mConfiguration == null) || (mDisplayMetrics == null)) return px;
		
		if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			return (px * mDisplayMetrics.heightPixels) / (mSrcDevHeightPort);
		} else {
			return (px * mDisplayMetrics.heightPixels) / (mSrcDevHeightLand);
		}
	}


	public int scaleByWidth(int px) {
		if ((mConfiguration == null) || (mDisplayMetrics == null)) { 
			return px;
		}
		
		if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			return (px * mDisplayMetrics.widthPixels) / (mSrcDevWidthPort);
		} else {
			return (px * mDisplayMetrics.widthPixels) / (mSrcDevWidthLand);
		}
	}

	public float scaleByWidthF(float px) {
		if ((mConfiguration == null) || (mDisplayMetrics == null)) { 
			return px;
		}
		
		if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			return (px * mDisplayMetrics.widthPixels) / (mSrcDevWidthPort);
		} else {
			return (px * mDisplayMetrics.widthPixels) / (mSrcDevWidthLand);
		}
	}
	
	/**
	 * Every bit of type must be set in a flag set; height takes priority. Example: MARGIN_TOP with
	 * default flags (width ALL, height NONE) is scaled by width.
	 */
	public int scaleDimensionPx(int px, int type) {
		if ((mScaleByHeightFlags & type) == type) {
			return scaleByHeight(px);
		} else if ((mScaleByWidthFlags & type) == type) {
			return scaleByWidth(px);
		}
		
		return px;
	}

	public float scaleDimensionPxF(float px, int type) {
		if ((mScaleByHeightFlags & type) == type) {
			return scaleByHeightF(px);
		} else if ((mScaleByWidthFlags & type) == type) {
			return scaleByWidthF(px);
		}
		
		return px;
	}
	
	/**
	 * Only exact layout heights are scaled; FILL_PARENT and WRAP_CONTENT specs pass through. The
	 * spec's size is scaled and its mode kept.
	 */
	public int setupHeightMeasureSpec(View v, int origHeightMeasuredSpec) {
		int p = origHeightMeasuredSpec;

		if ((v.getLayoutParams().height != android.view.ViewGroup.LayoutParams.FILL_PARENT)
				&& (v.getLayoutParams().height != android.view.ViewGroup.LayoutParams.WRAP_CONTENT)) {
			int hm = View.MeasureSpec.getMode(origHeightMeasuredSpec);
			int wh = View.MeasureSpec.getSize(origHeightMeasuredSpec);
			int dt = scaleDimensionPx(wh, HEIGHT);
			if (dt != wh) {
				p = View.MeasureSpec.makeMeasureSpec(dt, hm);
			}
		}

		return p;
	}

	public void setupLayoutParams(View v) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

			if (originalMargins == null) {
				originalMargins = new int[4];

				originalMargins[0] = p.leftMargin;
				originalMargins[1] = p.topMargin;
				originalMargins[2] = p.rightMargin;
				originalMargins[3] = p.bottomMargin;
			}

			p.setMargins(
					scaleDimensionPx(originalMargins[0], MARGIN_LEFT),
					scaleDimensionPx(originalMargins[1], MARGIN_TOP),
					scaleDimensionPx(originalMargins[2], MARGIN_RIGHT),
					scaleDimensionPx(originalMargins[3], MARGIN_BOTTOM)
					);
		}
	}

	/**
	 * Reads the view's current padding, so each call scales already scaled values again. Relative
	 * padding scales start with the PAD_LEFT bit and end with the PAD_RIGHT bit.
	 */
	public void setupPaddingScaled(View v) {
		int l = scaleDimensionPx(v.getPaddingLeft(), PAD_LEFT);
		int t = scaleDimensionPx(v.getPaddingTop(), PAD_TOP);
		int r = scaleDimensionPx(v.getPaddingRight(), PAD_RIGHT);
		int b = scaleDimensionPx(v.getPaddingBottom(), PAD_BOTTOM);
		
		if (v.isPaddingRelative()) {
			int sl = scaleDimensionPx(v.getPaddingStart(), PAD_LEFT);
			int sr = scaleDimensionPx(v.getPaddingEnd(), PAD_RIGHT);
			v.setPaddingRelative(sl, t, sr, b);
		} else {
			v.setPadding(l, t, r, b);
		}
	}

	/**
	 * getTextSize is in pixels, so the result is set back in pixel units to avoid applying density
	 * again; repeated calls compound.
	 */
	public void setupTextSizeScaled(TextView v) {
		float tsX = scaleDimensionPxF(v.getTextSize(), TEXT_SIZE);
		
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsX);
	}
	
	/**
	 * Same rule as setupHeightMeasureSpec, applied to width with the WIDTH bit.
	 */
	public int setupWidthMeasureSpec(View v, int origWidthMeasuredSpec) {
		int p = origWidthMeasuredSpec;

		if ((v.getLayoutParams().width != android.view.ViewGroup.LayoutParams.FILL_PARENT)
				&& (v.getLayoutParams().width != android.view.ViewGroup.LayoutParams.WRAP_CONTENT)) {
			
			int hm = View.MeasureSpec.getMode(origWidthMeasuredSpec);
			int wh = View.MeasureSpec.getSize(origWidthMeasuredSpec);
			int dt = scaleDimensionPx(wh, WIDTH); 
			if (dt != wh) {
				p = View.MeasureSpec.makeMeasureSpec(dt, hm);
			}
		}

		return p;
	}


	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("DimenScaler{");
		sb.append("mSrcDevWidthPort=").append(mSrcDevWidthPort);
		sb.append(", mSrcDevHeightPort=").append(mSrcDevHeightPort);
		sb.append(", mSrcDevWidthLand=").append(mSrcDevWidthLand);
		sb.append(", mSrcDevHeightLand=").append(mSrcDevHeightLand);
		sb.append(", mDisplayMetrics=").append(mDisplayMetrics);
		sb.append(", mConfiguration=").append(mConfiguration);
		sb.append(", mScaleByWidthFlags=").append(mScaleByWidthFlags);
		sb.append(", mScaleByHeightFlags=").append(mScaleByHeightFlags);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Later scale calls use these values; passing null for either turns scaling off.
	 */
	public void updateConfiguration(DisplayMetrics dm, Configuration c) {
		mDisplayMetrics = dm;
		mConfiguration = c;
	}
}
