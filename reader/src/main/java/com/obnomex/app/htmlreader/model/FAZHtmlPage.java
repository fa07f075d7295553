package com.obnomex.app.htmlreader.model;

import android.net.Uri;

import com.obnomex.app.model.AdManager;
import com.obnomex.p4p.model.Issue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File is one page within the HTML Document.
 * If Page is preview page then it is more based on articles within this page.
 * If Page is a Advert the Advert structure beeing filed.
 *
 */
public class FAZHtmlPage implements FAZHtmlInhaltItem {

	protected File mHtmlFile;
	protected File mPreviewImageFile;
	protected List<FAZHtmlArticle> mArticles = new ArrayList<FAZHtmlArticle>();
	protected HashMap<String, FAZHtmlPictureGallery> mGalleries = new HashMap<String, FAZHtmlPictureGallery>();
	protected File mHtmlRootDir;
	public int mRawPageIdx;
	public int mPageIdx;
	protected String mPageTitle;
	protected String mPageDisplayedId;
	protected String mType;
	protected String mPath;
	protected String[] mPreviewArticleIds;

	protected String mUri;


	/**
	 * Stays null on advert pages; on content pages it is the "?..." suffix, or an empty string
	 * when nothing was appended.
	 */
	protected String mAdsCustomParameterQuery = null;
	protected List<String> mArticleAdPostionIDs = null;
	protected Issue mDoc;
	protected AdManager.GAdvert mAdvert;

	public FAZHtmlPage(Issue doc, File htmlRootDir, int rawPageIdx, int pageIdx, 
			String displayedPageId, String pageTitle, String type, String path,
			String previewArticleIds, String previewImagePath) {
		mDoc = doc;
		mRawPageIdx = rawPageIdx;
		mPageIdx = pageIdx;
		mPageDisplayedId = displayedPageId;
		mPageTitle = pageTitle;
		mType = type;
		mPath = path;
		mHtmlRootDir = htmlRootDir;
		
		mHtmlFile = new File(mHtmlRootDir, mPath);
		// The absolute path is used, so the URI does not depend on the working directory.
		mUri = new StringBuilder().append("file://").append(mHtmlFile.getAbsolutePath()).toString();
		
		Uri uri = Uri.parse(mUri);
		Uri.Builder builder = uri.buildUpon();

		String adsCustomKeywords = AdManager.sharedManager().getAdsCustomKeywords();
		if(adsCustomKeywords != null && adsCustomKeywords.length() > 0) builder.appendQueryParameter("iqadtest", adsCustomKeywords);
		
		if(AdManager.sharedManager().isTrackingDisabled()) {
			builder.appendQueryParameter("npa", "1");
			builder.appendQueryParameter("gdpr", "dnt");
		}
		
		// Build customer parameter
		uri = builder.build();
		String query_string = uri.getQuery();
		if(query_string != null && query_string.length() > 0) {
			// With tracking disabled and no custom keywords the query is "npa=1&gdpr=dnt", so mUri
			// ends in "?npa=1&gdpr=dnt".
			mAdsCustomParameterQuery = "?" + query_string;
			mUri = new StringBuilder().append(mUri).append(mAdsCustomParameterQuery).toString(); // Replace mUri
			
			
		} else {
			mAdsCustomParameterQuery = "";
		}
		
		// previewArticleIds must not be null; an empty string splits into a single empty id.
		mPreviewArticleIds = previewArticleIds.split(",");
		mPreviewImageFile = new File(mHtmlRootDir, previewImagePath); 
	}
	
	
	
	/**
	 * Type, path, files, URI and document stay null, so getUri returns null and isReadyToLoad
	 * returns false for such a page.
	 */
	public FAZHtmlPage(AdManager.GAdvert advert, int rawPageIdx, int pageIdx) {
		mRawPageIdx = rawPageIdx;
		mPageIdx = pageIdx;
		mAdvert = advert; // rest are null
		mPageTitle = advert.getAdUnitId(); // position id as title
	}
	
	public void addAdvert(AdManager.GAdvert advert) {
		// Advert entries share the article list and shift the index that later addArticle calls
		// receive.
		mArticles.add(new FAZHtmlArticle(this, advert));
	}
	
	public FAZHtmlArticle addArticle(String id, String title, String author, String subtitle, String preview_subtitle, 
			String initial, String type, String img, Map<String, String> ids) {
		// The new article's index is the current list size, so the first one added gets 0.
		FAZHtmlArticle a = new FAZHtmlArticle(this, mArticles.size(),mHtmlRootDir, 
				id, title, author, subtitle, preview_subtitle, initial, type, img, ids);
		mArticles.add(a);
		return a;
	}
	
	public void addGallery(FAZHtmlPictureGallery g) {
		// A gallery with an id already present replaces the earlier one.
		mGalleries.put(g.getId(), g);
	}
	
	// implements FAZHtmlInhaltItem
	@Override public AdManager.GAdvert getAdvert() {
		return mAdvert;
	}
	

	public String getAdvertPositionID() {
		if(mAdvert == null) return null;
		return mAdvert.getAdUnitId();
	}

	public FAZHtmlArticle getArticle(String id) {
		for(FAZHtmlArticle a : mArticles) {
			// Advert entries are skipped before the id comparison; the first matching article is
			// returned.
			if(a.isAdvertPage()) continue;
			if(a.getId().equals(id)) return a;
		}
		return null;
	}
	
	public String getArticleAd1PostionID() {
		// Only the first position id is served; null or empty lists give null.
		if(mArticleAdPostionIDs == null || mArticleAdPostionIDs.size() <= 0) return null;
		return mArticleAdPostionIDs.get(0);
	}

	public List<FAZHtmlArticle> getArticles() {
		return mArticles;
	}
	
	public String getDisplayedPageId() {
		return mPageDisplayedId;
	}
	
	
	public File getEditionHtmlRootDir() {
		return mHtmlRootDir;
	}
	
	public FAZHtmlPictureGallery getGallery(String id) {
		return mGalleries.get(id);
	}
	
	public File getHtmlFile() {
		return mHtmlFile;
	}
	
	// implements FAZHtmlInhaltItem
	@Override public int getIdx() {
		return mPageIdx;
	}
	
	public File getPageHtmlRootDir() {
		// This differs from the edition root whenever the page path contains subdirectories.
		return mHtmlFile.getParentFile();
	}
	
	public String getPath() {
		return mPath;
	}
	
	public Issue getPdfDocument() {
		return mDoc;
	}
	
	public String[] getPreviewArticleIds() {
		return mPreviewArticleIds;
	}
	
	public File getPreviewImageFile() {
		return mPreviewImageFile;
	}
	
	// implements FAZHtmlInhaltItem
	@Override public int getRawPageIdx() {
		return mRawPageIdx;
	}
	
	public String getTitle() {
		return mPageTitle;
	}
	
	
	
	// implements FAZHtmlInhaltItem
	@Override public long getUniqueId() {
		// The page index goes into the upper 32 bits and the lower 32 stay zero, e.g. index 3
		// gives 12884901888.
		return (long)mPageIdx << 32;
	}
	
	public String getUri() {
		if(this.isExternal()) {
			// An external page with an http path gets the raw path without ad parameters; an
			// external page with any other path falls back to the file URI.
			if(mPath.startsWith("http")) return mPath;
		}
		
		return mUri;
	}
	
	
	
	// implements FAZHtmlInhaltItem
	@Override public boolean isAdvertPage() {
		return mAdvert != null;
	}

	public boolean isExternal() {
		if(mType == null) return false;
		return mType.equalsIgnoreCase("external");
	}
	
	public boolean isReadyToLoad() {
		// External pages skip the file check, so they count as loadable even offline.
		if(isExternal()) return true; // no check
		if(mHtmlFile == null || !mHtmlFile.exists()) return false;

		return true;		
	}
	
	public void setArticleAdvertsIds(List<String> ids) {
		mArticleAdPostionIDs = ids;
	}
	
	// implements FAZHtmlInhaltItem
	@Override public void updateIdx(int idx) {
		mPageIdx = idx;
	}

}
