/*
 * Holds the current user issues model and turns it into the sorted lists of issues and issue
 * stacks shown to the user. On "evAppInitDone" it loads the saved model from the encrypted "uim"
 * file on the serial executor, or builds an empty one if the file is missing or loading fails.
 * setUserIssuesModel stores each new model, posts "evUserIssuesUpdated", drives an event
 * accumulator that batches init, access and region events into forced rebuilds, and queues a save
 * on the same executor. The visible list merges accessible user issues with available documents
 * not already in the model, groups them by group key into stacks and sorts the stacks.
 */
package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueStack;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.p4p.model.Sort;
import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.util.FilesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class UserIssuesPolicy implements EvReceiver {

    public static final String TAG = "P4PLib2";

    private static final String USER_ISSUES_MODEL_FILE_NAME = "uim";

    protected UserIssuesModel mCurrUserIssuesModel;

    protected RegionModel mRegionModel = null;

    protected UserModelUpdateTrigger mUserModelUpdateTrigger;

    public UserIssuesPolicy() {
        // Registering here makes uiEvent run when app initialisation finishes, which starts the
        // first load of the model.
        EV.register("evAppInitDone",this);
    }

    /**
     * Returns false and changes nothing for a null or empty array or before any model exists;
     * otherwise all issues go through one builder, so the model is rebuilt once rather than once
     * per issue.
     */
    public boolean addUserIssues(boolean overwriteMetaData, Issue... newIssues) {
        if (newIssues == null || newIssues.length == 0) {
            return false;
        }

        if (getUserIssuesModel() == null) {
            return false;
        }


        UserIssuesModelBuilder uimb = getUserIssuesModel().modify();
        for (int i=0; i<newIssues.length; i++) {
            uimb.addIssue(newIssues[i], overwriteMetaData);
        }

        uimb.buildAndUpdate(false);
        return true;
    }


    /**
     * Keys are issue ids, so the result mirrors the model's id map minus the entries the access
     * policy denies.
     */
    public SparseArray<Issue> generateAccessibleUserIssues(UserIssuesModel uim) {
        SparseArray<Issue> result = new SparseArray<Issue>();

        DocAccessFilter dap = App.get().getAccessPolicy();
        for (int i=0; i<uim.mIssuesById.size(); i++) {
            Issue currIssue = uim.mIssuesById.valueAt(i);
            if (dap.hasDocAccess(currIssue)) {
                result.put(currIssue.getId(), currIssue);
            }
        }
        return result;
    }

    /**
     * Returns null when there is no app state yet; otherwise merges the given model with all
     * documents of the PDF places, using this object's region model and the access policy.
     */
    @Nullable
    protected List<Object> getAllUserAvailableIssuesAsGroupStacks(UserIssuesModel uim, boolean useParentGroupIfAvailable) {
        AppState appState = App.get().getState();
        if (appState==null) {
            return null;
        }
        List<Issue> avDocs = appState.getPdfPlaces().getAllDocs();

        List<Object> result  = App.get().getUserIssuesPolicy().getAllVisibleIssuesMergedAsGroupStacks(uim, getRegionModel(), avDocs, Sort.IssuesAndStacks.BY_COVER_ISSUE_GROUP_NAME, Sort.Issues.BY_DATE_THEN_MAIN_GROUP_NAME_THEN_SUBGROUP_NAME, App.get().getAccessPolicy());


        if (useParentGroupIfAvailable) {
            for (Object issuesAsStack : result) {
                if (issuesAsStack instanceof IssueStack) {
                    IssueStack is = (IssueStack)issuesAsStack;

                    // A parent group id of 0 or more means the cover's group has a parent; the
                    // cover is then swapped, in place, for the parent group's document whose id
                    // equals the cover's parent id, when that document exists.
                    if (is.getCoverIssue().getGroup().getParentGroupId()>=0) {
                        //ist Gruppe. Stammt das Cover von einem Parent, holen wir es aus der Parent-Gruppe
                        Issue parentGroupCover = is.getCoverIssue().getGroup().getParentGroup().getDocumentById(is.getCoverIssue().getParentId());
                        if (parentGroupCover!=null) {
                            is.setCoverIssue(parentGroupCover);
                        }
                    }
                }
            }
        }

        return result;
    }

    public List<Issue> getAllVisibleIssuesMerged(Collection<Issue> issues, Comparator<Issue> comparator, DocAccessFilter docAccessFilter) {
        return null;
    }

    /**
     * Builds the merged, sorted list in four steps: collect accessible user issues, add qualifying
     * available documents, group everything into stacks by group key, then sort the stacks.
     */
    public List<Object> getAllVisibleIssuesMergedAsGroupStacks(UserIssuesModel uim, RegionModel rm, Collection<Issue> avDocs, Comparator<Object> stackSortYpe, Comparator<Issue> issueSortType, DocAccessFilter dap) {

        List<Issue> nonSortedIssues;
        // With no model the list starts empty, and the check further down skips every available
        // document, so a null model always yields an empty result.
        if (uim == null) {
            nonSortedIssues = new ArrayList<Issue>();
        }
        else {
            nonSortedIssues = uim.getAllAccessibleUserIssues(null);
        }
        if (dap!=null) {
            //remove Non accessible
            Iterator<Issue> im = nonSortedIssues.iterator();
            while(im.hasNext()) {
                Issue curr = im.next();
                if (!dap.hasDocAccess(curr)) {
                    im.remove();
                }
            }
        }

        if (avDocs!=null) {
            //check which regular docs can be added.
            for (Issue currIssue:avDocs) {
                // An available document is added only if it is in the selected region, not hidden,
                // accessible, and its id is not already in the model, so a model entry wins over a
                // document with the same id.
                if (rm!=null && !rm.isIssueInSelectedRegion(currIssue)) {
                    continue;
                }
                if (uim!=null && uim.isIssueHiddenOrInHiddenGroup(currIssue)) {
                    continue;
                }
                if (dap!=null && !dap.hasDocAccess(currIssue)) {
                    continue;
                }
                if (uim==null || uim.hasIssue(currIssue.getId())) {
                    continue;
                }
                nonSortedIssues.add(currIssue);
            }
        }

        // Sorting before grouping makes the earliest issue of each group the one that creates the
        // stack, and the later ones get appended in sort order.
        Collections.sort(nonSortedIssues, issueSortType);


        //erzeuge stack. dabei werden singles belassen. Alles repräsentiert durch issuestack
        SparseArray<IssueStack> mergedDocumentsStacks = new SparseArray<IssueStack>();
        for (int i = 0; i < nonSortedIssues.size(); ++i) {
            Issue currIssue = nonSortedIssues.get(i);
            // Issues whose groups return the same key share one stack; for example, issues A and B
            // with key 5 and C with key 7 give two stacks, A's holding B.
            int parentGroupIdOrId = currIssue.getGroup().getParentGroupIdOrSelfId();

            IssueStack issueStack = mergedDocumentsStacks.get(parentGroupIdOrId);
            if (issueStack == null) {
                mergedDocumentsStacks.put(parentGroupIdOrId, new IssueStack(currIssue));
            } else {
                issueStack.appendIssue(currIssue, false);
            }
        }

        // SparseArray iterates by ascending key, so the final sort with the stack comparator is
        // what sets the order the caller sees.
        List<Object> sortedCoverStacks = new ArrayList<Object>(mergedDocumentsStacks.size());
        for (int i = 0; i < mergedDocumentsStacks.size(); ++i) {
            sortedCoverStacks.add(mergedDocumentsStacks.valueAt(i));
        }


        Collections.sort(sortedCoverStacks, stackSortYpe);
        return sortedCoverStacks;
    }

    /**
     * Created lazily on first use and not synchronized.
     */
    public RegionModel getRegionModel() {
        if (mRegionModel == null) {
            mRegionModel = new RegionModel();
        }
        return mRegionModel;
    }

    /**
     * Synchronized together with the setter, so the executor thread and the UI thread see the
     * latest model.
     */
    public synchronized UserIssuesModel getUserIssuesModel() {
        return mCurrUserIssuesModel;
    }

    /**
     * Running on the serial executor orders the load with the saves that setUserIssuesModel queues
     * on the same executor.
     */
    protected void loadSavedUserIssuesModel() {
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                InputStream fis = null;
                try {
                    File uimFile = new File(App.get().getStoragePolicy().getBaseDataDir(),USER_ISSUES_MODEL_FILE_NAME);
                    if (uimFile.exists()) {
                        fis = FilesUtil.openCryptedFileInputStream(uimFile, App.get().getAppConsts().GENERAL_MODEL_PASSWORD());
                        BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String s;
                        // readLine drops line breaks, so the lines are joined without separators
                        // before parsing as JSON.
                        while((s = br.readLine())!=null) {
                            sb.append(s);
                        }
                        br.close();
                        JSONObject jo = new JSONObject(sb.toString());
                        // A fresh builder filled from the saved JSON is built with the reload flag
                        // set to true, like the empty model built when no file exists.
                        UserIssuesModelBuilder uimb = newUserIssuesModelBuilder();
                        uimb.loadFromJson(jo);
                        uimb.buildAndUpdate(true);
                    }
                    else {
                        newUserIssuesModelBuilder().buildAndUpdate(true);
                    }
                } catch (Throwable e) {
                    try {
                        // Any failure while decrypting, reading or parsing falls back to an empty
                        // model; errors from that fallback are swallowed too.
                        loadingUserIssuesModelFailover();
                    } catch (Throwable e2) {}
                } finally {
                    // fis stays null when the file does not exist, and the resulting exception is
                    // ignored.
                    try { fis.close(); } catch (Throwable e) {}
                }
            }
        };
        App.get().getP4PSerialExecutor().execute(loadTask);
    }

    protected void loadingUserIssuesModelFailover() {
        //Fall eins klappt nicht. dann erzeugen wir ein leeres .
        newUserIssuesModelBuilder().buildAndUpdate(true);

    }

    public UserIssuesModelBuilder newUserIssuesModelBuilder() {
        return new UserIssuesModelBuilder();
    }

    public List<Object> processUserIssues(UserIssuesModel uim){
        // Passes true so that stack covers taken from subgroups are replaced by their parent
        // group's document where one exists.
        return getAllUserAvailableIssuesAsGroupStacks(uim, true);
    }

    /**
     * Items that are not stacks pass through unchanged, as do stacks holding more than one issue.
     */
    public List<Object> replaceSingleIssueStacksWithIssue (List<Object> contentIssues, boolean takeIssuesWithGroupInfo) {
        List<Object> result = new ArrayList<Object>(contentIssues.size());
        for (int i=0; i<contentIssues.size(); i++) {
            Object io = contentIssues.get(i);
            if (!(io instanceof  IssueStack)) {
                result.add(io);
                continue;
            }


            IssueStack is = (IssueStack)io;
            if (is.getIssues().size()>1) {
                //nicht nur ein issuecover
                result.add(is);
                continue;
            }

            //ist eine stack mit genau einem issue. Das wollen wir loswerden. aber nur, wenn es keine Gruppe hat
            boolean isCoverForGroup = is.getCoverIssue().getGroup().getParentGroupId()>=0 || (is.getCoverIssue().getGroup().getSubGroups()!=null && is.getCoverIssue().getGroup().getSubGroups().size()>0);
            if (isCoverForGroup) {
                //ist gruppe. stack lassen
                result.add(is);
                continue;
            }

            //nur ein einziges Issue im stack. einfach das nehmen
            result.add(is.getIssues().get(0));
            continue;
        }
        return result;
    }

    /**
     * Does nothing until a first model exists; otherwise rebuilds from a modify() copy of the
     * current model with the given reload flag.
     */
    public void requestModelUpdate(boolean forceReload) {
        if (getUserIssuesModel() != null) {
            getUserIssuesModel().modify().buildAndUpdate(forceReload);
        }
    }

    public void saveUserIssueModel(UserIssuesModel userIssueModel) {
        App.get().getP4PSerialExecutor().execute(new UserIssuesModelSaver(userIssueModel));
    }

    /**
     * The model is stored before the event is posted, so receivers calling getUserIssuesModel see
     * the new one.
     */
    public synchronized void setUserIssuesModel(UserIssuesModel userIssuesModel) {
        mCurrUserIssuesModel = userIssuesModel;
        EV.post("evUserIssuesUpdated",userIssuesModel.getProcessedIssues());

        // The first model creates the accumulator; later models call processingDone, which pairs
        // with processingStarted in onAccumulatedEvents.
        if (mUserModelUpdateTrigger == null) {
            mUserModelUpdateTrigger = new UserModelUpdateTrigger();
        } else {
            mUserModelUpdateTrigger.processingDone();
        }

        // Every model set here is written to disk asynchronously through the serial executor.
        saveUserIssueModel(userIssuesModel);
    }


    @Override
    public boolean uiEvent(String evType, Object o) {
        // Returns false when a model already exists and true otherwise, including for any other
        // event type; only the first init event with no model starts a load.
        if (evType.equals("evAppInitDone")) {
            if (getUserIssuesModel() != null) {
                return false;
            }

            //App is initialized. issuemodyel is not yet created. Do it now.
            loadSavedUserIssuesModel();
        }

        return true;
    }

    /**
     * Collects "evAppInitDone", "evDocAccessUpdated" and "evRegionChangedForGroup" events, with
     * the parameter 2000 passed to EventAccumulator, and handles them as one batch in
     * onAccumulatedEvents.
     */
    protected class UserModelUpdateTrigger extends EventAccumulator {

        public UserModelUpdateTrigger() {
            super(2000, "evAppInitDone", "evDocAccessUpdated", "evRegionChangedForGroup");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            // Marks processing as started before the forced rebuild; the next setUserIssuesModel
            // call reports it done.
            processingStarted();
            requestModelUpdate(true);
        }
    }
}
