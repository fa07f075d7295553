package com.obnomex.p4p.core;

/**
 * An action (e.g. of a popup button) that runs its runAction() where its kind says: execute()
 * hands it to that executor.
 */
public abstract class RunnableAction implements Runnable {

    public abstract void runAction();

    /**
     * Runs the action where this kind of action runs.
     */
    public abstract void execute();

    @Override
    public void run() {
        runAction();
    }
}
