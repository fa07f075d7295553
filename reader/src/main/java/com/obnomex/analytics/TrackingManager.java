/*
 * Keeps a persisted on/off switch for tracking and notifies registered entities when it changes.
 * The state is read from SharedPreferences at construction, falling back to an adjustable default,
 * and each enable or disable call writes it back. init must run before get returns a non-null
 * manager.
 */
package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class TrackingManager
{
	public interface TrackingEntity
	{
		void onTrackingSwitchOFF();
		void onTrackingSwitchON();
	}

	protected Application mApp;
	private boolean mIsTrackingOn;

	private static TrackingManager mSingleton = null;
	
	private HashSet<TrackingEntity> mTrackingEntities = new HashSet<>();
		
	/**
	 * Used when no choice is stored, so it must be set before init to affect the initial state;
	 * resetToDefaults returns to it.
	 */
	protected static boolean mTrackingOnByDefault = true;
	
	protected static final String PREF_STORE_NAME = "prefTrackingManager";
	protected static final String PREF_TRACKING_IS_ON = "prefTrackingIsOn";
	
	protected TrackingManager(Application app)
	{
		mApp = app;
		SharedPreferences pref = mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);		
		mIsTrackingOn = pref.getBoolean(PREF_TRACKING_IS_ON, mTrackingOnByDefault);
	}
	
	/**
	 * 
	 * @param changeWasMade normally always true, but can be false in case we set explicitly OFF it but before it was also OFF
	 */
	private void applyStatusChange(boolean changeWasMade)
	{
		// commit() writes synchronously, so the state is stored before listeners run; it is
		// written even when unchanged, which makes explicitTrackingSwitchChoiceDone true.
		mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_TRACKING_IS_ON, mIsTrackingOn).commit();
		
		if (changeWasMade)
		{
			for (TrackingEntity ent : mTrackingEntities)
			{
				if (mIsTrackingOn)
					ent.onTrackingSwitchON();
				else
					ent.onTrackingSwitchOFF();
			}
		}
	} 
	
	public static TrackingManager get()
	{
		return mSingleton;
	}
	
	public static void init(Application app) 
	{
		mSingleton = new TrackingManager(app);
	}
	
	public void disableTracking()
	{
		boolean wasOn = mIsTrackingOn;
		mIsTrackingOn = false;
		
		applyStatusChange(wasOn);
	}
	
	public void enableTracking()
	{
		boolean wasOff = !mIsTrackingOn;
		mIsTrackingOn = true;
		
		applyStatusChange(wasOff);
	}
	
	/**
	 * True once enable or disable has been called, because each one stores the key.
	 */
	public boolean explicitTrackingSwitchChoiceDone()
	{
		return mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).contains(PREF_TRACKING_IS_ON);
	}
	
	public void registerTrackingEntity(TrackingEntity trackingEntity)
	{
		mTrackingEntities.add(trackingEntity);		
	} 
	
	public void resetToDefaults()
	{
		// Clearing the store removes the key, so explicitTrackingSwitchChoiceDone becomes false
		// again; listeners are called only if the state actually changes.
		mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		
		boolean differFromDefault = mIsTrackingOn != mTrackingOnByDefault;
		mIsTrackingOn = mTrackingOnByDefault;
		
		if (differFromDefault)
		{
			for (TrackingEntity ent : mTrackingEntities)
			{
				if (mIsTrackingOn)
					ent.onTrackingSwitchON();
				else
					ent.onTrackingSwitchOFF();
			}	
		}
	}
	
	public static void setDefaultTrackingSwitchOnState(boolean isOn)
	{
		mTrackingOnByDefault = isOn;
	}
	
	public boolean trackingIsOFF()
	{
		return !mIsTrackingOn;
	}
	
	public boolean trackingIsON()
	{
		return mIsTrackingOn;
	}
}
