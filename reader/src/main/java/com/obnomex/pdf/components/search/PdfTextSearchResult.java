package com.obnomex.pdf.components.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;

/**
 * a pdf text search result linked to a pdf page and (x,y) rect for match so it can be displayed on page view
 * 
 *
 */
public class PdfTextSearchResult {

	// global search result match draw paint
	private static Paint mSearchResultMarkPaint;

	
	// search phrase that produced this result
	private String mSearchedText;
	private String mResultText;
	
	private int mStartOffsetInPageText;
	// raw pdf page linked to this search result
	private PdfRawPage mRawPage;

	// text rects containing found text (one per each text section)
	private PdfTextRect[] mTextRects;

	public PdfTextSearchResult(String searchedText, int startOffsetInPageText, String resultText, PdfRawPage rawPage, PdfTextRect[] textRects) {
		// save params
		mSearchedText = searchedText;
		mStartOffsetInPageText = startOffsetInPageText;
		mResultText = resultText;
		mRawPage = rawPage;
		mTextRects = textRects;
	}

	/**
	 * draws result marks on the given canvas
	 * 
	 * @param canvas
	 * @param pageX
	 * @param pageY
	 * @param pageW
	 * @param pageH
	 */
	public void draw(Canvas canvas, float pageX, float pageY, float pageW, float pageH) {
		// check if paint already available
		if (mSearchResultMarkPaint == null) {
			// init paint with style
			mSearchResultMarkPaint = new Paint();
			mSearchResultMarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mSearchResultMarkPaint.setColor(((AppCompatActivity) PdfReaderActivity.get()).getResources().getColor(R.color.pdf_text_search_result_marked_text));
		}
		
		// draw marked areas 
		int endOffsetInPageTextSearched = mStartOffsetInPageText+mSearchedText.length();
		PdfTextRect rect;
		for(int i = 0; i < mTextRects.length; i++){
			rect = mTextRects[i];
			// calc draw sub start index and length (marks only searched part)
			int relSearchStartIndex = rect.offsetInPageText < mStartOffsetInPageText ? (mStartOffsetInPageText-rect.offsetInPageText) : 0;
			// Only a word running past the match end is cut. A word at 20 with match end 23 gives
			// length 3; other words are marked in full.
			int relSearchLength = rect.endOffsetInPageText() > endOffsetInPageTextSearched ? (endOffsetInPageTextSearched-rect.offsetInPageText) : rect.text.length();
			rect.drawRect(canvas, mSearchResultMarkPaint, relSearchStartIndex, relSearchLength, pageX, pageY, pageW, pageH);
		}
	}

	
	/**
	 * get raw page linked to this search result
	 * 
	 * @return
	 */
	public PdfRawPage getRawPage() {
		return mRawPage;
	}

	/**
	 * get part of page text containing result word(s)
	 * 
	 * @return
	 */
	public String getResultText() {
		return mResultText;
	}

	/**
	 * phrase searched by user which resulted in this result
	 * 
	 * @return
	 */
	public String getSearchedText() {
		return mSearchedText;
	}

	/**
	 * get rects of words matching input search in page; one per each word
	 * 
	 * @return
	 */
	public PdfTextRect[] getTextRects() {
		return mTextRects;
	}

}
