package com.obnomex.p4p.life;

/**
 * A request that P4PLife queues and runs on its executor once canExecute() allows it. A request
 * whose execute() fails goes back to the queue while trials are left.
 */
public abstract class P4PLifeRequest {
	/**
	 * How often a failing request is run before it is dropped.
	 */
	public static final int MAX_EXECUTION_TRIALS = 5;

	protected int mExecutionTrials = 0;

	/**
	 * @return true when the request can run now (e.g. network and app state are there)
	 */
	public abstract boolean canExecute();

	/**
	 * Runs the request synchronously.
	 *
	 * @return true when it is done, false to try again
	 */
	public abstract boolean execute();

	/**
	 * Counts a failed execution.
	 *
	 * @return true while the request may be run again
	 */
	public synchronized boolean hasExecutionTrialsLeft() {
		return ++mExecutionTrials < MAX_EXECUTION_TRIALS;
	}
}
