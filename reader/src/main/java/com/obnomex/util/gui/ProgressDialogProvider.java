package com.obnomex.util.gui;

/**
 * Something (an activity, a fragment) that can block its screen with a progress dialog while a
 * request runs, e.g. P4PLife's switches state.
 */
public interface ProgressDialogProvider {

    void showBlockingProgressDialog();

    void hideBlockingProgressDialog();
}
