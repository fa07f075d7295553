/*
 * Sorts the main groups that have documents into FAZ, FAS and WOCHE lists, then passes each list
 * to the fragment's loadDataInternal with its matching group type and the force flag.
 */
package com.obnomex.app

import com.obnomex.app.policies.FAZUserIssuesPolicy
import com.obnomex.p4p.model.Group

internal class LoadGroupsCoroutine(
    private val fragment: KioskFragmentV2,
    private val forceLoad: Boolean,
) {

    suspend fun run() {
        val fazGroups = mutableListOf<Group>()
        val fasGroups = mutableListOf<Group>()
        val wocheGroups = mutableListOf<Group>()

        val state = FAZApp.get().state
        if (state?.pdfPlaces != null) { // Only collect groups once the state has its PDF places
            val allGroups = FAZUserIssuesPolicy.getMainGroups()
            // Each group is tested against all three types on its own, so one group may join
            // several lists.
            allGroups.filter { it?.documents != null }
                .forEach { group ->
                    if (FAZUserIssuesPolicy.isFAZ(group)) {
                        fazGroups += group
                    }
                    if (FAZUserIssuesPolicy.isFAS(group)) {
                        fasGroups += group
                    }
                    if (FAZUserIssuesPolicy.isWOCHE(group)) {
                        wocheGroups += group
                    }
                }
        }

        // All three calls run even when the state or its PDF places are null, and then each list
        // is empty.
        fragment.loadDataInternal(fazGroups, FAZUserIssuesPolicy.GroupType.FAZGroup, forceLoad)
        fragment.loadDataInternal(fasGroups, FAZUserIssuesPolicy.GroupType.FASGroup, forceLoad)
        fragment.loadDataInternal(wocheGroups, FAZUserIssuesPolicy.GroupType.WOCHEGroup, forceLoad)

        // The group argument is cleared only after all three loads return.
        fragment.arguments?.remove("argShowGroup")
    }
}
