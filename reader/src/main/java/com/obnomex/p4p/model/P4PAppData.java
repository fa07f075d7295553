/*
 * Wraps the one application-config JSON object chosen from a server array by its "appId", and
 * exposes its fields as typed getters. Most getters read mJSONObject directly with optString, so a
 * missing key gives null or an empty string rather than an exception. Dates, file maps, message
 * models, the ignored-product set and URL prefixes are computed on first use and kept in fields.
 * Two of those caches, the URL prefixes and the zip template, read the base URL and company id
 * from the App singleton. The cache stream methods store the whole object as one UTF string and
 * read it back.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.JSONObjectDataSourceObject;
import com.obnomex.p4p.inappmsg.InappMessageModel;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.util.FF;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4PAppData extends JSONObjectDataSourceObject{

	protected String mApplicationId;
	
	protected HashMap<String, FileResource> mFiles = null;
	protected HashMap<String, FileResource> mFilesHtml = null;
	
	protected String mDocZipUrlTemplate = null;
	protected String mCoverUrlTemplate = null;
	protected String mCoverBigUrlTemplate = null;
    
	private Date mCategoriesModifed = null;
	private Date mAdvertsModified = null;
	private Date mPdfPlacesModified = null;
	private Date mIssueBundlesModified = null;
	private Date mBundleProductsModified = null;
    
	private HashSet<String> mIgnoredProducts = null;
	
	private HelloMessage mHelloMessages = null;
	private InappMessageModel mInappMessages = null;
    
    private String mAvTemplateZipUrl = null;
    
    private String ISSUE_COVER_URL_PREFFIX = null;
    private String ISSUE_PAGE_THUMB_URL_PREFFIX = null;

	private static final String EMPTY_STRING = "";
	private static final String ISSUE_COVER_PART1 = "/pages/";
	private static final String ISSUE_COVER_PART2 = "/pdf-";
	private static final String ISSUE_COVER_BIG_SUFFIX = "-page-0-cover-big.jpg";
	private static final String ISSUE_COVER_DEFAULT_SUFFIX = "-page-0-cover.jpg";
    private static final String ISSUE_PAGE_THUMB_URL_PART1 = "/pages/";
	private static final String ISSUE_PAGE_THUMB_URL_PART2 = "/pdf-";
	private static final String ISSUE_PAGE_THUMB_URL_PART3 = "-page-";
	private static final String ISSUE_PAGE_THUMB_URL_SUFFIX = "-thumb-gs.jpg";
	private static final String K_APPLICATION_ID = "appId";
	/**
	 * One shared parser for every instance, using the pattern "yyyy-MM-dd HH:mm:ss". The date
	 * getters lock on this parser while parsing.
	 */
	private static final SimpleDateFormat mPrimaryDateSdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Takes the application id from the app-wide constants, which extractJSONObject then uses to
	 * pick this app's entry.
	 */
	public P4PAppData(){
		mApplicationId = App.get().getAppConsts().APPLICATION_ID();
	}

	public P4PAppData(String applicationId){
		mApplicationId = applicationId;
	}
	
	public String appIdGetUrl(){
		return this.mJSONObject.optString("getAppIdUrl", null);
	}
	public String appIdRegisterDeviceUrl(){
		return this.mJSONObject.optString("registerDeviceUrl", null);
	}
	public String appIdResetUrl(){
		return this.mJSONObject.optString("resetAppIdUrl", null);
	}
	public String appIdSetResetFlagUrl(){
		return this.mJSONObject.optString("setResetFlagUrl", null);
	}
	public String appIdUnregisterDeviceUrl(){
		return this.mJSONObject.optString("unregisterDeviceUrl", null);
	}	
	
	public String bundleProductsUrl(){
		String url = this.mJSONObject.optString("productsJSON" , null);
		if(url != null) url = url.replace("http:", "https:");
		return url;
	}
	
	
	/**
	 * Returns the array entry whose "appId" equals mApplicationId, comparing "" for entries
	 * without the key. It throws IllegalStateException when no entry matches, including a
	 * one-element array whose entry is for another app.
	 */
	@Override
	protected JSONObject extractJSONObject(JSONArray arr) throws JSONException {
		
		if(arr.length() == 1){
			JSONObject o =  arr.getJSONObject(0);
			if(o.optString(K_APPLICATION_ID, EMPTY_STRING).equals(mApplicationId)){
				return o;
			}
			throw new IllegalStateException();
		}
		for(int i = 0; i < arr.length(); i++)
			{
				JSONObject obj= arr.getJSONObject(i);
				if(obj.optString(K_APPLICATION_ID, EMPTY_STRING).equals(mApplicationId)){
					return obj;
				}
			}
			throw new IllegalStateException();
	}
	

	
	/**
	 * Builds the cover image URL, e.g. pdfPlaceId 12, pdfId 345, big true gives prefix +
	 * "12/pages/345/pdf-345-page-0-cover-big.jpg". The prefix is built from the base URL and
	 * company id on the first call and reused afterwards.
	 */
	public String genCoverUrl(boolean big, int pdfPlaceId, int pdfId)
    {
        if(ISSUE_COVER_URL_PREFFIX == null)
        {
            ISSUE_COVER_URL_PREFFIX = new StringBuilder(App.get().getAppInitPolicy().getP4PBaseUrl())
                    .append("/pdf/published/company/").append(getCompanyId()).append("/pdfplace/").toString();
        }

        StringBuilder builder = new StringBuilder(ISSUE_COVER_URL_PREFFIX);

        builder.append(pdfPlaceId);

        builder.append(ISSUE_COVER_PART1);
        builder.append(pdfId);

        builder.append(ISSUE_COVER_PART2);

        builder.append(pdfId);

        if (big)
        {
            return builder.append(ISSUE_COVER_BIG_SUFFIX).toString();
        }
        return builder.append(ISSUE_COVER_DEFAULT_SUFFIX).toString();
    }
	
	/**
	 * Builds a page thumbnail URL; with 12, 345 and page 3 it gives prefix +
	 * "12/pages/345/pdf-345-page-3-thumb-gs.jpg". Its cached prefix uses "/pdf/company/", not the
	 * "/pdf/published/company/" path used for covers.
	 */
	public String genPageThumbUrl(int pdfPlaceId, int pdfId, int pageNum)
    {
        if(ISSUE_PAGE_THUMB_URL_PREFFIX == null)
        {
            ISSUE_PAGE_THUMB_URL_PREFFIX =  new StringBuilder(App.get().getAppInitPolicy().getP4PBaseUrl())
                    .append("/pdf/company/").append(getCompanyId()).append("/pdfplace/").toString();
        }

        StringBuilder builder = new StringBuilder(ISSUE_PAGE_THUMB_URL_PREFFIX);

        builder.append(pdfPlaceId);

        builder.append(ISSUE_PAGE_THUMB_URL_PART1);

        builder.append(pdfId);

        builder.append(ISSUE_PAGE_THUMB_URL_PART2);

        builder.append(pdfId);

        builder.append(ISSUE_PAGE_THUMB_URL_PART3);

        builder.append(pageNum);

        return builder.append(ISSUE_PAGE_THUMB_URL_SUFFIX).toString();

    }
	
	/**
	 * Parses "advertisementsJSONUpdate" once and caches it. A missing key returns null without
	 * caching, so it is checked again next call; an unparsable value is cached as the epoch
	 * Date(0). The inner lock is needed because the parser is static and SimpleDateFormat keeps
	 * mutable state shared across instances.
	 */
	public synchronized Date getAdvertsModified() {
		if(mAdvertsModified == null){
			try {
				String s = this.mJSONObject.optString("advertisementsJSONUpdate", null);
				if(s == null) return null;
				synchronized (mPrimaryDateSdf) { mAdvertsModified = mPrimaryDateSdf.parse(s); }
			} catch (ParseException e) {
				mAdvertsModified = new Date(0);
			}			
		}
		return mAdvertsModified;		
	}
	
	public String getAdvertsUrl() {
		return this.mJSONObject.optString("advertisementsJSON", null);
	}

	public String getAkamaiUrl() {
		return this.mJSONObject.optString("akamaiUrl", null);
	}
	
	public String getAmazonAppStoreLink()	{
		return this.mJSONObject.optString("kindleStoreLink", EMPTY_STRING);
	}
	
	public String getAndroidAppStoreLink()	{
		return this.mJSONObject.optString("androidStoreLink", EMPTY_STRING);
	}
	

	public String getAvTemplateModified() {
		return this.mJSONObject.optString("avTemplateZipModified", null);
	}

	/*
	Prefers the Android specific value, falls back to the generic one
	*/
	public String getAvTemplateZipUrl() {
		// Caches the Android URL, else the generic one; if both are absent the field stays null
		// and the lookup repeats on every call.
		if(mAvTemplateZipUrl == null){
			mAvTemplateZipUrl = this.mJSONObject.optString("avTemplateZipAndroidUrl", null);
			if(mAvTemplateZipUrl == null){					
				mAvTemplateZipUrl = this.mJSONObject.optString("avTemplateZipUrl", null);				
			}	
		}
		return mAvTemplateZipUrl;
	}
	
	public String getBlackberryAppStoreLink()	{
		return this.mJSONObject.optString("blackberryStoreLink", EMPTY_STRING);
	}

	public synchronized Date getBundleProductsModified() {
		if(mBundleProductsModified == null){
			try {
				String s = this.mJSONObject.optString("productsJSONUpdate", null);
				if(s == null) return null;
				synchronized (mPrimaryDateSdf) { mBundleProductsModified = mPrimaryDateSdf.parse(s); }
			} catch (ParseException e) {
				mBundleProductsModified = new Date(0);
			}			
		}
		return mBundleProductsModified;		
	}
	
	
	public synchronized Date getCategoriesModified() {
		if(mCategoriesModifed == null){
			try {
				String s = this.mJSONObject.optString("categoriesJSONUpdate", null);
				if(s == null) return null;
				synchronized (mPrimaryDateSdf) { mCategoriesModifed = mPrimaryDateSdf.parse(s); }
			} catch (ParseException e) {
				mCategoriesModifed = new Date(0);
			}			
		}
		return mCategoriesModifed;		
	}

	public String getCategoriesUrl() {
		return this.mJSONObject.optString("categoriesJSON", null);
	}

	public int getCompanyId() {
		return this.mJSONObject.optInt("companyId", -1);
	}
	
	/**
	 * Returns null unless both the template URL and its modified string are present.
	 */
	public AvTemplateModel.AvTemplateFileResource getDefaultAvTemplate(){	
		String url = getAvTemplateZipUrl();
		String modified =  getAvTemplateModified();
		if(url == null || modified == null){
			return null;
		}
		return new AvTemplateModel.AvTemplateFileResource(url, modified);
	}

	public String getExternalAboServerUrl() {
		return mJSONObject.optString("externalAbo", null);
	}

	public JSONObject getFeedbackEmails() {
		return mJSONObject.optJSONObject("feedbackEmail");
	}

	/**
	 * On the first call the map is filled from "files", each entry needing "url" and "modified".
	 * Any failure ends the loop and keeps the entries added so far. Because the map is then
	 * non-null, it is never rebuilt, so a missing "files" object makes every lookup return null.
	 */
	public FileResource getFile(String key){
		if(mFiles == null){
			mFiles =  new HashMap<String, FileResource>();
			try{
				JSONObject files = mJSONObject.getJSONObject("files");
				Iterator<String> keys  = files.keys();
				while(keys.hasNext()){
					String code = keys.next();
					JSONObject file = files.getJSONObject(code);
					FileResource fr = new FileResource(code, file.getString("url"), file.getString("modified"));
					mFiles.put(code, fr);
				}
			}catch(Throwable t){
				//no files object
			}
		}
		return mFiles.get(key);
	}
	
	/**
	 * Same lazy fill as getFile, from "filesHTML" into its own map.
	 */
	public FileResource getFileHtml(String key){
		if(mFilesHtml == null){
			mFilesHtml =  new HashMap<String, FileResource>();
			try{
				JSONObject files = mJSONObject.getJSONObject("filesHTML");
				Iterator<String> keys  = files.keys();
				while(keys.hasNext()){
					String code = keys.next();
					JSONObject file = files.getJSONObject(code);
					FileResource fr = new FileResource(code, file.getString("url"), file.getString("modified"));
					mFilesHtml.put(code, fr);
				}
			}catch(Throwable t){
				//no files object
			}
		}
		return mFilesHtml.get(key);
	}
	
	public String getForcedUpdateText() {
		return mJSONObject.optString("updateText", EMPTY_STRING);
	}
	
	
	public HelloMessage getHelloMessage() {
		if(mHelloMessages == null){
			try{
				// Any "messageActive" value above 0 marks the messages active; a missing key
				// counts as inactive.
				boolean activeFlag = (mJSONObject.optInt("messageActive", 0) >0);
				mHelloMessages = HelloMessage.fromJSON(mJSONObject.optJSONObject("helloMessages"), activeFlag);				
			}catch(Throwable t){
				mHelloMessages = null;
			}
		}
		return mHelloMessages;
	}
	
	public InappMessageModel getInappMessage() {
		if(mInappMessages == null){
			try{				
				boolean inappMsgEnabled = mJSONObject.optBoolean("inAppMsg", false);
				// Nothing is cached when the feature is off or a URL is missing, so each call
				// re-reads the flag and the URLs.
				if(!inappMsgEnabled) return mInappMessages;
				
				String baseUrl = P4PLife.get().getInAppMessagesUrl();
				String confirmUrl = P4PLife.get().getInAppMessagesConfirmUrl();
				
				if(baseUrl == null || baseUrl.length() <= 0 || confirmUrl == null || confirmUrl.length() <= 0){
					return mInappMessages;
				}
				
				int statusVersion = 1;
				
				mInappMessages = new InappMessageModel(baseUrl, confirmUrl, statusVersion);
				
				
			}catch(Throwable t){
				mInappMessages = null;
			}
		}
		return mInappMessages;
	}
	
	public synchronized Date getIssueBundlesModified() {
		if(mIssueBundlesModified == null){
			try {
				String s = this.mJSONObject.optString("bundlesJSONModified", null);
				if(s == null) return null;
				synchronized (mPrimaryDateSdf) { mIssueBundlesModified = mPrimaryDateSdf.parse(s); }
			} catch (ParseException e) {
				mIssueBundlesModified = new Date(0);
			}			
		}
		return mIssueBundlesModified;		
	}
	
	public String getIssueBundlesUrl() {
		return this.mJSONObject.optString("bundlesJSONUrl", null);
	}
	
	public String getMinVersionAndroidApp()	{
		return this.mJSONObject.optString("minAndroidAppVersion", null);
	}
	
	public String getMinVersionBlackberryApp()	{
		return  this.mJSONObject.optString("minBlackberryAppVersion", null);
	}
	
	
	public String getMinVersionKindleApp()	{
		return this.mJSONObject.optString("minKindleAppVersion", null);
	}
	
	public String getP4PLifeApiUrl()	{
		return mJSONObject.optString("p4plifeApiUrl", null);
	}
	
	/**
	 * Returns a new empty object when the key is absent, so callers can use opt lookups on the
	 * result. If the key holds a non-object value, optJSONObject returns null instead.
	 */
	public JSONObject getParameters() {
		if(mJSONObject.has("parameters")){
			
			return mJSONObject.optJSONObject("parameters");
				
		}else {
			return  new JSONObject();
		}		
	}
	
	public synchronized Date getPdfPlacesModified() {
		if(mPdfPlacesModified == null){
			try {
				String s = this.mJSONObject.optString("pdfPlacesJSONUpdate", null);
				if(s == null) return null;
				synchronized (mPrimaryDateSdf) { mPdfPlacesModified = mPrimaryDateSdf.parse(s); }
			} catch (ParseException e) {
				mPdfPlacesModified = new Date(0);
			}			
		}
		return mPdfPlacesModified;		
	}
	
	public String getPdfPlacesZipUrl() {
		return mJSONObject.optString("pubPdfPlacesJSONZIP", null);
	}
	
	public P4PAppSettings getSettings() {
		return new P4PAppSettings(getSettingsJSONObject());
	}
	
	public JSONObject getSettingsJSONObject() {
		return mJSONObject.optJSONObject("settings");
	}
	
	public String getZipUrlTemplate() {
		if(mDocZipUrlTemplate == null){
			// Produces a format string with %d, %d and %s slots for pdf place id, file id and file
			// name. The company id comes from the app state's P4PAppData, not from this instance.
			mDocZipUrlTemplate =  App.get().getAppInitPolicy().getP4PBaseUrl() + "/pdf/published/company/"+App.get().getState().getP4PAppData().getCompanyId()+"/pdfplace/%d/files/%d/%s";
		}
		return mDocZipUrlTemplate;
	}
	
	public boolean isProductIgnoredOnPurchase(String productId){
		try{
			// The set is created before the array is read, so when "googleSubsConfig" is missing
			// later calls check an empty set and also return false.
			if(mIgnoredProducts == null){
				mIgnoredProducts = new HashSet<String>();
				JSONObject parameters = getParameters();				
				JSONArray configs = parameters.optJSONArray("googleSubsConfig");
				if(configs == null) return false;
				for (int i = 0; i < configs.length(); i++){
					mIgnoredProducts.add(configs.getString(i));
				}
			}			
			return mIgnoredProducts.contains(productId);			
			
		}catch(Throwable t){
			return false;
		}
	}
	
	public String paymentsBuyUrl(){
		return this.mJSONObject.optString("paymentsBuyV2", null);
	}
	
	public String paymentsCouponVerifyUrl(){
		return this.mJSONObject.optString("couponCheck", null);
	}
	
	public String paymentsListUrl(){
		return this.mJSONObject.optString("paymentsList", null);
	}
	
	public boolean paymentsProbeAboOncePerApp(){
		// True only when the value is exactly the string "1"; a missing key gives "0" and false.
		return this.mJSONObject.optString("probeAboOncePerApp", "0").equals("1");
	}
	
	public String paymentsProbeAboUrl(){
		return this.mJSONObject.optString("paymentsProbeAbo", null);
	}
	
	public String pushServerUrl(){
		String url = this.mJSONObject.optString("pushServerUrl", null);
		// Every "http:" in the string is replaced, not just the scheme.
		if(url != null) url = url.replace("http:", "https:");
		return url;
	}
	
	
	@Override
	public void readStateFromCacheStream(long length, InputStream is) throws IOException, JSONException {
		// Rejects declared lengths over 20 MiB before anything is read.
		FF.assertFalse(length > 1024*1024*20);//prevent streams longer than 20 MBytes
		DataInputStream dis = new DataInputStream(is);
		// Must read exactly what writeStateToCacheStream writes: one length-prefixed modified
		// UTF-8 string.
		String json = dis.readUTF();
		this.mJSONObject = new JSONObject(json);		
	}

	@Override
	public void writeStateToCacheStream(OutputStream os) throws IOException {
		DataOutputStream dos =  new DataOutputStream(os);
		// writeUTF throws UTFDataFormatException when the encoded JSON exceeds 65535 bytes.
		dos.writeUTF(mJSONObject.toString());
		
	}
	
}
