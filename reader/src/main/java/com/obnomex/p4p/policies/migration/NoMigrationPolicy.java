package com.obnomex.p4p.policies.migration;

/**
 * Class presenting default Migration policy, where all code is stripped in order for decreasing system space where
 * possible
 * 
 * Use this class in order to avoid any migration at all. In other words, we assume that migrated data comes from older
 * versions only where we needed migration, so all newer Values may really stay 'some functionality' and not they 'data'
 * 
 */
public class NoMigrationPolicy extends MigrationPolicy {
	/**
	 * This method provides simulation/mockup for preload and preparing in background and reflecting such processing to lib
	 * components. Example is imitating downloading of issues, messages etc doe to massive changes in SS or protocols etc. In
	 * fact, ImmediateInit and BackgroundInit policies should be decorators for each others!!!
	 */
	@Override
	protected boolean performMigrationPreload() {
		// Reports success, so if the preload task runs anyway, migration is marked complete.
		return true;
	}

	/**
	 * This method tells whether migration has to be performed; this policy never migrates.
	 */
	@Override
	public boolean shouldPerformMigration() {
		// Ignores the stored flag, so this policy never asks for migration.
		return false; // Override this BE CAUTIOUS
	}
}
