/*
 * Loads one page's word index from a JSON file holding "words", "pageWidth" and "pageHeight". It
 * builds a lowercase, space-joined text for matching, an original-case copy built word by word
 * alongside it, and one PdfTextRect per word that records where the word starts in that text.
 * Vertical coordinates are flipped against the page height, and any parse failure leaves empty
 * text and no words.
 */
package com.obnomex.pdf.components.search;

import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * pdf raw page word index manager: stores text position (x/y) for each word
 * 
 *
 */
public class PdfRawPageWordIndex {

	private static final String TEXT_FIELD = "t";
	private static final String X1 = "x1";
	private static final String Y1 = "y1";
	private static final String X2 = "x2";
	private static final String Y2 = "y2";

	
	public StringBuilder mText = new StringBuilder();
	public StringBuilder mTextUnchanged = new StringBuilder();
	public PdfTextRect[] mWords = null;

	
	
	
	

	

	/**
	 * load from file in json format
	 * 
	 * @param jsonFile
	 * 
	 * @return
	 */
	public static PdfRawPageWordIndex parseJsonFile(File jsonFile) {
		PdfRawPageWordIndex result = new PdfRawPageWordIndex();
		try {
			// parse json file
			String jsonData = TextUtils.loadTextFile(jsonFile);
			JSONObject jsMain = new JSONObject(jsonData);
			JSONArray jsWords = jsMain.getJSONArray("words");
			float pageWidth = (float) jsMain.getDouble("pageWidth");
			float pageHeight = (float) jsMain.getDouble("pageHeight");
			result.mWords = new PdfTextRect[jsWords.length()];
			for (int i = 0; i < jsWords.length(); i++) {
				JSONObject jsWord = jsWords.getJSONObject(i);
				String word = jsWord.getString(TEXT_FIELD);
				// lowercase spaced word sequence
				int offsetInRawWords = result.mText.length();
				result.mText.append(word.toLowerCase());
				result.mText.append(' ');
				result.mTextUnchanged.append(word);
				result.mTextUnchanged.append(' ');
				// word rect
				float x1 = Float.parseFloat(jsWord.getString(X1));
				float y1Raw = Float.parseFloat(jsWord.getString(Y1));
				float x2 = Float.parseFloat(jsWord.getString(X2));
				float y2Raw = Float.parseFloat(jsWord.getString(Y2));
				// With a pageHeight of 800, a raw y of 700 becomes 100; min and max then give top
				// <= bottom whichever corner came first.
				float y1 = pageHeight - y1Raw;
				float y2 = pageHeight - y2Raw;
				float top = Math.min(y1, y2);
				float bottom = Math.max(y1, y2);
				result.mWords[i] = new PdfTextRect(word, offsetInRawWords, pageWidth, pageHeight, x1, top, x2, bottom);
			}
		} catch (Throwable e) {
			// This reset stops a partly parsed file from leaving half-built text or null array
			// slots behind.
			result.mWords = new PdfTextRect[0];
			result.mText.setLength(0);
			result.mTextUnchanged.setLength(0);
		}
		return result;
	}

}
