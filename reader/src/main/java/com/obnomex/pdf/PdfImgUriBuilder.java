package com.obnomex.pdf;

import android.graphics.Rect;

import com.obnomex.p4p.model.Issue;

public class PdfImgUriBuilder {
	
	protected StringBuilder mSb;
	
	/**
	 * Set by absSize or fitSize; both overwrite the same three fields, so the later call wins.
	 */
	protected String mRenderSpecPreffix;
	protected int mPageWidth;
	protected int mPageHeight;
	/**
	 * Stays true unless patch() is called, so the URI ends in "full/". There is no setter back to
	 * full page.
	 */
	protected boolean mFullPagePatch = true;
	protected int mPatchLeft;
	protected int mPatchTop;
	protected int mPatchRight;
	protected int mPatchBottom;
	/**
	 * Defaults to 0, so build() without withRawPage() addresses the first raw page.
	 */
	protected int mRawPageIdx;
	
	protected final static String RENDER_SPEC_PREFIX_ABSOLUTE_SIZE = "abs:";
	protected final static String RENDER_SPEC_PREFIX_FIT_SIZE = "fit:";
	protected final static String TILE_SPEC_FULL = "full/";
	
	//-----------------------------
	
	public static PdfImgUriBuilder newThumb(Issue ip, boolean preview) {
		return newThumb(ip.getId(), preview);
	}
	
	public static PdfImgUriBuilder newTile(Issue ip, boolean preview) {
		return newTile(ip.getId(), preview);
	}
	
	//-----------------------------
	
	protected PdfImgUriBuilder() {
		super();
	}
	
	//-----------------------------
	
	public PdfImgUriBuilder absSize(int width, int height) {
		mRenderSpecPreffix = RENDER_SPEC_PREFIX_ABSOLUTE_SIZE;
		mPageWidth = width;
		mPageHeight = height;
		return this;
	}
	
	//-----------------------------
	
	public String build() {
		// Marks where the factory prefix ends, so the per-call suffix can be cut off again
		// afterwards.
		final int baseLen = mSb.length();
		mSb.append(mRawPageIdx);	mSb.append('/');
		mSb.append(mRenderSpecPreffix);
		mSb.append(mPageWidth);		mSb.append(':');
		mSb.append(mPageHeight);		mSb.append('/');
		if (mFullPagePatch) {
			mSb.append(TILE_SPEC_FULL);
		} else {
			// Patch edges are written in left:top:right:bottom order, so patch(0, 0, 256, 256)
			// yields "0:0:256:256/".
			mSb.append(mPatchLeft);		mSb.append(':');
			mSb.append(mPatchTop);		mSb.append(':');
			mSb.append(mPatchRight);		mSb.append(':');
			mSb.append(mPatchBottom);		mSb.append('/');
		}
		final String uri = mSb.toString();
		// Restoring the prefix lets one builder produce several URIs; without it each call would
		// append onto the previous URI.
		mSb.setLength(baseLen);
		return uri;
	}
	
	//-----------------------------
	
	public PdfImgUriBuilder fitSize(int width, int height) {
		mRenderSpecPreffix = RENDER_SPEC_PREFIX_FIT_SIZE;
		mPageWidth = width;
		mPageHeight = height;
		return this;
	}
	
	//-----------------------------
	
	public  PdfImgUriBuilder patch(int left, int top, int right, int bottom) {
		mFullPagePatch = false;
		mPatchLeft = left;
		mPatchTop = top;
		mPatchRight = right;
		mPatchBottom = bottom;
		return this;
	}
	
	//-----------------------------
	
	public PdfImgUriBuilder withRawPage(int ridx) {
		mRawPageIdx = ridx;
		return this;
	}
	
	//-----------------------------
	
	public static PdfImgUriBuilder newThumb(int issueID, boolean preview) {
		PdfImgUriBuilder b = new PdfImgUriBuilder();
		// Thumb and tile URIs differ only in this first path segment.
		b.mSb = new StringBuilder("pdf://thumb/");
		b.mSb.append(issueID);
		if (preview) {
			b.mSb.append(".preview.zip");
		}
		b.mSb.append('/');
		return b;
	}
	
	//-----------------------------
	
	public static PdfImgUriBuilder newTile(int issueID, boolean preview) {
		PdfImgUriBuilder b = new PdfImgUriBuilder();
		b.mSb = new StringBuilder("pdf://tile/");
		b.mSb.append(issueID);
		if (preview) {
			b.mSb.append(".preview.zip");
		}
		b.mSb.append('/');
		return b;
	}

	//-----------------------------

	public PdfImgUriBuilder patch(Rect rect) {
		// The Rect's edges are passed as coordinates, not as a width and height.
		return patch(rect.left, rect.top, rect.right, rect.bottom);
	}
}
