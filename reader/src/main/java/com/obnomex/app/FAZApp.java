package com.obnomex.app;

import com.obnomex.p4p.core.App;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * The manifest's Application: FAZBaseApp with its policies, plus the coroutine scope that lives as
 * long as the app (work started in it, such as the multisession requests, outlives the screen
 * that started it).
 */
public class FAZApp extends FAZBaseApp {

    // a failed child does not cancel the others
    private final CoroutineScope mCoroutineScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    public static FAZApp get() {
        return (FAZApp) App.get();
    }

    public CoroutineScope getCoroutineScope() {
        return mCoroutineScope;
    }
}
