/*
 * Supplies SessionManager.andLimit: the "FAZandFAS" entry of sessionLimit, or 5 when absent.
 */
package com.obnomex.app.multisession

internal object AndLimitSupplier : Function0<Int> {

    override fun invoke(): Int {
        return SessionManager.sessionLimit.getOrDefault("FAZandFAS", 5)
    }
}
