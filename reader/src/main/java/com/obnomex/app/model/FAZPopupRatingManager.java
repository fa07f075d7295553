/*
 * Rating popup whose mail-feedback step uses the app's sendFeedback with both arguments null,
 * instead of the base implementation.
 */
package com.obnomex.app.model;

import android.app.Activity;

import com.obnomex.app.FAZApp;
import com.obnomex.uilib.P4PPopupRatingManager;

public class FAZPopupRatingManager extends P4PPopupRatingManager {
    public FAZPopupRatingManager(Activity parentActiv) {
        super(parentActiv);
    }

    @Override
    protected void launchMailFeedbackImpl() {
        FAZApp.get().sendFeedback(null,null);
    }
}
