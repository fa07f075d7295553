package com.obnomex.p4p.core;

/**
 * An action run on the UI thread.
 */
public abstract class UIRunnableAction extends RunnableAction {
    @Override
    public void execute() {
        App.get().runOnUiThread(this);
    }
}
