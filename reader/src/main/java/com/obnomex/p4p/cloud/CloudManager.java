/*
 * Keeps a per-account store of key-value entries (CloudKV) and files (CloudFile), persists both to
 * two encrypted files under one base directory, and applies the results of server syncs to them.
 * One process-wide instance is held in a static field; init() asks the replaceable factory for it
 * and deactivates a replaced one. Loading, saving, sync and merge work all run on one
 * single-thread executor, so they execute one at a time in the order queued, while the in-memory
 * maps are read and changed only through synchronized methods. initInstance() must run before the
 * maps reflect what is on disk, and isInitialized() stays false until that load task has finished.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {
	/**
	 * Written as the first int of the kv file by saveKVStoreLocal.
	 */
	public static final int KV_STORE_FILE_FORMAT_VERSION = 1;
	public static final int FILE_INDEX_FILE_FORMAT_VERSION = 1;
	
	public static final String TAG = "P4PLib2";
	
	/**
	 * Returned by get(); set only by init(), so it is null before the first init() and after a
	 * factory failure.
	 */
	private static CloudManager mSingleton;
	
	/**
	 * Replaceable so a subclass such as CloudManagerOfflineFactory builds the instance; setFactory
	 * must be called before init() to have any effect.
	 */
	private static CloudManagerFactory mFactory = new CloudManagerFactory();
	public static void setFactory(CloudManagerFactory factory){
		mFactory = factory;
	}
	public static CloudManager get(){
		return mSingleton;
	}
	public static boolean isInitialized(){
		// True once the current instance's InitTask has run, whether or not its load succeeded.
		return mSingleton != null && mSingleton.mInitialized;
	}
	/**
	 * The factory receives the current instance before it is replaced and may return it again; only
	 * a replaced one is disposed. If the factory fails, it returns null and get() then returns null.
	 */
	public static void init(){
		CloudManager prev = mSingleton;
		mSingleton = mFactory.createAndInitCloudManager(prev);
		if (prev != null && prev != mSingleton){
			prev.dispose();
		}
	}
	
	protected final File mBaseDir;
	protected final File mKVStoreFile;
	protected final File mFileIndexFile;
	/**
	 * Entries keyed by their key and files keyed by name; a put under an existing key replaces the
	 * earlier object.
	 */
	protected HashMap<String, CloudKV> mValuesByName = new HashMap<String, CloudKV>();
	protected HashMap<String, CloudFile> mCloudFilesByName = new HashMap<String, CloudFile>();
	private boolean mInitialized = false;
	/**
	 * Cleared by dispose() when init() replaces this instance; isActive() also requires this to
	 * still be the singleton.
	 */
	private boolean mActive = true;
	protected final String mSkey;
	protected final String mSalt;
	protected final String mServiceUrl;
	protected final String mContentUrl;
	protected final String mAppId;
	protected final String mSsoId;
	protected final String mAuthParams;
	protected final String mKVStoreUrl;
	protected final String mFileAddUrl;
	protected final String mFileDeleteUrl;
	protected final String mMergeToSsoUrl;
	protected final String mFileUrlPreffix;
	protected final String mFileIndexUrl;
	
	private ExecutorService mTaskExecutor;
	
	private InitTask mInitTask;
	
	protected CloudManager(File baseDir, String salt, String skey, String serviceUrl, String contentUrl, String appId, String ssoId){
		mBaseDir = baseDir;
		mKVStoreFile = new File(mBaseDir,"kv");
		mFileIndexFile = new File(mBaseDir, "fi");
		
		mSalt = salt;
		mSkey = skey;
		mServiceUrl = serviceUrl;
		mContentUrl = contentUrl;
		mAppId = appId;
		mSsoId = ssoId;
		// Example: appId a1 and ssoId s9 give appId=a1&ssoId=s9, and with no ssoId just appId=a1;
		// this is the query string getUrlAuthParams hands out.
		mAuthParams = "appId="+mAppId+(mSsoId == null ? "" : "&ssoId="+mSsoId);
		
		// Endpoints are plain suffixes, so serviceUrl must end with a slash; CloudManagerFactory
		// appends one when it is missing.
		mKVStoreUrl = mServiceUrl + "kvstore";
		mFileAddUrl = mServiceUrl + "add";
		mFileDeleteUrl = mServiceUrl + "del";
		mMergeToSsoUrl = mServiceUrl + "merge";
		
		// Remote files sit under contentUrl plus the MD5 of the ssoId (or the appId when there is
		// none) concatenated with the salt, then a slash; getFileUrl and the index URL both build
		// on this prefix.
		StringBuilder sb1 = new StringBuilder();		
		sb1.append(mContentUrl).append(CryptoUtil.calculateMD5(
				(mSsoId == null ? mAppId : mSsoId) + mSalt ) ).append("/");
		mFileUrlPreffix = sb1.toString();
		
		mFileIndexUrl = mFileUrlPreffix + "index.json";
		
		// A single worker thread, so InitTask, saves, syncs and merges never overlap and run in
		// submission order.
		mTaskExecutor = Executors.newSingleThreadExecutor();
	}
	
	//offline only constructor
	protected CloudManager(File baseDir, String skey){
		// URL and identity fields become empty strings instead of derived values, while the local
		// file layout and executor match the online constructor.
		mBaseDir = baseDir;
		mKVStoreFile = new File(mBaseDir,"kv");
		mFileIndexFile = new File(mBaseDir, "fi");
		mSkey = skey;
		mSalt = "";
		mServiceUrl = "";
		mContentUrl = "";
		mAppId = "";
		mSsoId = "";
		mAuthParams = "";
		mKVStoreUrl = "";
		mFileAddUrl = "";
		mFileDeleteUrl = "";
		mMergeToSsoUrl = "";
		mFileUrlPreffix = "";
		mFileIndexUrl = "";
		mTaskExecutor = Executors.newSingleThreadExecutor();
	}
	
	public void initInstance(){
		
		// The mInitTask check keeps a second call from queueing another load while one is still
		// pending; InitTask clears it when done.
		if (!mInitialized && mInitTask == null){
			mInitTask = new InitTask();
			mTaskExecutor.execute(mInitTask);
		}
	}
	
	private void dispose(){
		mActive = false;
	}
	
	public boolean isActive(){
		return mActive && mSingleton == this;
	}
	
	protected synchronized void loadLocalKVStoreState() throws IOException{
		// Clearing first means a load replaces the in-memory entries rather than adding to them.
		mValuesByName.clear();
		InputStream is2 = FilesUtil.openCryptedFileInputStream(mKVStoreFile, mSkey);
		DataInputStream dis = new DataInputStream(is2);
		int version = dis.readInt();
		int size = dis.readInt();
		// Each record is key, value, sync flag and deleted flag, in exactly the order
		// saveKVStoreLocal writes them.
		for (int i=0; i < size; i++){
			String k = dis.readUTF();
			String v = dis.readUTF();
			CloudKV val = new CloudKV(this, k, v);
			val.setSync(dis.readBoolean());
			// The deleted flag is restored by calling delete() on the rebuilt entry, which is
			// still put into the map.
			if (dis.readBoolean()){
				val.delete();
			}
			mValuesByName.put(k, val);
		}
		is2.close();
		dis.close();
	}
	
	/**
	 * The file map is not cleared here, so loaded files are put over any already present with the
	 * same name.
	 */
	protected synchronized void loadLocalFileIndex() throws IOException, JSONException{
		InputStream is2 = FilesUtil.openCryptedFileInputStream(mFileIndexFile, mSkey);
		DataInputStream dis = new DataInputStream(is2);
		int version = dis.readInt();
		int size = dis.readInt();
		for (int i=0; i < size; i++){
			String name = dis.readUTF();
			long flastModif = dis.readLong();
			Date lastModif = null;
			// Long.MIN_VALUE is what saveFileIndexLocal writes for a missing last-modified date,
			// so it maps back to null.
			if (flastModif != Long.MIN_VALUE){
				lastModif = new Date(flastModif);
			}
			boolean sync = dis.readBoolean();
			boolean downloaded = dis.readBoolean();
			boolean deleted = dis.readBoolean();
			String metadataStr = dis.readUTF();
			JSONObject metadata = new JSONObject(metadataStr);
			CloudFile cf = new CloudFile(this, name, lastModif, metadata, sync);
			cf.setDownloaded(downloaded);
			if (deleted){
				cf.delete();
			}
			mCloudFilesByName.put(cf.getName(), cf);
		}
		is2.close();
		dis.close();
	}
	
	
	protected synchronized void saveFileIndexLocal() 
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
		if (!mBaseDir.exists()){
			mBaseDir.mkdirs();
		}
		OutputStream os = FilesUtil.openCryptedFileOutputStream(mFileIndexFile, mSkey);
		DataOutputStream dos = new DataOutputStream(os);
		// Per file: name, last-modified millis, then sync, downloaded and deleted flags, then
		// metadata JSON text; loadLocalFileIndex reads the same order.
		dos.writeInt(1); //version 1
		dos.writeInt(mCloudFilesByName.size());
		for (CloudFile cf : mCloudFilesByName.values()){
			dos.writeUTF(cf.getName());
			dos.writeLong(cf.getLastModified() == null ? Long.MIN_VALUE : cf.getLastModified().getTime());
			dos.writeBoolean(cf.isSync());
			dos.writeBoolean(cf.isDownloaded());
			dos.writeBoolean(cf.isDeleted());
			// writeUTF throws UTFDataFormatException when the encoded metadata exceeds 65535
			// bytes, which fails the whole save.
			dos.writeUTF(cf.getMetadataObj().toString());
		}
		dos.flush();
		dos.close();
	}
	
	/**
	 * Runs after work already queued on the executor; any error is only printed, not reported
	 * through CloudError.
	 */
	protected void saveFileIndexLocalAsync(){
		getTaskExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					saveFileIndexLocal();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	protected synchronized void saveKVStoreLocal()
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
		if (!mBaseDir.exists()){
			mBaseDir.mkdirs();
		}
		OutputStream os = FilesUtil.openCryptedFileOutputStream(mKVStoreFile, mSkey);
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(KV_STORE_FILE_FORMAT_VERSION);
		dos.writeInt(mValuesByName.size());
		for (CloudKV val : mValuesByName.values()){
			dos.writeUTF(val.key());
			dos.writeUTF(val.val());
			dos.writeBoolean(val.isSync());
			dos.writeBoolean(val.isDeleted());
		}
		dos.flush();
		dos.close();
	}
	
	/**
	 * Writes the kv file and then the file index; if the kv save throws, the index is not written,
	 * and any failure goes to CloudError.saveLocalError with a false return.
	 */
	public synchronized boolean saveLocal(){
		try {
			if (!mBaseDir.exists()){
				mBaseDir.mkdirs();
			}
			saveKVStoreLocal();
			saveFileIndexLocal();
			return true;
		} catch (Throwable e) {
			CloudError.saveLocalError(this, e);
			return false;
		}
		
	}
	
    
    /**
     * Queues MergeToSsoTask behind whatever is already on the executor, so it runs after an
     * InitTask queued earlier.
     */
    public void mergeToSso(CloudManager sourceCloud) {
    	if (mSsoId == null){ //Only perform merge from non-sso to sso
    		return;
    	}
    	getTaskExecutor().execute(new MergeToSsoTask());
    }
    
    // OP_MERGE merges the local state with the server, OP_RESET_TO_SERVER resets to the server state
    synchronized void applySync(CloudSync sync){
    	// Each part is applied only if its network step succeeded, so a partial sync keeps the
    	// local state of the failed parts. Remote values are put first and remote removals applied
    	// after them, so a removal wins; neither touches a value changed locally while the sync ran.
    	switch (sync.getOpType()) {
		case CloudSync.OP_MERGE:
			if (sync.valuesSent() && sync.valuesDownloaded()){
				for (CloudKV val : sync.getAllRemoteValues()){
					if (sync.sawLocalValue(val.key(), mValuesByName.get(val.key())))
						mValuesByName.put(val.key(), val);
				}
				for (CloudKV val : sync.getRemotelyRemovedValues()){
					if (sync.sawLocalValue(val.key(), mValuesByName.get(val.key())))
						mValuesByName.remove(val.key());
				}
			}
			if (sync.filesUploaded()){
				for (CloudFile cf : sync.getFilesLocallyAdded()){
					mCloudFilesByName.put(cf.getName(), cf);
				}
			}
			if (sync.filesDeleted()){
				for (CloudFile cf : sync.getFilesLocallyDeleted()){
					// Only deletions the file reports as synced leave the index; the others stay
					// listed.
					if (cf.isSync()){
						mCloudFilesByName.remove(cf.getName());
					}
				}
			}
			if (sync.fileIndexDownloaded()){
				// Remote deletions go before remote additions and modifications, so a name both
				// deleted and re-added on the server ends up present.
				for (CloudFile cf : sync.getFilesRemotelyDeleted()){
					mCloudFilesByName.remove(cf.getName());
				}
				for (CloudFile cf : sync.getFilesRemotelyAdded()){
					mCloudFilesByName.put(cf.getName(), cf);
					cf.downloadAsync();
				}
				for (CloudFile cf : sync.getFilesRemotelyModified()){
					mCloudFilesByName.put(cf.getName(), cf);
					cf.downloadAsync();
				}
			}
			break;
		case CloudSync.OP_RESET_TO_SERVER:
			if (sync.valuesDownloaded()){
				// The values are cleared only after a successful download, so a failed reset keeps
				// the local values, while a successful one drops entries that exist only locally.
				mValuesByName.clear();
				for (CloudKV val : sync.getAllRemoteValues()){
					mValuesByName.put(val.key(), val);
				}
			}
			if (sync.fileIndexDownloaded()){
				// After clearing, the index is rebuilt solely from the remotely added list, and
				// each of those files gets downloadAsync.
				mCloudFilesByName.clear();
				for (CloudFile cf : sync.getFilesRemotelyAdded()){
					mCloudFilesByName.put(cf.getName(), cf);
					cf.downloadAsync();
				}
			}
			break;
		}
    	// Saved after every apply, even when no part succeeded, and still inside the lock so the
    	// written files match the maps.
    	saveLocal();
    	if (sync.getState() == CloudSync.STATE_DONE || sync.getState() == CloudSync.STATE_DONE_WITH_ERRORS){
    		EV.post("evCloudManagerSync", sync);
    	}
    }
    
    
    /**
     * Queues the reset behind work already on the executor and returns before it runs.
     */
    public synchronized void syncResetToServerState(){
    	CloudSync csync = new CloudSync(this, CloudSync.OP_RESET_TO_SERVER);
    	mTaskExecutor.execute(csync);
    }
    
    public void syncSaveAndUpdate(){
    	final CloudSync csync = new CloudSync(this, CloudSync.OP_MERGE);
    	
    	// Queued before the sync, so on the single thread the local files are written before the
    	// merge begins.
    	mTaskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				saveLocal();
				EV.post("evCloudManagerSync", csync);
			}
		});
    	mTaskExecutor.execute(csync);
    }
	
	public synchronized void putKV(CloudKV kv){
		mValuesByName.put(kv.key(), kv);
	}
	
	/**
	 * Builds a new entry bound to this manager and replaces any existing one under key; nothing is
	 * written to disk here.
	 */
	public synchronized CloudKV putKV(String key, String val){
		CloudKV kv = new CloudKV(this, key, val);
		mValuesByName.put(key, kv);
		return kv;
	}
	
	public synchronized void putFile(CloudFile cf){
		mCloudFilesByName.put(cf.getName(), cf);
	}
	
	public synchronized CloudKV getValue(String key){
		return mValuesByName.get(key);
	}
	
	/**
	 * Returns a copy so callers can iterate without holding the lock; the entry objects in it are
	 * the same ones held in the map.
	 */
	public synchronized HashMap<String, CloudKV> getValuesByName(){
		return new HashMap<String, CloudKV>(mValuesByName);
	}
	
	public synchronized List<CloudKV> getValues(){
		return new ArrayList<CloudKV>(mValuesByName.values());
	}
	
	public synchronized CloudFile getFileByName(String name){
		return mCloudFilesByName.get(name);
	}
	
	public synchronized HashMap<String, CloudFile> getCloudFilesByName(){
		return new HashMap<String, CloudFile>(mCloudFilesByName);
	}
	
	public synchronized List<CloudFile> getFiles(){
		return new ArrayList<CloudFile>(mCloudFilesByName.values());
	}
	
	/**
	 * Only resolves a path under the base directory; it does not check that the file exists.
	 */
	public File getFileOnDisk(String name){
		return new File(mBaseDir, name);
	}
	
	public ExecutorService getTaskExecutor(){
		return mTaskExecutor;
	}
	
	/**
	 * If the kv load throws, the file index is not loaded either; any load failure is reported and
	 * a reset to server state is queued, and initialization is marked complete in both cases.
	 */
	private final class InitTask implements Runnable{
		@Override
		public void run() {
			try {
				loadLocalKVStoreState();
				loadLocalFileIndex();
			} catch (Throwable e) {
				CloudError.initError(CloudManager.this, e);
				// Queued behind this task on the single thread, so the reset runs only after
				// mInitialized is set.
				syncResetToServerState();
			}
			mInitialized = true;
			EV.post("evCloudManagerInitialized", CloudManager.this);
			mInitTask = null;
		}
	}
	
	/**
	 * A communication failure, a JSON errorCode of ERROR in any letter case, or any thrown error
	 * is reported through CloudError.mergeToSsoError; local state is left unchanged.
	 */
	private final class MergeToSsoTask implements Runnable{
		@Override
		public void run() {
			try{
				HttpHelper.Response res_ = HttpHelper.RequestGet(mMergeToSsoUrl + "?" + getUrlAuthParams()); //must be sso account in url params, by default it is
				if (!res_.commStatusOk()){
					CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask", "commStatus NOT Ok", res_.getThrownError());
				} else {
					JSONObject json_ = new JSONObject((String)res_.getContent());
					String errorCode_ = json_.getString("errorCode");
					String error_ = json_.optString("error", "No Error Msg");
					if (errorCode_.equalsIgnoreCase("ERROR")){
						CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask: " + errorCode_, error_, res_.getThrownError());
					} 						
				}
			} catch (Throwable t){
				CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask", "run() Error", t);
			}
		}
	}
	
	public String getUrlAuthParams(){
		return mAuthParams;
	}
	
	public String getKVStoreUrl(){
		return mKVStoreUrl;
	}
	
	public String getFileAddUrl(){
		return mFileAddUrl;
	}
	
	public String getFileDeleteUrl(){
		return mFileDeleteUrl;
	}
	
	public String getFileUrl(String fileName){
		StringBuilder sb = new StringBuilder();
		sb.append(mFileUrlPreffix).append(fileName);
		return sb.toString();
	}

	public String getFileIndexUrl(){
		return mFileIndexUrl;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getSsoId() {
		return mSsoId;
	}
}
