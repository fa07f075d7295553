/*
 * Picks fully downloaded issues across the whole app when their count exceeds the stored maximum.
 * The surplus is taken from the start of the release-date list after it is reversed.
 */
package com.obnomex.p4p.autodelete;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Sort;
import com.obnomex.p4p.policies.storage.IssueDir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MaxIssueNumberPerAppDeleteIssuesPolicy extends DeleteObsoleteIssuesPolicy {

	@Override
	public List<Issue> getObsoleteIssuesList(Date currentData, int daysToKeep) {
		ArrayList<Issue> issuesToRemove = new ArrayList<Issue>();
		List<Issue> userIssues = App.get().getUserIssuesPolicy().getUserIssuesModel().getAllUserIssues(Sort.Issues.BY_RELEASE_DATE);
		ArrayList<Issue> downloadedIssues = new ArrayList<Issue>();
		for (Issue i : userIssues) {
			// status 3: issue is fully downloaded
			if (i.getDir().getStatus() == IssueDir.READY) {
				downloadedIssues.add(i);
				App.logf(TAG, "getObsoleteIssuesList downloaded issue: " + i.getId() + " date: " + i.getReleaseDateFullStr());
			}
		}
		if (downloadedIssues.size() > getOldIssuesAutodeleteMaxNumber()) {
			// With 10 downloaded issues and a maximum of 7, the list is reversed and its first 3
			// entries are returned. The maximum is read again from preferences on each loop check.
			Collections.reverse(downloadedIssues);
			for (int i = 0; i < (downloadedIssues.size() - getOldIssuesAutodeleteMaxNumber()); i++) {
				issuesToRemove.add(downloadedIssues.get(i));
				App.logf(TAG, "getObsoleteIssuesList issue to remove: " + downloadedIssues.get(i).getId() + " date: " + downloadedIssues.get(i).getReleaseDateFullStr());
			}
		}
		return issuesToRemove;
	}

}
