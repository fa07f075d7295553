/*
 * Lists up to count earlier issues of the same file type from the issue's group, newest first.
 */
package com.obnomex.app.utils

import com.obnomex.p4p.model.Issue

object IssuesFinder {
    fun findOlderIssuesThan(issue: Issue, count: Int): List<Issue> {
        // A missing group or document list gives an empty list.
        return issue.group?.documents
            ?.sortedByDescending { it.releaseDateFull }
            ?.filter { it.filetype == issue.filetype && it.releaseDateFull.before(issue.releaseDateFull) }
            ?.take(count) ?: emptyList()
    }
}
