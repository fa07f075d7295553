/*
 * Keeps the app's in-app messages in a MessageStorage and exchanges them with the server over
 * authorized POSTs. downloadNewMessages posts the app ID and udid to the get URL.
 * MessagesResponseProcessor then adds or updates each returned message, saves storage, starts a
 * content download for each HTML message and posts evInappMessagesUpdated. confirmMessage records
 * a confirmation locally before posting it, and syncConfirmedMessages posts confirms for the
 * messages storage reports as unsynced. ConfirmResponseProcessor marks each confirmed message as
 * confirmed and synced, then saves. While the model is disabled, every public operation does
 * nothing or returns an empty list.
 */
package com.obnomex.p4p.inappmsg;

import android.net.Uri;


import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PConsts;
import com.obnomex.p4p.core.P4PHttp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for in-app messages: downloads, stores and confirms them.
 */
public class InappMessageModel {
    public static final String DBG_TAG = "P4PNext.InAppMessageLib";

    public static final String MODEL_FILENAME = "imm";

    /**
     * Shared by all instances and filled lazily by getDownloadedMsgContentDir.
     */
    private static File mDownloadedContentDir = null;


    private boolean mEnabled = false;
    private MessageStorage mMessageStorage;

    private String mGetInappMsgUrl;
    private String mConfirmInappMsgUrl;

    /**
     * Sets up storage with the idle time between app opens, then at once posts confirms for any
     * unsynced messages, so those requests start as soon as the model exists.
     */
    public InappMessageModel(String getInappMsgUrl, String confirmInappMsgUrl, int idleTimeBetweenAppOpensSecs){
        mMessageStorage = new MessageStorage(idleTimeBetweenAppOpensSecs);

        mGetInappMsgUrl = getInappMsgUrl;
        mConfirmInappMsgUrl = confirmInappMsgUrl;

        mEnabled = true;

        syncConfirmedMessages();
    }

    /**
     * Each request gets a client from P4PHttp that is built with the in-app message credentials
     * from P4PConsts.
     */
    static OkHttpClient createAuthorizedHttpClient(){
        return App.get().p4pHttp().getAuthorizedHttpClient(P4PConsts.get.INAPP_MSG_HTTP_USER,P4PConsts.get.INAPP_MSG_HTTP_PASS);
    }

    /**
     * The first call creates the directory if it is not yet a directory; later calls return the
     * cached File without checking the disk again.
     */
    public static File getDownloadedMsgContentDir(){
        if(mDownloadedContentDir == null){
            mDownloadedContentDir = App.get().getStoragePolicy().getInappMsgContentDir();
            if(!mDownloadedContentDir.isDirectory()) mDownloadedContentDir.mkdirs();
        }
        return mDownloadedContentDir;
    }


    public void confirmMessage(InappMessage msg){
        confirmMessage(msg,false);
    }


    /**
     * Runs asynchronously, and its results are handled in MessagesResponseProcessor. applicationId
     * and udid are put in the map before it goes through setupP4PHttpStdParams.
     */
    public void downloadNewMessages(){
        
        if(!mEnabled) return;

        String udid = App.get().getUserIdPolicy().getUserId().udid;

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("applicationId", App.get().getAppConsts().APPLICATION_ID());
        params.put("udid", udid);
        App.get().p4pInstanceParams().setupP4PHttpStdParams(params);

        App.get().p4pHttp().POST(mGetInappMsgUrl, createAuthorizedHttpClient()).
                postParams(params).processResponseWith(new MessagesResponseProcessor()).build().execAsync();

    }

    public List<InappMessage> getAllMessages(){
        if(!mEnabled) return new ArrayList<>(1);

        // The sync requests are only started here and run asynchronously, so the list returned
        // below reflects storage before any of their responses.
        syncConfirmedMessages();

        return mMessageStorage.getAll();
    }

    public List<InappMessage> getPendingMessages(){
        if(!mEnabled) return new ArrayList<>(1);

        return mMessageStorage.getPending();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void processCoupon(InappMessage msg){
        new InappMessageCouponTask().executeOnExecutor(App.get().getGeneralExecutor(),msg);

    }

    /**
     * Sends one confirm POST for each message that storage reports as unsynced, each with its own
     * ConfirmResponseProcessor; an empty unsynced list sends nothing.
     */
    public void syncConfirmedMessages(){
        if(!mEnabled) return;

        String udid = App.get().getUserIdPolicy().getUserId().udid;
        String applicationId = App.get().getAppConsts().APPLICATION_ID();
        ArrayList<InappMessage> messages = mMessageStorage.getUnsynced();
        InappMessage msg;
        HashMap<String,String> params;
        for(int i = 0; i < messages.size(); i++){
            msg = messages.get(i);

            params = new HashMap<String, String>();
            params.put("applicationId", applicationId);
            params.put("udid", udid);
            params.put("msgId", "" + msg.getId());
            App.get().p4pInstanceParams().setupP4PHttpStdParams(params);
            App.get().p4pHttp().POST(mConfirmInappMsgUrl, createAuthorizedHttpClient()).
            postParams(params).processResponseWith(new ConfirmResponseProcessor(msg)).build().execAsync();
        }


    }
    /**
     * noteConfirmedNow records the confirmation in storage before the request goes out, so the
     * local record exists whatever the POST returns; attempTosync is stored on the message through
     * setResend.
     */
    public void confirmMessage(InappMessage msg,boolean attempTosync){
        if(!mEnabled) return;
        String udid = App.get().getUserIdPolicy().getUserId().udid;
        String applicationId = App.get().getAppConsts().APPLICATION_ID();

        msg.setResend(attempTosync);
        mMessageStorage.noteConfirmedNow(msg);

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("applicationId", applicationId);
        params.put("udid", udid);
        params.put("msgId", "" + msg.getId());
        App.get().p4pInstanceParams().setupP4PHttpStdParams(params);

        App.get().p4pHttp().POST(mConfirmInappMsgUrl, createAuthorizedHttpClient()).
                postParams(params).processResponseWith(new ConfirmResponseProcessor(msg)).build().execAsync();

    }

    final class MessagesResponseProcessor extends P4PHttp.StringResponseProcessor {

        @Override
        public final P4PHttp.Response processResponse(P4PHttp.Response response) {
            response = super.processResponse(response);

            // Only a non-empty body is parsed; an empty or missing body leaves storage unchanged
            // and the response is returned as is.
            if(response != null && response.getContentStr() != null && response.getContentStr().length() > 0){
                try{
                    // The body is expected to be a JSON array whose first object holds status and
                    // messages, e.g. [{"status":"ok","messages":[...]}].
                    JSONObject json = new JSONArray(response.getContentStr()).getJSONObject(0);
                    // A missing "status" key throws JSONException, which is set as the processing
                    // error, so storage stays untouched.
                    if(json.getString("status").equalsIgnoreCase("ok")){
                        JSONArray msgs = json.getJSONArray("messages");
                        JSONObject temp = null;

                        ArrayList<InappMessage> msgList = new ArrayList<InappMessage>();

                        //parse received JSON-Array to List
                        for(int i = 0; i < msgs.length(); i++){
                            // Every entry is parsed before storage is touched, so an entry that is
                            // not a JSON object throws JSONException and nothing from the batch is
                            // stored.
                            temp = msgs.getJSONObject(i);
                            msgList.add(new InappMessage(temp));
                        }

                        //update all models
                        for(InappMessage m:msgList){
                            // A message already in storage is replaced through update, otherwise
                            // it is added; a single save then persists the whole batch.
                            if(mMessageStorage.contains(m))
                                mMessageStorage.update(m);
                            else
                                mMessageStorage.add(m);

                        }
                        mMessageStorage.save();

                        for (InappMessage m:msgList) {
                            // For HTML messages the message text holds the content URL. The GET
                            // writes into index.html under the message's own directory, and
                            // HtmlContentDownloadProcessor posts evInappMessageContentUpdated when
                            // the download succeeds.
                            if(m.getType().equals("HTML")){
                                // A failure for one message is swallowed, so the remaining HTML
                                // downloads still start.
                                try {
                                    //download html contents
                                    File f = m.getDownloadedHtmlMsgDir();
                                    if(!f.isDirectory())f.mkdirs();
                                    f = new File(f,"index.html");
                                    if(!f.exists())f.createNewFile();
                                    Uri u = App.get().p4pInstanceParams().setupP4PHttpStdParams(android.net.Uri.parse(m.getMessgeText()));
                                    App.get().p4pHttp().GET(u).processResponseWith(new HtmlContentDownloadProcessor(f, m)).build().execAsync();
                                } catch (Throwable e) {
                                }
                            }
                        }

                        // Posted right after the downloads are started, so HTML content may still
                        // be arriving when listeners react.
                        EV.post("evInappMessagesUpdated",InappMessageModel.this);

                    }else{
                        // A missing "error" key throws, and the JSONException is set as the
                        // processing error.
                        String errormsg = json.getString("error");
                        // Any status other than ok turns the server's error text into the
                        // processing error, and storage is left unchanged.
                        response.setProcessingError(new Exception(errormsg));
                    }
                }catch(JSONException exc){
                    response.setProcessingError(exc);
                }
            }

            return response;
        }

    }


	private final class ConfirmResponseProcessor extends P4PHttp.StringResponseProcessor {
		
		private InappMessage message = null;
		
		public ConfirmResponseProcessor(InappMessage message) {
			this.message = message;
		}

		@Override
		public final P4PHttp.Response processResponse(P4PHttp.Response response) {
			response = super.processResponse(response);

			if (response != null && response.getContentStr() != null && response.getContentStr().length() > 0) {
				try {
					JSONObject json = new JSONArray(response.getContentStr()).getJSONObject(0);

					// Once the body parses as JSON, the message is marked confirmed and synced,
					// added to storage if absent, and saved, whatever status follows; only the
					// event depends on the status being ok.
					message.markConfirmed();
					message.markSynced(); //no need to sync anymore
					
					if (!mMessageStorage.contains(message))
						mMessageStorage.add(message);

					mMessageStorage.save();

					if (json.getString("status").equalsIgnoreCase("ok")) {
						EV.post("evInappMessagesConfirmed", message);
					} else {
						String errormsg = json.getString("error");
						response.setProcessingError(new Exception(errormsg));
					}
					
				} catch (JSONException exc) {
		        	//processing error
					response.setProcessingError(exc);
		        }
				
			}

			return response;
		}

    }


}
