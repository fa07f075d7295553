package com.obnomex.app

import com.obnomex.app.policies.FAZUserIssuesPolicy
import com.obnomex.p4p.model.Issue
import kotlin.jvm.internal.Ref

class FasSetupCoroutine(
    private val fragment: KioskFragmentV2,
    private val type: FAZUserIssuesPolicy.GroupType,
    private val issues: List<Issue>,
    private val preferred: Ref.ObjectRef<String>,
) {

    /**
     * Uses the FAS layout, item and issue date; preferred.element is read when run, not at construction.
     */
    suspend fun run() {
        fragment.setupGroups(
            type,
            issues,
            fragment.mFasLayout,
            fragment.mFasItem,
            fragment.mCurrentFasIssueDate,
            preferred.element
        )
    }
}
