package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's own issues (downloaded, bought, restored), kept apart from the pdf places so they
 * stay when an issue leaves the server's lists, plus the issues the user removed (hidden, so the
 * library does not take them in again from the pdf places). Immutable: changes go through
 * {@link #modify()}. Saved as JSON by UserIssuesPolicy.
 */
public class UserIssuesModel {

    static final String K_ISSUES = "issues";
    static final String K_HIDDEN = "hidden";

    public final SparseArray<Issue> mIssuesById;
    final Set<Integer> mHiddenIssueIds;

    /**
     * What UserIssuesPolicy.processUserIssues made of this model when it was built (the library's
     * list); null when that failed (no app state yet).
     */
    public List<Object> mUserIssuesProcessed;

    UserIssuesModel(SparseArray<Issue> issuesById, Set<Integer> hiddenIssueIds) {
        mIssuesById = issuesById;
        mHiddenIssueIds = Collections.unmodifiableSet(hiddenIssueIds);
    }

    /**
     * A builder holding a copy of this model (the app policy's builder class).
     */
    public UserIssuesModelBuilder modify() {
        UserIssuesModelBuilder b = App.get().getUserIssuesPolicy().newUserIssuesModelBuilder();
        b.copy(this);
        return b;
    }

    @SuppressWarnings("rawtypes")
    public List getProcessedIssues() {
        return mUserIssuesProcessed;
    }

    public Issue getIssueById(int id) {
        return mIssuesById.get(id);
    }

    public boolean hasIssue(int id) {
        return mIssuesById.get(id) != null;
    }

    public boolean isIssueHiddenOrInHiddenGroup(Issue issue) {
        return mHiddenIssueIds.contains(issue.getId());
    }

    /**
     * @param sort the order, null for the model's (by id)
     */
    public List<Issue> getAllUserIssues(Comparator<Issue> sort) {
        List<Issue> res = new ArrayList<>(mIssuesById.size());
        for (int i = 0; i < mIssuesById.size(); i++)
            res.add(mIssuesById.valueAt(i));
        if (sort != null)
            Collections.sort(res, sort);
        return res;
    }

    public List<Issue> getAllAccessibleUserIssues(Comparator<Issue> sort) {
        return getAllAccessibleUserIssues(sort, false);
    }

    /**
     * The issues the access policy lets the user open.
     *
     * @param onlyDownloaded only those whose download is complete
     */
    public List<Issue> getAllAccessibleUserIssues(Comparator<Issue> sort, boolean onlyDownloaded) {
        SparseArray<Issue> accessible = App.get().getUserIssuesPolicy().generateAccessibleUserIssues(this);
        List<Issue> res = new ArrayList<>(accessible.size());
        for (int i = 0; i < accessible.size(); i++) {
            Issue issue = accessible.valueAt(i);
            if (onlyDownloaded) {
                IssueDir dir = issue.getDir();
                if (dir == null || dir.getStatus() != IssueDir.READY)
                    continue;
            }
            res.add(issue);
        }
        if (sort != null)
            Collections.sort(res, sort);
        return res;
    }

    /**
     * The main groups (parent or self) of the user's issues, each once.
     */
    public List<Group> getMainGroups(Comparator<Group> sort) {
        List<Group> res = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < mIssuesById.size(); i++) {
            Group g = mIssuesById.valueAt(i).getGroup().getParentGroupOrSelf();
            if (seen.add(g.getGroupId()))
                res.add(g);
        }
        if (sort != null)
            Collections.sort(res, sort);
        return res;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        JSONArray issues = new JSONArray();
        for (int i = 0; i < mIssuesById.size(); i++)
            issues.put(mIssuesById.valueAt(i).toUserIssuesModelJson());
        j.put(K_ISSUES, issues);
        JSONArray hidden = new JSONArray();
        for (Integer id : mHiddenIssueIds)
            hidden.put(id.intValue());
        j.put(K_HIDDEN, hidden);
        return j;
    }
}
