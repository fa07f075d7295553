/*
 * Supplies SessionManager.orLimit: the "FAZorFAS" entry of sessionLimit, or 2 when absent.
 */
package com.obnomex.app.multisession

internal object OrLimitSupplier : Function0<Int> {

    override fun invoke(): Int {
        return SessionManager.sessionLimit.getOrDefault("FAZorFAS", 2)
    }
}
