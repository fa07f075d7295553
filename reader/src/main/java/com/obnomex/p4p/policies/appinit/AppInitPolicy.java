/*
 * Base for the app startup policy: subclasses take lifecycle and network callbacks through the
 * abstract hooks and report the outcome through setInitResult, which stores the AppState and
 * broadcasts it as "evAppInitDone". Two flags are kept for other code to read. One says whether
 * the app runs on cached data. The other, atomic, says whether a content refresh is running, and
 * each change to it is posted as "evContentRefreshInProgress". Helpers build launch intents and
 * show the no-connection, loaded-from-cache and forced-update popups; the no-connection and
 * forced-update buttons end the app session.
 */
package com.obnomex.p4p.policies.appinit;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.util.AppsUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppInitPolicy {
    public static final String TAG = "P4PLib2";

    protected boolean mIsLoadedFromCache = false;
    public abstract void onNetworkStateChanged( NetworkPolicy.NETWORK n );
    public abstract void onAppSessionStarted();
    public abstract void onAppCreated();
    public abstract void onAppSessionEnded();
    public abstract void onUserDataRefreshRequest();

    protected AppState mCurrentState;
    private AtomicBoolean mContentRefreshInProgress = new AtomicBoolean( false );


    public synchronized AppState getCurrentState(){
        return mCurrentState;
    }
    protected void setInitResult( AppState newState ){
        // The state is assigned before the event is posted, so a receiver of evAppInitDone that
        // calls getCurrentState sees the new state.
        mCurrentState = newState;
        EV.post( "evAppInitDone", newState );
    }

    public Intent getDefaultAppLaunchIntent() {
        AppsUtil.AppProps appProps = AppsUtil.getThisAppProps();
        // Returns null when the app cannot be launched; getSimpleAppStartPendingIntent then
        // returns null as well.
        if( ! appProps.canLaunch() ) return null;
        Intent result = appProps.getLaunchIntent();
        return result;
    }
    public String getP4PAppDataUrl(){
        return getP4PBaseUrl() + App.get().getAppConsts().P4P_APP_DATA_URL_PATH();
    }

    public String getP4PBaseUrl(){
        return App.get().getAppConsts().PLATFORM_BASE_URL_PROD();
    }



    public PendingIntent getSimpleAppStartPendingIntent( String url ) {

        Intent intent = getDefaultAppLaunchIntent();
        if( intent == null ) return null;

        // With a url, the launch intent becomes a VIEW intent for that url; with null it stays the
        // plain launch intent.
        if( url != null ) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        }

        // Uses the fixed request code 3000, and FLAG_IMMUTABLE keeps the intent from being filled
        // in by whoever fires it.
        PendingIntent appPendingIntent = PendingIntent.getActivity(App.get(), 3000, intent, PendingIntent.FLAG_IMMUTABLE);
        return appPendingIntent;
    }

    protected void setUnableToLoadWithoutConnectionState(String text, String button ){
        App.logf( TAG, "unableToLoadWithoutConnectionState" );
        App.get().popups().newMsg( text )
                .setPositiveBtn(button, new ForceFinishSessionAction() ).show();
    }
    protected void setAppLoadedFromCacheState(String text, String button ){
        App.logf( TAG, "appLoadedFromCacheState" );
        App.get().popups().newMsg( text )
                .setPositiveBtn(button, null).show();
        // BaseAppInitPolicy reads this flag and starts a full init when a network becomes
        // available again.
        mIsLoadedFromCache = true;
    }



    protected void resetLoadedFromCacheState(){
        mIsLoadedFromCache = false;
    }
    protected void setForcedUpadteState( String text, String openLinkButtonText, String openLink ){
        // The popup is modal, and its button opens openLink and then force-finishes the session.
        App.get().popups().newMsg( text )
                .setModal( true )
                .setPositiveBtn(openLinkButtonText, new OpenLinkAndFinishAction( openLink ) ).show();
    }

    public boolean isLoadedFromCache(){
        return mIsLoadedFromCache;
    }


    public boolean isContentRefreshInProgress() {
        return mContentRefreshInProgress.get();
    }

    public void setContentRefreshInProgress( boolean state ) {
        // The value is set before it is posted, so a receiver that calls
        // isContentRefreshInProgress sees the posted value.
        mContentRefreshInProgress.set( state );
        EV.post("evContentRefreshInProgress", state);
    }


}
