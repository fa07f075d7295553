/*
 * Holds four kinds of startup message (normal, update, end-of-life, tutorial) parsed from a JSON
 * root, each kept as a map from language key to a downloadable file resource. Parsing reads the
 * "androidSm" or "androidTab" block depending on a boolean resource. downloadNewMessages starts
 * async downloads for the resources of the device language, falling back to the default language,
 * that are not yet available, and records them as pending. Each resource's download callback
 * reports to downloadFinished, which posts "evHelloMessagesUpdated" once the pending list is
 * empty. A message shows when shouldDisplay finds its hashCode differs from the value stored under
 * its preference key and its type-specific canDisplay rule agrees.
 */
package com.obnomex.p4p.model;

import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4plib.R;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HelloMessage {
	/**
	 * Preference keys handed to each resource as its name; the stored int is the hashCode of the
	 * last displayed message of that kind.
	 */
	public static final String PREF_LAST_NORMAL_MSG_HASH="lastNormalMsgHash";
	public static final String PREF_LAST_UPDATE_MSG_HASH="lastUdpateMsgHash";
	public static final String PREF_LAST_EOL_MSG_HASH="lastEOLMsgHash";
	/**
	 * Stores the app version at which an update message was last marked displayed.
	 */
	public static final String PREF_LAST_UPDATE_MSG_VERSION="lastUdpateMsgVersion";
	public static final String PREF_LAST_TUTORIAL_MSG_HASH="lastTutorialMsgHash";
	
	/**
	 * Keyed by the language keys of the platform block; a section missing from the JSON leaves its
	 * map empty, so its getter returns null.
	 */
	private Map<String, HelloMessageResource> normalMessage=new HashMap<String, HelloMessageResource>();
	private Map<String, HelloMessageResource> updateMessage=new HashMap<String, HelloMessageResource>();
	private Map<String, HelloMessageResource> eolMessage=new HashMap<String, HelloMessageResource>();
	private Map<String, HelloMessageResource> tutorialMessage = new HashMap<String, HelloMessageResource>();
	
	/**
	 * Resources whose download is still in flight; the list itself is the lock used by both
	 * downloadNewMessages and downloadFinished.
	 */
	private List<FileResource> mPendingDownloadMessages=new ArrayList<FileResource>();//Necessary with multiple message files!
	
	public enum MessageType{
		HELLO,
		UPDATE,
		EOL,
		TUTORIAL
	}

	public HelloMessage(JSONObject root){
		parseMessages(root.optJSONObject("Normal"), normalMessage, MessageType.HELLO, 
				PREF_LAST_NORMAL_MSG_HASH);
		parseMessages(root.optJSONObject("Update"), updateMessage, MessageType.UPDATE, 
				PREF_LAST_UPDATE_MSG_HASH);
		parseMessages(root.optJSONObject("EOL"), eolMessage, MessageType.EOL, 
				PREF_LAST_EOL_MSG_HASH);
		parseMessages(root.optJSONObject("Tutorial"), tutorialMessage, MessageType.TUTORIAL,
				PREF_LAST_TUTORIAL_MSG_HASH);
	}
	
	/**
	 * Returns null if messages are disabled or root is null.
	 */
	public static HelloMessage fromJSON(JSONObject root, boolean enabled){
		if(!enabled || root==null){
			return null;
		}
		
		HelloMessage msg=new HelloMessage(root);
		
		return msg;
	}
	
	private static boolean isSmartphone(){
		// Reads the boolean resource isSmartphoneUi; parseMessages uses the result to choose
		// between the "androidSm" and "androidTab" blocks.
		boolean isTablet=App.get().getResources().getBoolean(R.bool.isSmartphoneUi);
		
		return isTablet;
	}
	
	private void parseMessages(JSONObject root, Map<String, HelloMessageResource> msgList, MessageType type, String pref){
		//*** Parse message files ***//
		if(root==null){
			return;
		}

		JSONObject msgs=null;
		if(isSmartphone()){
			msgs=root.optJSONObject("androidSm");
		}else{
			msgs=root.optJSONObject("androidTab");
		}
		if(msgs!=null){
			Iterator<String> langKey=msgs.keys();
			while(langKey.hasNext()){
				String key=langKey.next();
				JSONObject lang=msgs.optJSONObject(key);
				// optString without a default gives an empty string when the key is missing.
				String messageUrl=lang.optString("messageUrl");
				String messageModified=lang.optString("messageModified");
				String minVersion = lang.optString("minVersion");
				HelloMessageResource res = null;
				// The message type picks the resource subclass; minVersion is only passed on for
				// UPDATE messages.
				if(type == MessageType.HELLO){
					res = new HelloMessageResource(pref, messageUrl, messageModified);
				}else if(type == MessageType.UPDATE){
					res = new UpdateMessageResource(pref, messageUrl, messageModified, minVersion);
				}else if(type == MessageType.EOL){
					res = new EOLMessageResource(pref, messageUrl, messageModified);
				}else if(type == MessageType.TUTORIAL){
					res = new TutorialMessageResource(pref, messageUrl, messageModified);
				}
				msgList.put(key, res);
			}
		}
	}
	
	public class HelloMessageResource extends FileResource {
		protected MessageType mMessageType = MessageType.HELLO;
		
		protected HelloMessageResource(final String lastHashId, final String url, final String modified) {
			super(lastHashId, url, modified);
		}

		@Override
		protected void onResourceDownloaded() {
			// The base class handles the download first; this then reports to the owning
			// HelloMessage so it can update the pending list.
			super.onResourceDownloaded();
			downloadFinished(this, true);
		}

		@Override
		protected void onResourceDownloadFailed() {
			super.onResourceDownloadFailed();
			downloadFinished(this, false);
		}

		public void setDisplayed(){
			// Stores this resource's hashCode under its preference key, which shouldDisplay
			// compares against afterwards.
			App.get().getDefaultPreferences().edit().putInt(
					name, HelloMessageResource.this.hashCode()).commit();
		}
		public boolean shouldDisplay(){
			SharedPreferences prefs=App.get().getDefaultPreferences();
			// -1 is the default when nothing is stored yet, so a message that was never displayed
			// passes this check unless its hashCode is -1.
			if(resourceAvailable() &&
				HelloMessageResource.this.hashCode() != prefs.getInt(name, -1) &&
				canDisplay()){
				return true;
			}
			return false;
		}
		
		/**
		 * 
		 * @return true if the message should be displayed in the current state
		 */
		public boolean canDisplay(){
			return true;
		}
	}
	
	public class TutorialMessageResource extends HelloMessageResource {
		protected TutorialMessageResource(final String lastHashId, final String url, final String modified) {
			super(lastHashId, url, modified);
			mMessageType = MessageType.TUTORIAL;
		}

		@Override
		public boolean canDisplay() {
			// Always false, so shouldDisplay never returns true for a tutorial resource.
			return false;
		}

		@Override
		public void setDisplayed() {
			// the tutorial is never explicitly displayed (like hello message),
			// so no superclass call
		}
		
		@Override
		protected P4PHttp.ResponseProcessor getDownloadFileProcessor(){
			// The tutorial is downloaded as a zip into the target file; success is reported only
			// after its last-modified time has been set to getLastModifiedForFile.
			return new P4PHttp.DownloadZipProcessor(getTargetFile()){
				@Override
				public final P4PHttp.Response processResponse(P4PHttp.Response r) {
					r = super.processResponse(r);
					if(r != null && r.success()){
						if(FilesUtil.setLastModified(TutorialMessageResource.this.getTargetFile(),
								TutorialMessageResource.this.getLastModifiedForFile()) == true){
							
							TutorialMessageResource.this.onResourceDownloaded();
						}
						
					}else{
						// On failure an existing target file or directory gets its last-modified
						// time reset to 0 before the failure is reported.
						if((TutorialMessageResource.this.getTargetFile().isDirectory() || TutorialMessageResource.this.getTargetFile().isFile()) &&
								TutorialMessageResource.this.getTargetFile().exists()){
							
							FilesUtil.setLastModified(TutorialMessageResource.this.getTargetFile(), 0L);
						}
						TutorialMessageResource.this.onResourceDownloadFailed();
					}
					return r;
				}
			};
		}
	}
	
	public class UpdateMessageResource extends HelloMessageResource {
		private String minVersion;
		
		protected UpdateMessageResource(final String lastHashId, final String url, final String modified, final String minVersion) {
			super(lastHashId, url, modified);
			mMessageType = MessageType.UPDATE;
			this.minVersion = minVersion;
		}

		@Override
		public boolean canDisplay(){
			final String appVersion = App.get().p4pInstanceParams().getAppVersion();
			
			/* should only display messages for the current app version */
			boolean versionOk = VersionComparator.compare(minVersion, appVersion) == 0;
			/* no version stored yet, or the stored one compares greater than the app version */
			boolean versionNew = true;
			
			SharedPreferences prefs = App.get().getDefaultPreferences();
			
			String lastToShow = prefs.getString(PREF_LAST_UPDATE_MSG_VERSION, null);
			if(lastToShow != null){
				// E.g. stored "3.0" against app "2.5" gives true, but stored "2.5" against app
				// "2.5" gives false, so once setDisplayed records the current version the message
				// is blocked for that version.
				versionNew = VersionComparator.compare(lastToShow, appVersion) > 0;
			}
			
			return versionOk && versionNew;
		}
		
		@Override
		public void setDisplayed(){
			final String appVersion = App.get().p4pInstanceParams().getAppVersion();	
			
			SharedPreferences prefs=App.get().getDefaultPreferences();
			SharedPreferences.Editor editor=prefs.edit();
			// Records both the hash and the current app version, the two values that shouldDisplay
			// and canDisplay check.
			editor.putInt(this.name, hashCode());
			editor.putString(PREF_LAST_UPDATE_MSG_VERSION, appVersion);
			editor.commit();
		}
	}
	
	public class EOLMessageResource extends HelloMessageResource {
		protected EOLMessageResource(final String lastHashId, final String url, final String modified) {
			super(lastHashId, url, modified);
			mMessageType = MessageType.EOL;
		}

		/**
		 * The EOL message should only be displayed if the user possesses a subscription to one of 
		 * the main (EOL) groups.
		 */
		@Override
		public boolean canDisplay(){
			try {
				// Any Throwable, for example from a missing state or access model, makes the
				// message not displayable.
				List<AccessItem> accessItems = App.get().getAccessPolicy().getAccessModel().getItems();

				for(AccessItem item : accessItems) {
					/* is subscription && is not probe */
					if(((item.getType() == AccessItem.TYPE.ABO && !AboProduct.productIdIsProbeAbo(item.getProductId()) && !AboProduct.productIdIsCoupon(item.getProductId())) ||
							(AboProduct.productIdIsPrintAbo(item.getProductId())))){
						/* is subscribed to EOL maingroup */
						if(App.get().getState().getPdfPlaces().findEolGroupById(item.getGroupId()) != null) {
							return true;
						}
					}
				}
			}catch (Throwable e){
				return false;
			}

			return false;
		}
	}
	
	public void downloadNewMessages(){
		synchronized (mPendingDownloadMessages) {
			// Clearing forgets resources from an earlier round, and downloadFinished ignores their
			// later callbacks.
			mPendingDownloadMessages.clear();
			
			FileResource normalMessages=getNormalMessage();
			// Only resources not yet available are fetched; if none need fetching, nothing is
			// added and no update event is posted.
			if(normalMessages!=null  &&  !normalMessages.resourceAvailable()){
				mPendingDownloadMessages.add(normalMessages);
				// Each resource is added before its request starts, and the lock is held for the
				// whole method, so a completion on another thread waits in downloadFinished and
				// cannot empty the list and post the event before later resources are added.
				normalMessages.request().execAsync();
			}
			FileResource updateMessage=getUpddateMessage();
			if(updateMessage!=null && !updateMessage.resourceAvailable()){
				mPendingDownloadMessages.add(updateMessage);
				updateMessage.request().execAsync();
			}
			FileResource eolMessage=getEOLMessage();
			if(eolMessage!=null  &&  !eolMessage.resourceAvailable()){
				mPendingDownloadMessages.add(eolMessage);
				eolMessage.request().execAsync();
			}
			FileResource tutorialMessage = getTutorialMessage();
			if(tutorialMessage != null && !tutorialMessage.resourceAvailable()) {
				mPendingDownloadMessages.add(tutorialMessage);
				tutorialMessage.request().execAsync();
			}
		}
	}
	
	public void downloadFinished(FileResource res, boolean success){
		synchronized (mPendingDownloadMessages) {
			// Success and failure both count as finished; the event is posted when the last
			// pending resource reports, whatever the outcome.
			if(mPendingDownloadMessages.contains(res)){
				mPendingDownloadMessages.remove(res);
				if(mPendingDownloadMessages.size() == 0){
					EV.post("evHelloMessagesUpdated", this);
				}
			}
		}
	}
	
	public HelloMessageResource findResource(Map<String, HelloMessageResource> msgs){
		// The device language code is lowercased before lookup, then the default language code is
		// tried; the result is null if neither key exists.
		String devLangCode= App.get().getLocalizationPolicy().getCurrentDeviceLangCode().toLowerCase();
		String defLangCode= App.get().getLocalizationPolicy().getDefaultLangCode();
		
		HelloMessageResource msg=msgs.get(devLangCode);
		if(msg==null){
			msg=msgs.get(defLangCode);
		}
		
		return msg;
	}
	
	public HelloMessageResource getNormalMessage(){
		return findResource(normalMessage);
	}
	public HelloMessageResource getUpddateMessage(){
		return findResource(updateMessage);
	}
	public HelloMessageResource getEOLMessage(){
		return findResource(eolMessage);
	}
	public HelloMessageResource getTutorialMessage() {
		return findResource(tutorialMessage);
	}
}
