/*
 * Polls the activity's fragment manager every 200 ms for the test mode button fragment, stores it
 * on the SearchFragment, then dismisses it.
 */
package com.obnomex.app

import androidx.appcompat.app.AppCompatActivity
import com.localytics.androidx.TestModeButton
import kotlinx.coroutines.delay

internal class TestModeButtonFinder(
    private val activity: AppCompatActivity,
    private val fragment: SearchFragment,
) {

    suspend fun run() {
        // Poll until the test mode button fragment has been added
        var testModeButton: TestModeButton? = null
        // The loop has no timeout and ends only when the fragment is found or the coroutine is
        // cancelled during delay.
        while (testModeButton == null) {
            testModeButton =
                activity.fragmentManager?.findFragmentByTag("marketing_test_mode_button") as? TestModeButton
            if (testModeButton == null) {
                delay(200)
            }
        }

        fragment.mTestModeButton = testModeButton
        testModeButton.dismiss()
    }
}
