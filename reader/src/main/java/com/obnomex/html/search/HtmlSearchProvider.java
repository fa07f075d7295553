/*
 * Runs one text search at a time on a single background thread and reports its progress as EV
 * events. startSearch stops any current search, resets the result list and phrase, then queues
 * runSearch with the lower-cased phrase, wrapped between a started and a stopped event. Subclasses
 * call postResult for each hit, which drops hits whose phrase no longer matches mCurrPhrase.
 */
package com.obnomex.html.search;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class HtmlSearchProvider {

	public static final String EV_HTML_SEARCH_RESULTS = "eventHtmlSearchResults";
	public static final String EV_HTML_SEARCH_STARTED = "eventHtmlSearchStarted";
	public static final String EV_HTML_SEARCH_STOPPED = "eventHtmlSearchStopped";

	public interface HtmlSearchResultItem {
		public long getUniqueId();

		public String getPageTitle();

		public String getSearchPhrase();

		public String getFoundTextPart();
	}

	protected List<HtmlSearchResultItem> mCurrResults;
	protected String mCurrPhrase;

	protected Executor mSearchTaskExecutor;

	public HtmlSearchProvider() {
		super();
		mSearchTaskExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * The comparison ignores case because runSearch gets the lower-cased phrase while mCurrPhrase
	 * keeps the caller's casing. After stopSearch, mCurrPhrase is null, so every phrase counts as
	 * cancelled.
	 */
	protected synchronized boolean isSearchCancelled(String phrase) {
		return (phrase == null || !phrase.equalsIgnoreCase(mCurrPhrase));
	}

	protected abstract void runSearch(String phrase);

	protected synchronized void postResult(HtmlSearchResultItem i) {
		if (isSearchCancelled(i.getSearchPhrase())) {
			return;
		}
		mCurrResults.add(i);
		// Each post carries the same growing list instance, not just the new item.
		EV.post(EV_HTML_SEARCH_RESULTS, mCurrResults);
	}

	public synchronized void startSearch(final String phrase) {
		stopSearch();
		// The phrase is lower-cased here, on the caller's thread, so a null phrase throws before
		// any state changes.
		final String lowerCasePhrase = phrase.toLowerCase();
		mCurrResults = new ArrayList<HtmlSearchResultItem>();
		mCurrPhrase = phrase;
		mSearchTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				EV.post(EV_HTML_SEARCH_STARTED, phrase);
				try {
					// Any Throwable from runSearch is caught, so the stopped event is still posted
					// and the single worker thread stays usable.
					runSearch(lowerCasePhrase);
				} catch (Throwable ex) {
				}
				EV.post(EV_HTML_SEARCH_STOPPED, phrase);
			}
		});

	}

	public synchronized void stopSearch() {
		if (mCurrPhrase != null) {
			EV.post(EV_HTML_SEARCH_STOPPED, mCurrPhrase);
		}
		mCurrPhrase = null;
	}

	public abstract boolean jumpToResult(HtmlSearchResultItem i);

}
