/*
 * Builds the user issues model as the base builder does and reports problems to App Center
 * Crashes. A model whose mUserIssuesProcessed is null is logged as a non-fatal error with the
 * device UDID. Any throwable from building is reported and rethrown.
 */
package com.obnomex.app.policies

import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.userissues.UserIssuesModel
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder
import com.microsoft.appcenter.crashes.Crashes

class FAZUserIssuesModelBuilder : UserIssuesModelBuilder() {

    private fun trackNotProcessedIssues() {
        // Failures of the reporting itself are swallowed, so they never change what build returns.
        try {
            Crashes.trackError(
                Exception("User issues not processed!"),
                mutableMapOf(
                    "UDID" to App.get().udid
                ),
                null
            )
        } catch (t: Throwable) {
        }
    }

    override fun build(): UserIssuesModel {
        return try {
            super.build().also {
                if (it.mUserIssuesProcessed == null) {
                    trackNotProcessedIssues()
                }
            }
        } catch (t: Throwable) {
            Crashes.trackError(t)
            throw t
        }
    }
}
