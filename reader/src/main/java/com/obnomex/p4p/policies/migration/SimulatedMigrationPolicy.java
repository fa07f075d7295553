package com.obnomex.p4p.policies.migration;

import android.util.Log;

/**
 * Class presenting simulated Migration policy, where all code is stripped in order for decreasing system space where
 * possible
 * 
 * Use this class in order to simulate activities within Migration...
 * 
 */
public class SimulatedMigrationPolicy extends MigrationPolicy {
	protected int mSimulatedPreloadTime;

	/**
	 * Construction always logs an error and then throws IllegalStateException.
	 */
	public SimulatedMigrationPolicy(int simulatedPreloadTime) {
		mSimulatedPreloadTime = simulatedPreloadTime;
		Log.e(TAG, "ERROR: SimulatedMigrationPolicy not allowed in Live builds!");
		throw new IllegalStateException("ERROR: SimulatedMigrationPolicy not allowed in Live builds!");
	}

	/**
	 * This method provides simulation/mockup for preload and preparing in background and reflecting such processing to lib
	 * components. Example is imitating downloading of issues, messages etc doe to massive changes in SS or protocols etc. In
	 * fact, ImmediateInit and BackgroundInit policies should be decorators for each others!!!
	 */
	@Override
	protected boolean performMigrationPreload() {
		try {
			// Sleeps for the given milliseconds. If the sleep is interrupted, it ends early and
			// still reports success.
			Thread.sleep(mSimulatedPreloadTime);
		} catch (Throwable t) {

		}

		return true;
	}
}
