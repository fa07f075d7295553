/*
 * Supplies Dispatchers.IO, the dispatcher SessionManager launches all its blocking network calls
 * on.
 */
package com.obnomex.app.multisession

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object IoDispatcherSupplier : Function0<CoroutineDispatcher> {

    override fun invoke(): CoroutineDispatcher {
        return Dispatchers.IO
    }
}
