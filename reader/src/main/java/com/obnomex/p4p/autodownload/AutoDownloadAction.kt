/*
 * Reads the ids to download from an optional action JSON: issue ids under download.pdfDocumentIds,
 * and group ids under download.pdfPlaceIds, which are turned into each group's latest document.
 */
package com.obnomex.p4p.autodownload

import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue

import org.json.JSONArray
import org.json.JSONObject

open class AutoDownloadAction(
        private val actionJSON: JSONObject?,
        val consumedPush: Boolean = true) {

    /**
     * Entries that getInt rejects are skipped after a stack trace, so [1, true, 3] gives [1, 3].
     */
    private fun parseIdsFrom(array: JSONArray): List<Int> {
        val out = ArrayList<Int>()
        val s = array.length()
        for (i in 0 until s) {
            try {
                out.add(array.getInt(i))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return out
    }

    /**
     * Issue ids come first, then group-latest ids; a repeated id keeps its first place, and a null
     * state, unknown group or missing latest doc adds nothing.
     */
    open fun getAllIssueIds(): IntArray {
        val out = LinkedHashSet<Int>()
        out.addAll(getIssueIds())
        getGroupIds().forEach {
            App.get().state?.pdfPlaces?.let { tree ->
                val which = tree.findGroupById(it)
                val latest = which?.latestDoc
                latest?.run { out.add(this.id) }
            }
        }
        return out.toIntArray()
    }

    open fun getGroupIds(): List<Int> {
        actionJSON ?: return emptyList()
        val download = actionJSON.optJSONObject("download") ?: return emptyList()
        val result = download.optJSONArray("pdfPlaceIds") ?: return emptyList()
        return parseIdsFrom(result)
    }

    open fun getIssueIds(): List<Int> {
        actionJSON ?: return emptyList()
        val download = actionJSON.optJSONObject("download") ?: return emptyList()
        val result = download.optJSONArray("pdfDocumentIds") ?: return emptyList()
        return parseIdsFrom(result)
    }

    protected open fun isDownloadable(issue: Issue): Boolean {
        val dirStatus = issue.dir?.status
        // Only dir status 3 without an updated issue blocks; a null dir passes.
        return (dirStatus != 3 || issue.updatedIssue != null)
    }
}
