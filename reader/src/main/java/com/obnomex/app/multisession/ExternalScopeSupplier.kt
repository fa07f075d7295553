/*
 * Supplies SessionManager's coroutine scope, taken lazily from the FAZApp instance's
 * coroutineScope.
 */
package com.obnomex.app.multisession

import com.obnomex.app.FAZApp
import kotlinx.coroutines.CoroutineScope

internal object ExternalScopeSupplier : Function0<CoroutineScope> {

    override fun invoke(): CoroutineScope {
        return FAZApp.get().coroutineScope
    }
}
