/*
 * Initializer for SessionManager.sessionLimit, delegating the parsing to findSessionLimits.
 */
package com.obnomex.app.multisession

internal object SessionLimitSupplier : Function0<Map<String, Int>> {

    override fun invoke(): Map<String, Int> {
        return SessionManager.findSessionLimits()
    }
}
