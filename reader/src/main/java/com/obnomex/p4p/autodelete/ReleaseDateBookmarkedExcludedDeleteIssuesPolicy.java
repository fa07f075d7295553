/*
 * Chooses fully downloaded issues released before a cutoff of daysToKeep days back from
 * currentData, skipping any issue that has a bookmark in the bookmarks model. Its trigger also
 * listens for bookmark updates, so adding or removing a bookmark can start another pass.
 */
package com.obnomex.p4p.autodelete;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Sort;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReleaseDateBookmarkedExcludedDeleteIssuesPolicy extends DeleteObsoleteIssuesPolicy {

	@Override
	public DeleteObsoleteIssuesTrigger createDeleteObsoleteIssuesTrigger() {
		return new ReleaseDateTMGSBookmarkedExcludedDeleteIssuesTrigger();
	}

	@Override
	public List<Issue> getObsoleteIssuesList(Date currentData, int daysToKeep) {
		ArrayList<Issue> issuesToRemove = new ArrayList<Issue>();
		List<Issue> userIssues = App.get().getUserIssuesPolicy().getUserIssuesModel().getAllUserIssues(Sort.Issues.BY_RELEASE_DATE);
		Calendar c = DateUtils.getCalendar();
		c.setTime(currentData);
		// The cutoff is daysToKeep calendar days before currentData, for example 7 days with the
		// default. before is strict, so an issue released exactly at the cutoff is kept.
		c.add(Calendar.DATE, 0 - daysToKeep);
		Date destDate = c.getTime();
		for (Issue i : userIssues) {
			// status 3: issue is fully downloaded
			if (i.getDir().getStatus() == IssueDir.READY && i.getReleaseDateFull() != null) {
				if (i.getReleaseDateFull().before(destDate)) {
					boolean remove = true;
					// The bookmark list is fetched again for each candidate issue and scanned for
					// a matching issue id.
					List<Bookmark> list = App.get().getBookmarksPolicy().getBookmarksModel().getAllBookmarks();
					for (Bookmark bookmark : list) {
						if (bookmark.getIssueId() == i.getId()) {
							remove = false;
							break;
						}
					}
					if (remove == true) {
						issuesToRemove.add(i);
					}
				}
			}
		}
		return issuesToRemove;
	}

	protected class ReleaseDateTMGSBookmarkedExcludedDeleteIssuesTrigger
			extends DeleteObsoleteIssuesTrigger {

		public ReleaseDateTMGSBookmarkedExcludedDeleteIssuesTrigger() {
			// Watches evBookmarksUpdated besides issue updates, with the same 2000 ms wait.
			super(2 * 1000, new String[] { "evUserIssuesUpdated", "evBookmarksUpdated" });
		}
	}
}
