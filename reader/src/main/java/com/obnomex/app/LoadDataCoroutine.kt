/*
 * Wraps one suspendable call that passes a group list, its group type and the force flag to the
 * fragment's loadDataInternal.
 */
package com.obnomex.app

import com.obnomex.app.policies.FAZUserIssuesPolicy
import com.obnomex.p4p.model.Group

class LoadDataCoroutine(
    private val fragment: KioskFragmentV2,
    private val groups: List<Group>,
    private val type: FAZUserIssuesPolicy.GroupType,
    private val forceLoad: Boolean,
) {

    suspend fun run() {
        fragment.loadDataInternal(groups, type, forceLoad)
    }
}
