/*
 * Grants document and group access for testing from three in-memory sets (issue ids, group ids,
 * day dates) or from a grant-all flag. The add and remove methods change those sets and return the
 * same instance, so setup calls can be chained. hasDocAccess accepts an issue if any one set or
 * the flag matches, and hasGroupAccess checks only the group and date sets. Purchase, coupon,
 * trial and persistence hooks do nothing or return false or null, and syncing uses a no-op
 * protocol. The only constructor throws IllegalStateException, so creating an instance, even
 * through a subclass, always fails.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TestAccessPolicy extends AccessPolicy {

    /**
     * Strings are read as day-month-year in GMT, so each parsed date is that day's GMT midnight.
     */
    protected SimpleDateFormat mDateSdf = new SimpleGMTDateFormat("dd-MM-yyyy");

    protected Set<Integer> mTestAccessibleGroups = new HashSet<>();

    protected Set<Integer> mTestAccessibleIssues = new HashSet<>();

    /**
     * Lookups use Date equality, so a queried date matches only if it is exactly the same
     * millisecond as a stored one.
     */
    protected Set<Date> mTestAccessibleDates = new HashSet<>();

    protected boolean mAccessToAll = false;

    public TestAccessPolicy(){
        throw new IllegalStateException("NOT ALLOWED TO USE THIS CLASS FOR LIVE BUILDS!");

    }

    /**Adds the provided issue-group/date to the access list
     * @return {@code this}
     */
    public TestAccessPolicy addDate(String dateStr){
        try{
            Date date = mDateSdf.parse(dateStr);
            mTestAccessibleDates.add(date);

        } catch(ParseException e){
            e.printStackTrace();
        }

        return this;
    }

    /**Adds the specified group to the access list
     * @return {@code this}
     */
    public TestAccessPolicy addGroup(int groupId){
        mTestAccessibleGroups.add(groupId);

        return this;
    }

    /**Adds the provided issue to the access list
     * @return {@code this}
     */
    public TestAccessPolicy addIssue(int issueId){
        mTestAccessibleIssues.add(issueId);

        return this;
    }

    @Override
    public String[] getDocAccessProducts(Issue doc) {
        // If access already exists, no product is needed and the array is empty; otherwise the
        // caller gets a single placeholder product id.
        return (hasDocAccess(doc)?new String[0]:new String[]{"testAccess"});
    }

    @Override
    protected P4PSyncProtocol getP4PSyncProtocol() {
        return new NoOpSyncProtocol();
    }

    @Override
    public boolean hasDocAccess(Issue issue) {
        // The flag, issue id, group id and release date are checked in turn, and the first match
        // grants access.
        if(mAccessToAll) return true;

        if(mTestAccessibleIssues.contains(issue.getId())) return true;

        if(mTestAccessibleGroups.contains(issue.getGroupId())) return true;

        // This matches only when the full release date equals a stored day-start instant, so a
        // release date with a time of day never matches.
        if(mTestAccessibleDates.contains(issue.getReleaseDateFull())) return true;
        return false;
    }

    @Override
    public boolean hasGroupAccess(Group group, Date issueDate) {
        // Delegates to the int overload, so both overloads apply the same group and date rules.
        return hasGroupAccess(group.getGroupId(), issueDate);
    }

    @Override
    public void onAppSessionStarted() {
        super.onAppSessionStarted();
        // Each session starts with a freshly built empty access model, so access here comes only
        // from the test sets.
        setAccessModel(new AccessModelBuilder().build());

    }

    /**Removes the provided issue-group/date from the access list
     * @return {@code this}
     */
    public TestAccessPolicy removeDate(String dateStr){
        try{
            Date date = mDateSdf.parse(dateStr);
            mTestAccessibleDates.remove(date);

        } catch(ParseException e){
            e.printStackTrace();
        }

        return this;
    }

    /**Removes the specified group from the access list
     * @return {@code this}
     */
    public TestAccessPolicy removeGroup(int groupId){
        // The int is boxed and removed by value, and an id that is not present is ignored.
        mTestAccessibleGroups.remove(groupId);

        return this;
    }

    /**Removes the provided issue from the access list
     * @return {@code this}
     */
    public TestAccessPolicy removeIssue(int issueId){
        mTestAccessibleIssues.remove(issueId);

        return this;
    }

    public TestAccessPolicy setAccessToAll(boolean enableAccessToAll){
        this.mAccessToAll = enableAccessToAll;

        return this;
    }

//............................................
//............... hasGroupAccess

    @Override
    public boolean hasGroupAccess(int groupId, Date issueDate) {
        if(mTestAccessibleGroups.contains(groupId)) return true;
        // issueDate has to be exactly one of the stored instants, so a date with a time of day
        // does not match.
        if(mTestAccessibleDates.contains((issueDate))) return true;
        return false;
    }

    public TestAccessPolicy addDate(Date date){
        // Trimming to the start of the day stops a time-of-day part from defeating the
        // exact-equality lookups.
        date = DateUtils.normalizeToDayStart(date);
        mTestAccessibleDates.add(date);
        return this;
    }

    //placeholders
    @Override
    public boolean hasProduct(String productIdentifier){return false;}
    @Override
    protected void initPayLib(){}
    @Override
    public void onAppCreated(){}
    @Override
    public void onAppSessionEnded(){}
    @Override
    protected void onStorePurchaseCompleted(AccessItem newItem, PurchaseTag purchaseTag){}
    @Override
    public TrialAbo trialAboRequest(Issue doc){return null;}
    @Override
    protected void onTrialAboProcessingCompleted(AccessItem item){}
    @Override
    public CouponRequest redeemCoupon(String couponCode){return null;}
    @Override
    protected void addCouponProductIdInProcessing(String productId, String couponCode){}
    @Override
    protected void removeCouponProductIdFromProcessing(String couponCode){}
    @Override
    protected void onCouponItemProcessingCompleted(AccessItem item){}
    @Override
    public void restorePurchases(){}
    @Override
    protected void loadSavedAccessModel(){}
    @Override
    public void saveAccessModel(AccessModel model, boolean syncWithP4P){}
    @Override
    protected boolean usesServerSidePaymentsVerification(){return false;}
    /**
     * Every event is answered with false.
     */
    @Override
    public boolean uiEvent(String event, Object params){return false;}
    @Override
    protected void onNewAccessItemSynchronizedWithP4P(AccessItem newItem, AccessItem matchingItemFromList){}
    @Override
    protected void addSpecGroupAccess(int groupId, String accessProduct){}
    @Override
    protected void addSpecDocAccess(int docId, String accessProduct){}
    @Override
    public boolean canUseProbeAbo(){
        return false;
    }

}
