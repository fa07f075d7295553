package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes a new {@link UserIssuesModel}: from scratch, from the saved JSON, or from a model
 * ({@link UserIssuesModel#modify()}). The app may subclass it (UserIssuesPolicy creates it).
 */
public class UserIssuesModelBuilder {

    protected SparseArray<Issue> mIssuesById = new SparseArray<>();
    protected Set<Integer> mHiddenIssueIds = new HashSet<>();
    protected boolean mChanged;

    public UserIssuesModelBuilder() {
    }

    void copy(UserIssuesModel model) {
        mIssuesById = model.mIssuesById.clone();
        mHiddenIssueIds = new HashSet<>(model.mHiddenIssueIds);
    }

    /**
     * @param overwriteMetaData replace an issue of the same id already in the model
     */
    public UserIssuesModelBuilder addIssue(Issue issue, boolean overwriteMetaData) {
        if (issue == null)
            return this;
        if (mIssuesById.get(issue.getId()) == null || overwriteMetaData) {
            mIssuesById.put(issue.getId(), issue);
            mChanged = true;
        }
        if (mHiddenIssueIds.remove(issue.getId()))
            mChanged = true;
        return this;
    }

    /**
     * Takes the issue out and hides it, so the library does not show it again from the pdf places.
     */
    public UserIssuesModelBuilder removeIssue(int issueId) {
        mIssuesById.remove(issueId);
        mHiddenIssueIds.add(issueId);
        mChanged = true;
        return this;
    }

    /**
     * Reads what {@link UserIssuesModel#toJson()} wrote. Issues of groups the current pdf places
     * know are joined to those groups.
     */
    public UserIssuesModelBuilder loadFromJson(JSONObject json) {
        AppState state = App.get().getState();
        PdfPlaces places = state != null ? state.getPdfPlaces() : null;
        JSONArray issues = json.optJSONArray(UserIssuesModel.K_ISSUES);
        if (issues != null) {
            for (int i = 0; i < issues.length(); i++) {
                JSONObject ij = issues.optJSONObject(i);
                Issue issue = ij != null ? Issue.fromUserIssuesModelJson(ij, places) : null;
                if (issue != null)
                    mIssuesById.put(issue.getId(), issue);
            }
        }
        JSONArray hidden = json.optJSONArray(UserIssuesModel.K_HIDDEN);
        if (hidden != null)
            for (int i = 0; i < hidden.length(); i++)
                mHiddenIssueIds.add(hidden.optInt(i));
        mChanged = true;
        return this;
    }

    /**
     * The model, with the policy's processed list of it (the library's content).
     */
    public UserIssuesModel build() {
        UserIssuesModel model = new UserIssuesModel(mIssuesById.clone(), new HashSet<>(mHiddenIssueIds));
        model.mUserIssuesProcessed = App.get().getUserIssuesPolicy().processUserIssues(model);
        return model;
    }

    /**
     * Builds the model and makes it the policy's current one (which posts and saves it).
     *
     * @param forceReload also when nothing was changed through this builder
     */
    public void buildAndUpdate(boolean forceReload) {
        if (!forceReload && !mChanged)
            return;
        App.get().getUserIssuesPolicy().setUserIssuesModel(build());
        mChanged = false;
    }
}
