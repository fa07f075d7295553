package com.obnomex.p4p.policies.access;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp.Request;
import com.obnomex.p4p.core.P4PHttp.Response;
import com.obnomex.p4p.core.P4PHttp.StringResponseProcessor;
import com.obnomex.p4p.model.Group;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks a print subscription (Kundennummer + Postleitzahl) against every service URL for each
 * print abo id of the target group. The outcome is posted as "evPrintAboValidationDone" with the
 * validator itself as the parameter.
 */
public class PrintAboValidator {

    public enum STATE { CHECKING, FAILED_TO_CHECK, VALID, INVALID };

    public final static String TAG = "P4PLib2";

    public final static String PRINT_ABO_PRODUCT_PREFFIX = "PrintAbo."; //e.g. PrintAbo.123456.78123 - where the 1st number is the Kundennummer an the 2nd is the Postleitzahl

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. isValid uses strict bounds, so an item starting in
     * the future or exactly one week ago is not valid.
     */
    public static final long MAX_VALID_TIME_MS = 7 * 24 * 60 * 60 * 1000L; // 1 week - try to update in the meantime
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms. Between 12 hours and one week an item is still valid
     * but gets rechecked.
     */
    public static final long CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L; // 12 hrs

    /**
     * can be used to create a printabo product id by using the code, plz and group id
     * @param code
     * @param plz
     * @param groupId
     * @return
     */
    public static String genPrintAboProductId(String code, String plz, int groupId){
        // For example, code "123", plz "456" and group 7 give "PrintAbo.123.456.7". A dot inside
        // code or plz adds parts, and getPrintAboCodesFromProduct then rejects the id.
        return PRINT_ABO_PRODUCT_PREFFIX + code + "." + plz + "." + groupId;
    }

    /**
     * returns an array of Strings containing Kundennummer, Postleitzahl and groupId if provided
     * can be used to verify the product id
     * @param productId
     * @return
     */
    public static String[] getPrintAboCodesFromProduct(String productId){
        if(productId == null || !productId.startsWith(PRINT_ABO_PRODUCT_PREFFIX))
            return null;

        String srcStr = productId.substring(PRINT_ABO_PRODUCT_PREFFIX.length());
        // The dot must be escaped because split takes a regex. Trailing empty parts are dropped,
        // so "PrintAbo.123.456." yields 2 parts.
        String[] parts = srcStr.split("\\.");
        if(parts.length != 2 && parts.length != 3)
            return null;
        else
            return parts;
    }

    /**
     * urls used for direct verification
     * each url contains three %@ placeholders, replaced in order by the Kundennummer, the Postleitzahl
     * and the print abo id of the group the user aims to access
     */
    private static String[] mServiceUrls;

    private STATE mState;

    private Date mValidationDate;

    private String mCode;
    private String mPlz;
    private Group mGroup;

    /**
     * Keyed by print abo id, then by request, holding each request's latest state.
     */
    private Map<String, Map<Request, STATE>> mPartialStatus = new HashMap<>();

    /**
     * Only one update round is tracked. Each updateCurrentItems call replaces it, and it is reset
     * to null once the model is updated.
     */
    private static UpdateListener mUpdateListener;

    public PrintAboValidator(STATE state){
        mState = state;
    }

    private PrintAboValidator(String code, String plz, Group group){
        mState = STATE.CHECKING;
        mCode = code;
        mPlz = plz;
        mGroup = group;
        mValidationDate = App.get().currDate();
    }

    /**
     * initializes the print abo validator with the service api urls
     * @param serviceUrls
     */
    public static void init(String[] serviceUrls){
        mServiceUrls = serviceUrls;
    }

    /**
     * check method to see if print abo feature is enabled
     * @return
     */
    public static boolean isPrintAboSupported(){
        return mServiceUrls != null;
    }

    /**
     *
     * @param item
     * @return true if the given item is a valid printabo item
     */
    public static boolean isValid(AccessItem item){
        if(item.getType() != AccessItem.TYPE.PRINT_ABO || !isPrintAboSupported())
            return false;

        Date currDate = App.get().currDate();
        Date startDate = item.getStartDate();
        long validTime = currDate.getTime() - startDate.getTime();

        return (validTime > 0 && validTime < MAX_VALID_TIME_MS);
    }

    /**
     *
     * @param item
     * @return a boolean indicating whether the give print abo access item should be checked
     * true if the checking interval for the server is exceeded
     */
    public static boolean needsCheck(AccessItem item){
        if(item.getType() != AccessItem.TYPE.PRINT_ABO || !isPrintAboSupported())
            return false;

        Date currDate = App.get().currDate();
        Date startDate = item.getStartDate();
        long checkTime = currDate.getTime() - startDate.getTime();

        return checkTime > CHECK_INTERVAL_MS;
    }

    /**
     * validates the given item
     * @param item
     */
    public static PrintAboValidator validateAccess(AccessItem item){
        if(!isPrintAboSupported()) return new PrintAboValidator(STATE.INVALID);

        try{
            String[] codes = getPrintAboCodesFromProduct(item.getProductId());
            Group group = App.get().getState().getPdfPlaces().findGroupById(item.getGroupId());
            // A product id that is not a print abo id gives null codes. The resulting exception,
            // like a failed group lookup, ends as FAILED_TO_CHECK. The group comes from the item,
            // not from the id's third part.
            return validateCode(codes[0], codes[1], group);
        } catch (Throwable ex){
            return new PrintAboValidator(STATE.FAILED_TO_CHECK);
        }
    }

    /**
     * validates the given code and plz pair
     * @param code
     * @param plz
     * @param group
     */
    public static PrintAboValidator validateCode(String code, String plz, Group group){
        if(!isPrintAboSupported()) return new PrintAboValidator(STATE.INVALID);

        PrintAboValidator validator = new PrintAboValidator(code, plz, group);
        validator.startValidation();
        return validator;
    }

    public static synchronized void updateCurrentItems(){
        if(!isPrintAboSupported()) return;
        if(App.get().getAccessPolicy() == null) return;
        AccessModel model = App.get().getAccessPolicy().getAccessModel();
        if(model == null) return;

        // Creating the listener registers it for validation events.
        mUpdateListener = new UpdateListener();
        for(AccessItem item : model.getItems()){
            if(needsCheck(item)){ //checks if access item type is print abo
                PrintAboValidator validator = validateAccess(item);
                // Only validators still waiting on requests are tracked; the others have already
                // reached their final state.
                if(validator != null && validator.getState() == STATE.CHECKING){
                    mUpdateListener.add(validator, item);
                }
            }
        }
    }

    /**
     * All requests are built before any is executed, so an early response cannot judge an
     * incomplete map. A null group, no non-empty print abo ids, or no usable URL ends as INVALID.
     */
    private synchronized void startValidation(){
        if(mGroup == null) {
            notifyState(STATE.INVALID);
            return;
        }

        mPartialStatus.clear();
        for(String groupId :mGroup.getProperties().getPrintAboIds()){
            if(groupId == null || groupId.length() == 0) continue;

            for(String url : mServiceUrls){
                // The placeholders are filled in order: first the code, then the plz, then the
                // print abo id.
                String parsedUrl = url.replaceFirst("%@", mCode).replaceFirst("%@", mPlz).replaceFirst("%@", groupId);
                if(parsedUrl == null || parsedUrl.length() <= 0) continue;
                Request request =  App.get().p4pHttp().GET(parsedUrl).processResponseWith(new StatusResponseProcessor(groupId)).build();
                Map<Request, STATE> innerMap = mPartialStatus.get(groupId);
                // One inner map per print abo id, shared by all service URLs.
                if(innerMap == null)  innerMap = new HashMap<>();
                innerMap.put(request, STATE.CHECKING);
                mPartialStatus.put(groupId, innerMap);
            }
        }

        if (mPartialStatus.size() > 0){
            for(String groupId : mPartialStatus.keySet()){
                Map<Request, STATE> status = mPartialStatus.get(groupId);
                for(Request request : status.keySet()){
                    request.execAsync();
                }
            }
        } else {
            notifyState(STATE.INVALID);
        }
    }

    /**
     * VALID wins. Any entry still CHECKING that is met first postpones the decision, and the last
     * response re-runs this. FAILED_TO_CHECK outranks INVALID, so one failed request turns an
     * otherwise invalid result into FAILED_TO_CHECK.
     */
    private synchronized void updateOverallStatus(){
        STATE state = STATE.CHECKING;

        for(String groupId : mPartialStatus.keySet()){
            Map<Request, STATE> status = mPartialStatus.get(groupId);
            for(Request request : status.keySet()){
                STATE resultState = status.get(request);
                if(resultState == STATE.VALID){
                    mPartialStatus.clear();
                    notifyState(STATE.VALID);
                    return;
                } else if(resultState == STATE.CHECKING)
                    return; // there are still running requests that may give us valid
                else if(resultState == STATE.FAILED_TO_CHECK || (resultState == STATE.INVALID && state == STATE.CHECKING)) {
                    state = resultState;
                }
            }
        }
        // Listeners are notified only when the state changes.
        if(state != mState){
            mPartialStatus.clear();
            notifyState(state);
        }

    }

    private void notifyState(STATE state){
        mState = state;
        EV.post("evPrintAboValidationDone", this);
    }

    public STATE getState(){
        return mState;
    }

    public Group getGroup(){
        return mGroup;
    }

    public Date getValidationDate(){
        return mValidationDate;
    }

    public String getCode(){
        return mCode;
    }

    public String getPlz(){
        return mPlz;
    }


    /**
     * One processor per print abo id, so each response is filed under the id it was sent for.
     */
    private final class StatusResponseProcessor extends StringResponseProcessor{

        private String groupId;

        StatusResponseProcessor(String groupId){
            this.groupId = groupId;
        }

        @Override
        public final Response processResponse(Response response) {
            response = super.processResponse(response);
            Request request = response.getRequest();
            Map<Request, STATE> status = mPartialStatus.get(groupId);
            // The overall result has already been decided and the map cleared.
            if(status == null) return null;

            if(response.success()){
                String result = response.getContentStr();

                // Only a body containing "Alles o.k." or equal to "ok" after trimming is valid.
                // Any other successful body, including an empty one, is INVALID.
                if (result != null && (result.contains("Alles o.k.") || result.trim().equals("ok"))){
                        status.put(request, STATE.VALID);
                } else
                    status.put(request, STATE.INVALID);

            } else {
                // A failed HTTP call counts as FAILED_TO_CHECK, not INVALID.
                status.put(request, STATE.FAILED_TO_CHECK);
            }

            updateOverallStatus();
            // The result lives in mPartialStatus; the response itself is not passed on.
            return null;
        }
    }

    /**
     * Collects the final states of the tracked validators. After the last one reports, it applies
     * all additions and removals to the access model in one build.
     */
    private final static class UpdateListener implements EvReceiver{
        private Map<PrintAboValidator, AccessItem> mItemsToUpdate = new HashMap<>();
        private List<PrintAboValidator> mValidItems = new ArrayList<>();
        private List<PrintAboValidator> mInvalidItems = new ArrayList<>();

        {
            EV.register("evPrintAboValidationDone", this);
        }

        public synchronized void add(PrintAboValidator validator, AccessItem item){
            mItemsToUpdate.put(validator, item);
        }

        private synchronized void updateAccessModel(){
            if(App.get().getAccessPolicy() != null && App.get().getAccessPolicy().getAccessModel() != null){
                AccessModelBuilder builder = App.get().getAccessPolicy().getAccessModel().modify();
                for(PrintAboValidator validator : mValidItems){
                    builder.add(validator);
                }
                for(PrintAboValidator validator : mInvalidItems){
                    builder.remove(validator);
                }
                builder.buildAndUpdate();
            }
            // Drops the static reference once this round has been applied, unless a newer round replaced it.
            if(mUpdateListener == this) mUpdateListener = null;
        }

        @Override
        public synchronized boolean uiEvent(String name, Object params) {
            if (name == null || !name.equals("evPrintAboValidationDone")) {
                return true;
            } else if (params != null && params instanceof PrintAboValidator) {
                PrintAboValidator validator = (PrintAboValidator) params;
                if (!mItemsToUpdate.containsKey(validator)) {
                    return true;
                }
                // FAILED_TO_CHECK removes the item only if it has fallen outside the one-week
                // window; INVALID always removes it.
                if (validator.getState() == STATE.VALID) {
                    mValidItems.add(validator);
                } else if (validator.getState() == STATE.FAILED_TO_CHECK) {
                    //validation failed, remove item if item was not right from the beginning
                    if(!PrintAboValidator.isValid(mItemsToUpdate.get(validator)))
                        mInvalidItems.add(validator);
                } else if (validator.getState() == STATE.INVALID) {
                    //invalid validation, remove item
                    mInvalidItems.add(validator);
                }

                // Untracked validators are ignored above, so only tracked ones reach this point.
                mItemsToUpdate.remove(validator);

                //if this was the last one, update access model
                if (mItemsToUpdate.size() == 0) {
                    updateAccessModel();
                }
            }
            return true;
        }
    }
}
