/*
 * Runnable that shows its text as a short Toast over App's current activity, printing any failure
 * instead of throwing; PopupsHelper.toastShort queues it through runOnUiThread.
 */
package com.obnomex.p4p.ui;

import android.widget.Toast;

import com.obnomex.p4p.core.App;

final class ShortToastTask implements Runnable {
    final CharSequence text;

    ShortToastTask(CharSequence text) {
        this.text = text;
    }

    @Override
    public final void run() {
        try {
            Toast.makeText(App.get().getCurrentActivity(), text, Toast.LENGTH_SHORT).show();
        } catch (Throwable t){
            t.printStackTrace();
        }
    }
}
