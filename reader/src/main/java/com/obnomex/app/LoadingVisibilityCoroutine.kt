/*
 * Runs the group load on the IO dispatcher, then, back on the caller's context, sets the loading
 * view's visibility from the layouts and clears the fragment's force flag after a forced load.
 */
package com.obnomex.app

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadingVisibilityCoroutine(
    private val fragment: KioskFragmentV2,
    private val forceLoad: Boolean,
) {

    suspend fun run() {
        withContext(Dispatchers.IO) {
            LoadGroupsCoroutine(fragment, forceLoad).run()
        }
        // Hide the loading view as soon as one of the layouts is shown
        fragment.mGroupsLoadingView.visibility =
            if (fragment.mFazLayout.visibility == View.VISIBLE || fragment.mFasLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        if (forceLoad) {
            fragment.mForceLoad = false
        }
    }
}
