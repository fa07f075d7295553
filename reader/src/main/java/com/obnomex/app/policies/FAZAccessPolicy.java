/*
 * Extends the base access policy with extra subscription sources, trial-subscription handling and
 * an additional bundle-based check for group access. On app creation it registers for
 * "evAppInitDone", maps special groups to named access keys, adds five external subscription
 * objects and then starts two event accumulators. The check accumulator requests a trial for the
 * latest issue of each group with a probe product and stores the configured ones in
 * mPendingTrialAbo, keyed by group id. The buy accumulator activates stored trials once they
 * become available, and checkTrialMessage then shows a single popup. migrateFromPlusApp stores a
 * token that the loadExternalAbos call it triggers hands to a new FAZExternalAbo.
 */
package com.obnomex.app.policies;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.app.OnboardingActivity;
import com.obnomex.app.R;
import com.obnomex.app.model.FAZAboFallback;
import com.obnomex.app.model.FAZAutoLoginAbo;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.model.FAZHtmlAbo;
import com.obnomex.app.model.FAZPrintCodeExternalAbo;
import com.obnomex.app.model.FAZPrintExternalAbo;
import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.paylib.BasePayLib;

import java.util.Date;
import java.util.List;

public class FAZAccessPolicy extends AccessPolicy {

    private FAZAboFallback mAboFallback;
    private FAZHtmlAbo mHtmlAbo;
    private FAZPrintExternalAbo mPrintExternalAbo;
    private FAZPrintCodeExternalAbo mPrintCodeExternalAbo;
    private FAZAutoLoginAbo mAutoLoginAbo;

    /**
     * Holds a value only between migrateFromPlusApp and the loadExternalAbos call it makes;
     * loadExternalAbos always clears it, so a later reload never reuses the token.
     */
    private String mPendingToken = null;

    /**
     * Reruns checkTrialAbo each time the accumulator delivers a batch of "evDocAccessUpdated" or
     * "evAppInitDone" events.
     */
    public class ProbeAboCheckLogic extends EventAccumulator {
        public ProbeAboCheckLogic() {
            super(5000L, "evDocAccessUpdated", "evAppInitDone");

            // Runs one check at once when the model, state and App.get().getState().getP4PAppData() are already present, so a
            // policy created after init does not wait for the next event.
            if(App.get().getAccessPolicy().getAccessModel()!=null
                    && App.get().getState() != null
                    && App.get().getState().getP4PAppData() != null)
                checkTrialAbo();
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> list) {
            checkTrialAbo();
        }
    }

    protected ProbeAboCheckLogic mProbeAboCheckLogic;
    protected ProbeAboBuyLogic mProbeAboBuyLogic;
    /**
     * Pending trials keyed by group id; the map is also the monitor for every read and write of it
     * in this class, in checkTrialAbo, checkTrialMessage and the buy accumulator.
     */
    private SparseArray<TrialAbo> mPendingTrialAbo = new SparseArray<>();

    /**
     * Makes the same three readiness checks as the ProbeAboCheckLogic constructor, so it can be
     * called before init completes and simply does nothing then.
     */
    private void checkTrialAbo() {
        if(App.get().getAccessPolicy().getAccessModel()==null)
            return;

        if(App.get().getState() == null)
            return;

        if(App.get().getState().getP4PAppData() == null)
            return;

        if(App.get().getAccessPolicy().canUseProbeAbo()) {
            synchronized (mPendingTrialAbo) {
                List<Group> groups = App.get().getState().getPdfPlaces().getGroups();
                for (Group g : groups) {
                    // A group that already has an entry is skipped, so each group gets at most one
                    // stored trial; nothing in this class removes entries.
                    if (mPendingTrialAbo.get(g.getGroupId()) != null)
                        continue;

                    if(g.getProbeAboProduct(true)!=null) {
                        Issue latestDoc = g.getLatestDoc();
                        if(latestDoc != null) {
                            TrialAbo trialAbo = App.get().getAccessPolicy().trialAboRequest(latestDoc);
                            // Only trials that come back PRODUCT_CONFIGURED are stored; a null
                            // result or any other state leaves the group free, so the next batch
                            // asks again.
                            if (trialAbo != null && trialAbo.getState() == TrialAbo.STATE.PRODUCT_CONFIGURED) {
                                //service valid
                                mPendingTrialAbo.put(g.getGroupId(), trialAbo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set only after the popup is shown, so the trial message appears at most once per policy
     * instance.
     */
    private boolean mTrialAboMessageDisplayed = false;

    /**
     * One stored trial still configured or activating makes the whole method return, so the popup
     * waits until every trial has settled. The day count is the maximum, not the sum, over
     * activated trials: with trials of 7 and 14 days, totalDays ends at 14.
     */
    public void checkTrialMessage() {

        if(mTrialAboMessageDisplayed)
            return;

        int totalDays=0;

        synchronized (mPendingTrialAbo) {
            for(int i=0;i< mPendingTrialAbo.size();i++) {
                int key = mPendingTrialAbo.keyAt(i);
                TrialAbo trialAbo = mPendingTrialAbo.get(key);
                if(trialAbo!=null) {
                    if(trialAbo.getState() == TrialAbo.STATE.PRODUCT_ACTIVATION_IN_PROGRESS || trialAbo.getState() == TrialAbo.STATE.PRODUCT_CONFIGURED)
                        return; //pocakaj da se vse konca
                    else if(trialAbo.getState() == TrialAbo.STATE.PRODUCT_ACTIVATED) {
                        //collect days
                        int days = 0;
                        // A trial without a product or group keeps days at 0, so it never raises
                        // the count.
                        if (trialAbo.getProduct() != null && trialAbo.getProduct().getGroup() != null)
                            days = trialAbo.getProduct().getGroup().getProperties().getProbeAboDays();

                        if(days > totalDays)
                            totalDays = days;
                    }
                }
            }
        }

        // With no activated trial that has a positive day count, no popup is shown and the flag
        // stays false, so a later call can still show it.
        if(totalDays<=0)
            return;

        //show message
        String msgTxt = null;
        // While onboarding is in front nothing is shown and the flag stays unset, so the next
        // activation batch tries again.
        if(App.get().getCurrentActivity() != null
                && App.get().getCurrentActivity() instanceof OnboardingActivity)
            return;

        if(mTrialAboMessageDisplayed)
            return;

        // The plural text receives totalDays as both format arguments; exactly one day uses the
        // singular string, which takes no arguments.
        if(totalDays>1)
            msgTxt = App.get().getString(R.string.mod_fazProbeAboMessageX, totalDays, totalDays);
        else
            msgTxt = App.get().getString(R.string.mod_fazProbeAboMessage);

            App.get()
                    .popups()
                    .newMsg(msgTxt)
                    .setTitle(R.string.mod_fazProbeAboTitle)
                    .setNeutralBtn(R.string.mod_ok, null)
                    .show();

        mTrialAboMessageDisplayed = true;
    }

    /**
     * Handles batches of "evTrialAboStatusUpdate" events; each event's data must be a TrialAbo,
     * because it is cast without a check.
     */
    public class ProbeAboBuyLogic extends EventAccumulator {
        public ProbeAboBuyLogic() {
            super(5000L, "evTrialAboStatusUpdate");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> list) {

            boolean checkMessage = false;
            if(list != null) {
                for (AccumulatedEvent ev : list) {
                    TrialAbo abo = (TrialAbo) ev.data;
                    synchronized (mPendingTrialAbo) {
                        // Compares by identity, so only the exact object stored for the group is
                        // acted on. An available trial is activated with false; an activated trial
                        // sets a flag so that checkTrialMessage runs once after the whole batch,
                        // not once per event.
                        if(mPendingTrialAbo.get(abo.getGroupId()) == abo) {
                            if(abo.getState() == TrialAbo.STATE.PRODUCT_AVAILABLE)
                                abo.activateAbo(false); //automatski prozi
                            else if(abo.getState() == TrialAbo.STATE.PRODUCT_ACTIVATED)
                                checkMessage = true;
                        }
                    }
                }
            }

            if(checkMessage) {
               checkTrialMessage();
            }
        }
    }




    public FAZAccessPolicy() {
    }

    @Override
    protected void initPayLib() {
        // Sets up Google Play billing with the app's public key constant.
        BasePayLib.initGooglePlay(App.get(), App.get().getAppConsts().GOOGLE_PUBLIC_KEY());
    }

    @Override
    public void onAppCreated() {
        super.onAppCreated();



        EV.register("evAppInitDone", this);
        // Loads special-group access from whatever state exists now; uiEvent repeats this when
        // "evAppInitDone" delivers a new AppState, since groups may only arrive with init.
        loadStaticGroups(App.get().getState());


        //create external abos
        addExternalAbo(mAboFallback = new FAZAboFallback());
        addExternalAbo(mHtmlAbo = new FAZHtmlAbo());
        addExternalAbo(mPrintExternalAbo = new FAZPrintExternalAbo());
        addExternalAbo(mPrintCodeExternalAbo = new FAZPrintCodeExternalAbo());
        addExternalAbo(mAutoLoginAbo = new FAZAutoLoginAbo());

        // Created last, after the external abos are registered; the check logic's constructor may
        // run checkTrialAbo at once if the state is already loaded.
        mProbeAboCheckLogic = new ProbeAboCheckLogic();
        mProbeAboBuyLogic = new ProbeAboBuyLogic();


    }


    @Override
    public boolean uiEvent(String ev, Object data) {

        // Refreshes special-group access from the new AppState before the base class handles the
        // event.
        if(ev.equals("evAppInitDone")) {
            if(data instanceof AppState) {
                loadStaticGroups((AppState)data);

            }
        }

        // Any Throwable from the base handling is logged and reported as false.
        try {
            return super.uiEvent(ev, data);
        } catch (Throwable th) {
            Log.e("FAZAccessPolicy", "uiEvent failed for " + ev, th);
        }
        return  false;
    }


    /**
     * Returns the first valid FAZExternalAbo in getAllExternalAbos order, or null if there is
     * none.
     */
    public FAZExternalAbo findFAZExternalAbo() {
        for(ExternalAbo abo : this.getAllExternalAbos())
            if(abo.isValid() && abo instanceof FAZExternalAbo)
                return (FAZExternalAbo)abo;
        return null;
    }


    /**
     * Kreiraj default - zahtevi, ki NISO iz storea
     */

    private void loadStaticGroups(AppState st) {

        // A null state, places or group list adds nothing. A group is tested for magazin, then
        // beilage, then metropol, and gets only the first matching access key.
        if(st!=null && st.getPdfPlaces()!=null && st.getPdfPlaces().getGroups()!=null) {
            List<Group> groups = st.getPdfPlaces().getGroups();

            for(Group g : groups) {
                if(FAZUserIssuesPolicy.isMagazin(g)) {
                    addSpecGroupAccess(g.getGroupId(), "MAGAZIN_ACCESS");
                }
                else if(FAZUserIssuesPolicy.isBeilage(g)) {
                    addSpecGroupAccess(g.getGroupId(), "BEILAGE_ACCESS");
                }
                else if(FAZUserIssuesPolicy.isMetropol(g)) {
                    addSpecGroupAccess(g.getGroupId(), "METROPOL_ACCESS");
                }
            }

        }
    }

    @Override
    protected void loadExternalAbos() {
        // The base abos are reloaded first; a new FAZExternalAbo is then always appended and
        // carries the migration token when one is pending.
        super.loadExternalAbos();

        //create fallback external abo
        FAZExternalAbo extDefaultAbo = new FAZExternalAbo();


        if(mPendingToken !=null && mPendingToken.length()>0)
            extDefaultAbo.setPendingMigrationToken(mPendingToken);
        mPendingToken = null;






        addExternalAbo(extDefaultAbo);

    }

    /**
     * Makes two passes over mExternalAbosById in index order. The first returns a valid
     * FAZExternalAbo; failing that, the second returns any FAZExternalAbo even if invalid, so a
     * non-null result does not imply validity. Null comes back only when no FAZExternalAbo is
     * registered.
     */
    @Override
    public ExternalAbo getFirstValidExternalAbo() {

        //go cez PLUSno aboje
        for(int i=0;i<mExternalAbosById.size();i++) {
            ExternalAbo abo = mExternalAbosById.get(mExternalAbosById.keyAt(i));
            if(abo instanceof  FAZExternalAbo) { //gledamo samo FAZ abe
                if(abo.isValid())
                    return abo;
            }
        }

        for(int i=0;i<mExternalAbosById.size();i++) {
            ExternalAbo abo = mExternalAbosById.get(mExternalAbosById.keyAt(i));
            if(abo instanceof  FAZExternalAbo) //fallback vrni abo kljub vsemu
                return abo;
        }
        return null;
    }


    /**
     * A null or empty token is ignored. Because getFirstValidExternalAbo also returns invalid FAZ
     * abos, migration starts only when no FAZExternalAbo is registered at all.
     */
    public void migrateFromPlusApp(String access_token) {
        if(access_token == null || access_token.length() == 0)
            return;

        //in pendnig migracija samo ce nimas valid fazk externa aboja
        if(getFirstValidExternalAbo()!=null)
                return;

        //start pending migration
        mPendingToken = access_token;
        // The reload consumes mPendingToken and clears it.
        loadExternalAbos();
    }
    @Override
    public boolean hasDocAccess(Issue i) {
        boolean doc = super.hasDocAccess(i);
        return doc;
    }


    @Override
    public boolean hasGroupAccess(int gid, Date weekDay) {
        // The extra path runs only when base access is false. For each access item whose product
        // is a bundle containing both gid and the item's own group, access is granted if weekDay
        // is null or the item covers that date. With server-side verification, the grant also
        // requires at least one synchronized item anywhere in the list; otherwise the base result,
        // false, is returned.
        boolean groupAccess = super.hasGroupAccess(gid, weekDay);

        //extra check ko gledas cel group - ce bundle obstoja za gid in weekdat potem je ok repn ma plus za online
        if(!groupAccess && this.getAccessModel() != null && App.get().getState() != null) {
            BundleProductsModel bundles = App.get().getState().getBundleProducts();
            if(bundles != null) {
                List<AccessItem> accessItems = this.getAccessModel().getItems();
                if(accessItems != null && accessItems.size() > 0) {

                    for (AccessItem item : accessItems) {
                        BundleProduct bundle = bundles.getProductForId(item.getProductId());
                        if (bundle != null && bundle.containsGroup(gid)) {
                            //product vsbuje gid
                            if(!bundle.containsGroup(item.getGroupId())) //bundle mora imet spredmet gid
                                continue;

                            if (weekDay == null || item.containsDate(weekDay)) {
                                //odobreno
                                if(!usesServerSidePaymentsVerification())
                                    return true;
                                for(int a=0 ; a<accessItems.size(); a++) {
                                    AccessItem ai = accessItems.get(a);
                                    if (ai.isSynchronized())
                                        return true;
                                }

                            }
                        }
                    }
                }
            }
        }

        return groupAccess;
    }

    /**
     * Returns false before onAppCreated has created the fallback abo.
     */
    public boolean isFreeMode() {
        return (mAboFallback!= null) && mAboFallback.isFreeMode();
    }

    /**
     * Returns false before onAppCreated has created the auto-login abo.
     */
    public boolean isAutoLogin() {
        return (mAutoLoginAbo!= null) && mAutoLoginAbo.isActive();
    }

}
