package com.obnomex.app

import androidx.lifecycle.lifecycleScope
import com.obnomex.app.policies.FAZUserIssuesPolicy
import com.obnomex.p4p.model.Group
import com.obnomex.p4p.model.Issue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * The kiosk's loader: collects the issues of the FAZ and FAS groups off the main thread and shows the
 * issue of the chosen date (the latest one unless the user picked another) on each group's card.
 */
class KioskFragmentV2 : KioskFragment() {

    /**
     * Reloads all groups; the loading view stays until one of the cards shows.
     */
    override fun loadData(force: Boolean) {
        if (view == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            LoadingVisibilityCoroutine(this@KioskFragmentV2, force).run()
        }
    }

    /**
     * Reloads the given groups of one type (after its issue format changed).
     */
    override fun loadData(groups: List<Group>, type: FAZUserIssuesPolicy.GroupType, forceLoad: Boolean) {
        if (view == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                LoadDataCoroutine(this@KioskFragmentV2, groups, type, forceLoad).run()
            }
        }
    }

    /**
     * All documents of the groups, newest first.
     */
    override fun getIssuesByGroups(groups: List<Group>?): List<Issue> {
        return groups.orEmpty()
            .flatMap { it.documents.orEmpty() }
            .sortedByDescending { it.releaseDateFull }
    }

    /**
     * Finds the issues and the date to show for one group type, then sets up its card on the main
     * thread. A new latest issue moves a card that showed the previous latest one; a date the issues
     * no longer have falls back to the latest. Types other than FAZ and FAS have no card.
     */
    suspend fun loadDataInternal(groups: List<Group>, type: FAZUserIssuesPolicy.GroupType, forceLoad: Boolean) {
        if (type != FAZUserIssuesPolicy.GroupType.FAZGroup && type != FAZUserIssuesPolicy.GroupType.FASGroup) return
        val issues = getIssuesByGroups(groups)
        val latest: Date? = issues.firstOrNull()?.releaseDateFull

        // A group asked for by argShowGroup shows in its own format.
        val preferred = Ref.ObjectRef<String>()
        val showGroupId = arguments?.getInt(ARG_SHOW_SPECIFIC_GROUP, -1) ?: -1
        groups.firstOrNull { it.groupId == showGroupId }?.let {
            preferred.element = if (FAZUserIssuesPolicy.isHTML(it)) "html" else "pdf"
        }

        withContext(Dispatchers.Main) {
            if (view == null) return@withContext
            if (type == FAZUserIssuesPolicy.GroupType.FAZGroup) {
                mCurrentFazIssueDate = dateToShow(issues, mCurrentFazIssueDate, mLatestFazIssueDate, latest)
                mLatestFazIssueDate = latest
                FazSetupCoroutine(this@KioskFragmentV2, type, issues, preferred).run()
            } else {
                mCurrentFasIssueDate = dateToShow(issues, mCurrentFasIssueDate, mLatestFasIssueDate, latest)
                mLatestFasIssueDate = latest
                FasSetupCoroutine(this@KioskFragmentV2, type, issues, preferred).run()
            }
        }
    }

    private fun dateToShow(issues: List<Issue>, current: Date?, previousLatest: Date?, latest: Date?): Date? {
        if (current == null || latest == null) return latest
        if (current == previousLatest) return latest
        return if (issues.any { it.releaseDateFull == current }) current else latest
    }
}
