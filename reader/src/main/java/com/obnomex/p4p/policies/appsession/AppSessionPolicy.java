/*
 * Tracks an application session by counting started activities through lifecycle callbacks it
 * registers when constructed, and remembers the most recent P4PBaseActivity. A start with no
 * session open fires the start notifications. When the count drops to zero, a check is scheduled,
 * and the session ends only if the count is still zero when the check runs. Start and end go first
 * to the network, app-init, access and user-id policies, then to the overridable hooks, then out
 * as evAppSessionActive.
 */
package com.obnomex.p4p.policies.appsession;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import java.util.concurrent.TimeUnit;

public class AppSessionPolicy implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "P4PLib2";

    protected int mActiveComponentsCount = 0;
    protected boolean mIsSessionStarted = false;
    protected boolean mIsForceFinishingAppSession = false;
    protected P4PBaseActivity mCurrActivity;

    /**
     * Locking on the policy makes the zero check and the end notifications atomic against
     * countComponentStart, so a component started during the delay keeps the session open.
     */
    protected Runnable mSessionEndCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (AppSessionPolicy.this) {
                if (mActiveComponentsCount == 0)
                    fireAppSessionEnded();
            }
        }
    };

    public AppSessionPolicy(){
        App.get().registerActivityLifecycleCallbacks(this);
    }

    /**
     * The session flag stops a restart when a component returns within the grace delay, while the
     * count is 0 but the session is still open.
     */
    public synchronized void countComponentStart(String name){
        if (mActiveComponentsCount == 0 && !mIsSessionStarted)
            fireAppSessionStarted();

        mActiveComponentsCount++;
    }

    /**
     * Never ends the session directly: reaching zero schedules mSessionEndCheck after
     * getSessionEndMinTimeNoActiveComponents ms, 3000 by default.
     */
    public synchronized void countComponentStop(String name){
        mActiveComponentsCount--;
        if (mActiveComponentsCount == 0){
            App.get().getGeneralExecutor().schedule(
                    mSessionEndCheck,
                    getSessionEndMinTimeNoActiveComponents(),
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs with the policy lock held. If a forced finish is pending, the process exits after the
     * hooks, so evAppSessionActive false is not posted.
     */
    protected final void fireAppSessionEnded(){
        mIsSessionStarted = false;
        App.get().getNetworkPolicy().onAppSessionEnded();
        App.get().getAppInitPolicy().onAppSessionEnded();
        App.get().getAccessPolicy().onAppSessionEnded();
        App.get().getUserIdPolicy().onAppSessionEnded();
        onAppSessionEnded();

        if (isForceFinishingAppSession())
            System.exit(0);

        EV.post("evAppSessionActive", false);
    }

    protected final void fireAppSessionStarted(){
        mIsSessionStarted = true;
        App.get().getNetworkPolicy().onAppSessionStarted();
        App.get().getAppInitPolicy().onAppSessionStarted();
        App.get().getAccessPolicy().onAppSessionStarted();
        App.get().getUserIdPolicy().onAppSessionStarted();
        onAppSessionStarted();
        EV.post("evAppSessionActive", true);
    }

    /**
     * The flag is set first, so the session end that follows the finished activity's stop exits
     * the process. If there is no current activity at call time, the exception is swallowed and
     * the flag stays set.
     */
    public synchronized void forceFinishAppSession(){
        try {
            mIsForceFinishingAppSession = true;
            ((Activity) getCurrentActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) getCurrentActivity()).finish();
                }
            });
        } catch (Throwable ignored) {   }
    }

    /* do not override if not necessary */
    protected void onAppSessionStarted(){

    }

    protected void onAppSessionEnded() {

    }

    /**
     * Returns false during the grace delay after the last stop, while the session is still open
     * but no component is counted.
     */
    public synchronized boolean isAppActive(){
        return mIsSessionStarted && mActiveComponentsCount > 0;
    }

    public synchronized P4PBaseActivity getCurrentActivity() {
        return mCurrActivity;
    }

    public synchronized boolean isForceFinishingAppSession(){
        return mIsForceFinishingAppSession;
    }

    /* delay in ms without active components before the session is ended */
    public int getSessionEndMinTimeNoActiveComponents() {
        return 3000;
    }

    // activity lifecycle callbacks of the app
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        if (!(activity instanceof P4PBaseActivity))
            return;

        if (mCurrActivity == null){
            mCurrActivity = (P4PBaseActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Counts every activity, including those that are not P4PBaseActivity. On a switch Android
        // starts the new activity before stopping the old one, so the count goes 1, 2, 1 and never
        // reaches zero.
        countComponentStart(activity.getClass().getSimpleName());

        if (!(activity instanceof P4PBaseActivity))
            return;
        mCurrActivity = (P4PBaseActivity) activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (!(activity instanceof P4PBaseActivity))
            return;

        mCurrActivity = (P4PBaseActivity) activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        countComponentStop(activity.getClass().getSimpleName());

        // Cleared only when the stopped activity is the current one, so a newer activity stays
        // current.
        if (activity == mCurrActivity)
            mCurrActivity = null;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
