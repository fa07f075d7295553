/*
 * Groups fully downloaded issues by group id and keeps at most the stored maximum number in each
 * group. The surplus in each group is taken from the start of that group's release-date list after
 * it is reversed.
 */
package com.obnomex.p4p.autodelete;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Sort;
import com.obnomex.p4p.policies.storage.IssueDir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MaxIssueNumberPerGroupDeleteIssuesPolicy extends DeleteObsoleteIssuesPolicy {

	@Override
	public List<Issue> getObsoleteIssuesList(Date currentData, int daysToKeep) {
		ArrayList<Issue> issuesToRemove = new ArrayList<Issue>();
		List<Issue> userIssues = App.get().getUserIssuesPolicy().getUserIssuesModel().getAllUserIssues(Sort.Issues.BY_RELEASE_DATE);
		HashMap<Integer, List<Issue>> issuesGroups = new HashMap<Integer, List<Issue>>();
		List<Issue> current;
		for (Issue i : userIssues) {
			// status 3: issue is fully downloaded
			if (i.getDir().getStatus() != IssueDir.READY) {
				continue;
			}
			// Issues keep the release-date order within each group because they are appended in
			// the order getAllUserIssues returns them.
			if (issuesGroups.containsKey(i.getGroupId())) {
				current = issuesGroups.get(i.getGroupId());	
			} else {
				current = new ArrayList<Issue>();
				issuesGroups.put(i.getGroupId(), current);
			}
			current.add(i);
			App.logf(TAG, "getObsoleteIssuesList downloaded issue: " 
					+ i.getId() 
					+ " date: " 
					+ i.getReleaseDateFullStr() 
					+ " group: " 
					+ i.getGroupId());
			
		}
		for (Integer group : issuesGroups.keySet()) {
			List<Issue> lis = issuesGroups.get(group);
			// Each key was put with a fresh list, so lis is never null here; the guard just yields
			// size 0.
			int size = (lis != null)?lis.size():0;
			if (size > getOldIssuesAutodeleteMaxNumber()) {
				// The group's own list is reversed in place. A group of 9 with a maximum of 7
				// gives up its first 2 entries after reversal, while a group of 7 or fewer gives
				// up none.
				Collections.reverse(lis);
				for (int i = 0; i < (size - getOldIssuesAutodeleteMaxNumber()); i++) {
					issuesToRemove.add(lis.get(i));
					App.logf(TAG, "getObsoleteIssuesList issue to remove: " 
							+ lis.get(i).getId() 
							+ " date: " 
							+ lis.get(i).getReleaseDateFullStr()
							+ " group: " 
							+ lis.get(i).getGroupId());
				}
			}
		}
		return issuesToRemove;
	}

}
