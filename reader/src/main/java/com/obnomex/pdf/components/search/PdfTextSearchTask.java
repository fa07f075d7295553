package com.obnomex.pdf.components.search;

import java.util.List;

/**
 * running pdf text search task (can be cancelled)
 * 
 *
 */
public interface PdfTextSearchTask {

	/**
	 * stop search task
	 */
	public void cancel();

	/**
	 * current search results
	 * 
	 * @return current search results, search index order
	 */
	public List<PdfTextSearchResult> getResults();

	/**
	 * search phrase used in this task
	 * 
	 * @return
	 */
	public String getSearchPhrase();

	/**
	 * completed flag
	 * 
	 * @return
	 */
	public boolean isCompleted();

	/**
	 * search task listener
	 * 
	 * @param listener
	 */
	public void setListener(PdfTextSearchListener listener);

}
