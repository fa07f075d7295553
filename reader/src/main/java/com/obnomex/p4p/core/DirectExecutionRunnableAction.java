package com.obnomex.p4p.core;

/**
 * An action run at once on the caller's thread.
 */
public abstract class DirectExecutionRunnableAction extends RunnableAction {
    @Override
    public void execute() {
        runAction();
    }
}
