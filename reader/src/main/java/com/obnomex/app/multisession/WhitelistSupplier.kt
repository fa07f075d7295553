/*
 * Initializer for SessionManager.whitelistedIpAddresses, delegating to findWhitelistedIpAddresses.
 */
package com.obnomex.app.multisession

internal object WhitelistSupplier : Function0<List<String>> {

    override fun invoke(): List<String> {
        return SessionManager.findWhitelistedIpAddresses()
    }
}
