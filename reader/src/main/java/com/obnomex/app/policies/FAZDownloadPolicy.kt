/*
 * Extends auto-download so that each action's issue ids include one extra issue taken from the
 * current state's PDF places. getAutoDownloadAction wraps the JSON in FAZAutoDownloadAction. Its
 * getIssueIds starts from the base ids and keeps each group's documents of the issue type
 * FAZUserIssuesPolicy picks for that group. It sorts them and appends the id of the first one, or
 * of its regional issue, when that issue is downloadable.
 */
package com.obnomex.app.policies

import androidx.core.app.NotificationCompat
import com.obnomex.app.FAZApp
import com.obnomex.p4p.autodownload.AutoDownloadAction
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.model.Sort
import com.obnomex.p4p.policies.download.BaseAutoDownloadPolicy
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections

class FAZDownloadPolicy : BaseAutoDownloadPolicy() {

    override fun getAutoDownloadAction(actionJSON: JSONObject?): AutoDownloadAction {
        return FAZAutoDownloadAction(actionJSON)
    }

    /**
     * Keeps the base notification setup and only swaps the small icon for the platform download
     * icon.
     */
    override fun createAutoDownloadInitNotification(): NotificationCompat.Builder {
        return super.createAutoDownloadInitNotification()
            .setSmallIcon(android.R.drawable.stat_sys_download)
    }

    inner class FAZAutoDownloadAction(
        actionJSON: JSONObject?
    ) : AutoDownloadAction(actionJSON) {
        override fun getIssueIds(): MutableList<Int> {
            val list: MutableList<Int> = ArrayList()
            list.addAll(super.getIssueIds())
            // Without an app state, only the base ids are returned.
            val state = App.get().state ?: return list

                try {
                    val allLatestIssues = ArrayList<Issue>()
                    val fazUserIssuesPolicy = FAZApp.get().getFAZUserIssuesPolicy()

                    for (group in state.pdfPlaces.groups) {
                        if (group.documents != null) {
                            val userGroupType =
                                fazUserIssuesPolicy.getIssueType(FAZUserIssuesPolicy.GroupType.fromGroup(group))

                            for (issue in group.documents) {
                                // The match ignores case, so filetype "PDF" matches a policy type
                                // "pdf"; groups with null documents are skipped.
                                if (issue.filetype.equals(userGroupType, ignoreCase = true)) {
                                    allLatestIssues.add(issue)
                                }
                            }
                        }
                    }

                    Collections.sort(allLatestIssues, Sort.Issues.BY_RELEASE_DATE)
                    if (allLatestIssues.isNotEmpty()) {
                        // Only the first issue in Sort.Issues.BY_RELEASE_DATE order is considered;
                        // if nothing matched, no id is added.
                        var latestIssue = allLatestIssues[0]
                        // Use regional issue if possible.
                        latestIssue =
                            FAZUserIssuesPolicy.getRegionalIssue(latestIssue) ?: latestIssue
                        if (isDownloadable(latestIssue)) {
                            // We add to the list that was generated at the beginning (starting point):
                            list.add(latestIssue.id)
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure while scanning is printed, and the ids gathered so far, at least
                    // the base ones, are returned.
                    t.printStackTrace()
                }

            return list

        }
    }
}
