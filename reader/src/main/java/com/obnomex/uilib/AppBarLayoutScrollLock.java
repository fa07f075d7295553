/*
 * Lets code switch the user's drag of an AppBarLayout on and off. obtain installs a new
 * FixAppBarLayoutBehavior carrying this callback in the app bar's CoordinatorLayout params, after
 * which canDrag follows mScrollingLocked, which starts locked.
 */
package com.obnomex.uilib;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarLayoutScrollLock extends AppBarLayout.Behavior.DragCallback{

    protected AppBarLayout mAppBar;
    protected boolean mScrollingLocked = true;

    public AppBarLayoutScrollLock(AppBarLayout appbar){
        this.mAppBar = appbar;
    }

    //use to obtain the dragCallback
    public static AppBarLayoutScrollLock obtain(AppBarLayout appbar){
        // Returns null when the bar or its params are missing, or when anything throws, such as
        // params that are not CoordinatorLayout params. Setting the behavior replaces any behavior
        // set before.
        try {
            if (appbar == null || appbar.getLayoutParams() == null)
                return null;
            AppBarLayoutScrollLock cb = new AppBarLayoutScrollLock(appbar);
            //Get the Behavior in order to control the drag scroll
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
            AppBarLayout.Behavior behaviour = new FixAppBarLayoutBehavior();
            behaviour.setDragCallback(cb);
            p.setBehavior(behaviour);
            return cb;
        }catch (Throwable t){
            t.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
        return !mScrollingLocked;
    }

    public boolean isScrollingLocked() {
        return mScrollingLocked;
    }

    /**
     * The lock applies from the next drag check; the bar is expanded or collapsed whatever the
     * lock.
     */
    public void lockScrolling(boolean lock, boolean expanded){
        this.mScrollingLocked = lock;
        mAppBar.setExpanded(expanded);
    }
}
