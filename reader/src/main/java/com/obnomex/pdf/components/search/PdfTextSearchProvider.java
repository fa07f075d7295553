package com.obnomex.pdf.components.search;

import java.util.List;

/**
 * pdf raw text search provider
 * 
 *
 */
public interface PdfTextSearchProvider {

	/**
	 * cancels current scan
	 */
	public void cancel();

	/**
	 * get availability of search
	 * 
	 * @return
	 */
	public boolean isSearchAvailable();

	/**
	 * scan input page for input search phrase matches
	 * 
	 * @param pageIndex
	 *            pdf raw page in range 0 to page count -1
	 * 
	 * @param searchText
	 * 
	 * @return list of search results found in given page; empty if none found
	 */
	public List<PdfTextSearchResult> scanPage(int pageIndex, String searchText);

	/**
	 * search input text phrase on whole pdf file
	 * 
	 * @param searchText
	 * @param listener
	 * 
	 * @return asynch task which can be cancelled
	 */
	public PdfTextSearchTask searchText(String searchText, PdfTextSearchListener listener);

}
