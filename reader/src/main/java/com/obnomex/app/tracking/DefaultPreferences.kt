/*
 * Each invocation reads the default preferences from App.get() again.
 */
package com.obnomex.app.tracking

import com.obnomex.p4p.core.App

private val DefaultPreferences = {
    App.get().defaultPreferences
}
