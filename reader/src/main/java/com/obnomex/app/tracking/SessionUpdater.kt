/*
 * Callback that stores each Measurement it receives as the manager's IOMB_SESSION, replacing any
 * earlier one.
 */
package com.obnomex.app.tracking

import de.infonline.lib.iomb.measurements.Measurement

private class SessionUpdater(
    private val manager: IOMBTrackingManager,
): (Measurement) -> Unit {
    override fun invoke(init: Measurement) {
        manager.IOMB_SESSION = init
    }
}
