/*
 * Adds a SearchFragment extension that, only when Localytics test mode is on, searches for the
 * test mode button on the IO dispatcher once the fragment is started.
 */
@file:JvmName("SearchFragmentExtensionsKt")

package com.obnomex.app

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.localytics.androidx.Localytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun SearchFragment.hideTestModeButton(activity: AppCompatActivity) {
    if (!Localytics.isTestModeEnabled()) {
        return
    }

    this.lifecycleScope.launchWhenStarted {
        withContext(Dispatchers.IO) {
            TestModeButtonFinder(activity, this@hideTestModeButton).run()
        }
    }
}
