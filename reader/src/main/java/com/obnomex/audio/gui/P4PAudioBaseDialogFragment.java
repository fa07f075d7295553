/*
 * Audio-module base for dialogs, adding nothing to P4PBaseDialogFragment.
 */
package com.obnomex.audio.gui;

import com.obnomex.p4p.core.P4PBaseDialogFragment;

public class P4PAudioBaseDialogFragment extends P4PBaseDialogFragment {

    public P4PAudioBaseDialogFragment() {
    }
}
