// Stand-in for Localytics' com.localytics.androidx.TestModeButton: the floating test-mode button, a framework
// DialogFragment tagged "marketing_test_mode_button". The stand-in never adds one.
package com.localytics.androidx;

import android.app.DialogFragment;

public class TestModeButton extends DialogFragment {
}
