/*
 * Lambda that returns FAZTrackingManager.get() each time it is invoked.
 */
package com.obnomex.app.tracking

private val TrackingManagerProvider = {
    FAZTrackingManager.get()
}
