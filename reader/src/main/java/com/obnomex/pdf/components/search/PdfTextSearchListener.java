package com.obnomex.pdf.components.search;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.List;

/**
 * pdf text search listener
 * 
 *
 */
public interface PdfTextSearchListener {

	/**
	 * pdf text search page found results in search
	 * 
	 * @param searchTask
	 * @param currentPageResults
	 * @param currentSearchResults
	 */
	public void pdfTextSearchOnNewResults(PdfTextSearchTask searchTask, List<PdfTextSearchResult> currentPageResults, List<PdfTextSearchResult> currentSearchResults);

	/**
	 * pdf text search page scan
	 * 
	 * @param page
	 * @param currentSearchResults
	 *            current search results state
	 */
	public void pdfTextSearchOnPageScan(PdfTextSearchTask searchTask, PdfRawPage page, List<PdfTextSearchResult> currentSearchResults);

	/**
	 * pdf text search has finished
	 * 
	 * @param searchTask
	 * @param allResults
	 */
	public void pdfTextSearchOnSearchCompleted(PdfTextSearchTask searchTask, List<PdfTextSearchResult> allResults);

}
