package com.obnomex.p4p.core;

/**
 * An action run on the app's general background executor.
 */
public abstract class GeneralWorkerRunnableAction extends RunnableAction {
    @Override
    public void execute() {
        App.get().getGeneralExecutor().execute(this);
    }
}
