/*
 * Loads the app's data in two modes: fast init reads the app-data source from cache, and full init
 * loads it from the server, each started on the P4P serial executor. Load results come back as
 * events in uiEvent. When the app-data source succeeds, uiEvent runs the forced-update check
 * (outside fast init only) and applies billing parameters. onAppDataLoaded then starts the
 * dependent sources, which are tracked in the to-load, loaded and failed lists until none is
 * pending and onLoadingDataSourcesDone runs. mIsFastInit is shared by all these paths and decides
 * whether each new source reads the cache or the server. uiEvent also handles network changes and
 * shows the hello and in-app message dialogs.
 */
package com.obnomex.p4p.policies.appinit;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageModel;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvTemplateModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.FileResource;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.ui.messages.HelloMessageDialogFragment;
import com.obnomex.p4p.ui.messages.InAppMessageDialogFragment;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.BasePayLib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class BaseAppInitPolicy extends AppInitPolicy implements EvReceiver {

    /**
     * Keys given to each P4PDataSource; addAndLoadDataSourceFor also matches previously loaded
     * sources by key.
     */
    public final static String DSK_P4P_APP_DATA = "p4pAppData";
    public final static String DSK_APP_PDFPLACES = "p4pPdfPlaces";
    public final static String DSK_APP_CATEGORIES = "p4pCategories";
    public final static String DSK_APP_BUNDLE_PRODUCTS = "p4pBundleProducts";
    public final static String DSK_APP_ADVERTS = "p4pAdverts";
    public final static String DSK_APP_ISSUEBUNDLES = "p4pPdfBundles";
    /**
     * In full init a dependent source that fails on the server is retried while its server trial
     * count is below this, then falls back to its cache.
     */
    private final static int SERVER_LOAD_TRIAL_LIMIT = 2;

    protected AvTemplateModel.UpdateTrigger mAvTemplateUpdateTrigger;

    /**
     * Set when an init run starts and logged as elapsed time in setInitResult: a run started at
     * 1000 ms that reports at 1350 ms logs "FullInit-<start millis> done in 350".
     */
    protected long mLoadingStartTime;
    protected String mLoadingDbg = "";
    protected P4PDataSource<P4PAppData> mAppDataSrc;
    protected P4PAppData mAppData = null;

    /**
     * Starts true; switched by the startFastInit and startFullInit runnables and by the
     * cache-failure fallback in uiEvent.
     */
    private boolean mIsFastInit = true;
    /**
     * Sources still pending for the current app-data load; uiEvent clears it whenever the app-data
     * source succeeds.
     */
    private List<P4PDataSource> mDataSourcesToLoad = new ArrayList<P4PDataSource>();
    private List<P4PDataSource> mDataSourcesLoaded = new ArrayList<P4PDataSource>();
    private List<P4PDataSource> mDataSourcesFailedToLoad = new ArrayList<P4PDataSource>();
    /**
     * Sources loaded in the previous run, kept so that addAndLoadDataSourceFor can reuse one whose
     * date is not older instead of loading it again.
     */
    private List<P4PDataSource> mDataSourcesPreviouslyLoaded = new ArrayList<P4PDataSource>();

    public BaseAppInitPolicy( ){
        // Subscribes to the four events that uiEvent dispatches on.
        EV.register( "evP4PDataSourceLoaded", this );
        EV.register("evNetworkMonitorStatusUpdate", this );
        EV.register("evHelloMessagesUpdated", this );
        EV.register("evInappMessagesUpdated", this );

    }

    protected void onP4PAppDataUpdate(P4PAppData newData){

    }

    private void onAppInitDone(boolean result){
        // result is !mIsFastInit from setInitResult. True means a full init, so pending in-app
        // messages are downloaded before onFullInitDone; false means fast init.
        if (result) {
            AppState state = getCurrentState();
            if( state.getP4PAppData().getInappMessage() != null ) {
                state.getP4PAppData().getInappMessage().downloadNewMessages();
            }
            onFullInitDone();
        } else onFastInitDone();
    }

    protected void onFullInitDone() {
    }

    protected void onFastInitDone() {
    }

    /**
     * Hook given the app data and the final loaded and failed lists once no dependent source is
     * pending.
     */
    protected void onLoadingDataSourcesDone(P4PAppData appData, List<P4PDataSource> successful, List<P4PDataSource> failed){
    }

    protected boolean isFastInit() {
        return mIsFastInit;
    }

    protected void setFastInit(boolean state) {
        mIsFastInit = state;
    }


    @Override
    public void onAppCreated() {
        App.logf( TAG, "onAppCreated" );
        // The app-data source is rebuilt on each app creation. A cached copy allows a fast start
        // from cache; otherwise the data must come from the server.
        mAppDataSrc = new P4PDataSource<P4PAppData>(DSK_P4P_APP_DATA, getP4PAppDataUrl(), App.get().currDate());
        if (mAppDataSrc.isCacheAvailable()) {
            startFastInit();
        } else {
            startFullInit();
        }
    }

    protected void startFastInit() {
        final String fastInitName = "FastInit-" + System.currentTimeMillis();
        Runnable fastInitRunnable = new Runnable() {
            @Override
            public final void run() {
                // The flag, timer and load call run together on the serial executor, so one run's
                // setup is not interleaved with another's; the cache result is handled in uiEvent
                // where evParam is mAppDataSrc.
                mIsFastInit = true;
                mLoadingStartTime = System.currentTimeMillis();
                mLoadingDbg = fastInitName + " done in ";
                mAppDataSrc.loadFromCache( new P4PAppData() , getSerialExecutor() );
            }
        };
        App.get().getP4PSerialExecutor().execute(fastInitRunnable);
    }


    protected void startFullInit() {
        final String fullInitName = "FullInit-" + System.currentTimeMillis();
        Runnable fullInitRunnable = new Runnable() {
            @Override
            public final void run() {
                // Leaving fast mode here makes every dependent source created in this run load
                // from the server.
                mIsFastInit = false;
                mLoadingStartTime = System.currentTimeMillis();
                mLoadingDbg = fullInitName + " done in ";
                mAppDataSrc.loadFromServer( new P4PAppData() ,  true);
            }
        };
        App.get().getP4PSerialExecutor().execute(fullInitRunnable);
    }


    @Override
    public void onNetworkStateChanged( NetworkPolicy.NETWORK newNetwork ) {
        // Only after the popup for cached data has set the flag does a network other than NONE
        // trigger a full init. The flag is cleared only through resetLoadedFromCacheState, so
        // until then each such network change starts another full init.
        if( isLoadedFromCache() && newNetwork != NetworkPolicy.NETWORK.NONE ) {
            App.logf( TAG, "onNetworkStateChanged( to " + NetworkPolicy.networkToString( newNetwork) + " )->startFullInit");
            startFullInit();
        }
    }

    @Override
    public void onAppSessionStarted() {
        // Without a state, no refresh is started; only the AV template trigger is created.
        if( mCurrentState == null ){
            App.logf( TAG, "onAppSessionStarted->no state");
        } else {
            startFullInit();
        }
        // A new trigger is created for each session; onAppSessionEnded deactivates and drops it,
        // so it expects this call to have run first.
        mAvTemplateUpdateTrigger = new AvTemplateModel.UpdateTrigger();

    }

    @Override
    public void onAppSessionEnded() {
        mAvTemplateUpdateTrigger.setInactive();
        mAvTemplateUpdateTrigger = null;

    }

    @Override
    public void onUserDataRefreshRequest() {
        App.logf( TAG, "onUserDataRefreshRequest->startFullInit");
        startFullInit();
    }

    /**
     * Both executor getters are protected so that subclasses can swap the executors; the serial
     * one is the one the init runnables use.
     */
    protected ScheduledExecutorService getParallelExecutor(){
        return App.get().getGeneralExecutor();
    }

    protected ScheduledExecutorService getSerialExecutor(){
        return App.get().getP4PSerialExecutor();
    }

    protected void checkP4pAppDataUpdated() {
    }

    protected void onAppDataLoaded( P4PAppData appData) {
        // Pdf places pass forceReload true, so in a full init they always load from the server.
        // Categories and adverts may reuse a previous source that is not older than the newly
        // reported modified date.
        addAndLoadDataSourceFor(DSK_APP_PDFPLACES, new PdfPlaces(), appData.getPdfPlacesZipUrl(), appData.getPdfPlacesModified(), true);
        addAndLoadDataSourceFor(DSK_APP_CATEGORIES, new Categories(), appData.getCategoriesUrl(), appData.getCategoriesModified());
        addAndLoadDataSourceFor(DSK_APP_ADVERTS, new Advertisements(), appData.getAdvertsUrl(), appData.getAdvertsModified());

        HelloMessage helloMessage = appData.getHelloMessage();
        if( helloMessage != null ) {
            helloMessage.downloadNewMessages();
        }

        FileResource defaultAvTplResource = appData.getDefaultAvTemplate();
        if( defaultAvTplResource != null ) {
            if( ! defaultAvTplResource.resourceAvailable() ) { // current av tpl resource is not available -> get a new copy:
                defaultAvTplResource.request().execAsync();
            } // else -> resource is up-to-date, so do nothing
        }
    }

    protected void addAndLoadDataSourceFor( final String key, P4PDataSource.DataSourceObject dataObject, final String serverUrl, final Date cachedDate){
        this.addAndLoadDataSourceFor(key, dataObject, serverUrl, cachedDate, false);
    }
    protected void addAndLoadDataSourceFor( final String key, P4PDataSource.DataSourceObject dataObject, final String serverUrl, final Date cachedDate, final boolean forceReload){

        // In fast init, or when no reload is forced, a previously loaded source with the same key
        // is removed from the reuse pool. It is reused when its cached date is not before
        // cachedDate. For example, if the old source is at day 5 and the new modified date is day
        // 4 or 5, it goes straight into the loaded list and nothing loads. If the new date is day
        // 6, the old entry is dropped and a new source is created.
        if( mIsFastInit || !forceReload ) { // -> reuse a previously loaded source unless a reload is forced outside of fast init
            for( Iterator<P4PDataSource> iter = mDataSourcesPreviouslyLoaded.iterator(); iter.hasNext(); ) {
                P4PDataSource src = iter.next();
                if( src.getKey().equals( key ) ){
                    iter.remove();
                    if( ! src.getCachedDate().before( cachedDate ) ){ // dont load as cached data shall be newer or equal to previously loaded data
                        mDataSourcesLoaded.add( src );
                        return;
                    }
                }
            }
        }

        P4PDataSource<P4PDataSource.DataSourceObject> dataSource = new P4PDataSource<P4PDataSource.DataSourceObject>( key, serverUrl, cachedDate );
        // The source is added to the pending list before its load starts, so its result event can
        // be matched by the contains check in uiEvent.
        mDataSourcesToLoad.add( dataSource );


        // The mode in force when the source is created decides between cache and server; a failed
        // server load is retried in uiEvent.
        if( mIsFastInit ) {
            dataSource.loadFromCache( dataObject , getSerialExecutor() );
        } else {
            dataSource.loadFromServer( dataObject, true );
        }

    }



    @Override
    public final boolean uiEvent( final String evName, Object evParam ) {

        // Network events carry a NetworkPolicy.NETWORK. Other events are told apart by their
        // parameter (the app-data source or a pending dependent source), and message updates by
        // event name.
        if( evName.equals( "evNetworkMonitorStatusUpdate" ) ){
            onNetworkStateChanged( (NetworkPolicy.NETWORK)evParam );
        } else {
            if( evParam == mAppDataSrc) {

                // On success the per-run lists are reset, and the sources loaded in the last run
                // become the reuse pool. The pool is replaced only if that run loaded something,
                // so a run that loaded nothing keeps the older pool.
                if (mAppDataSrc.getStatus() == P4PDataSource.STATUS.LOADED_SERVER || mAppDataSrc.getStatus() == P4PDataSource.STATUS.LOADED_CACHE) {

                    mAppData = mAppDataSrc.getData();
                    mDataSourcesToLoad.clear();
                    mDataSourcesFailedToLoad.clear();
                    if( mDataSourcesLoaded.size() > 0 ) {
                        mDataSourcesPreviouslyLoaded.clear();
                        mDataSourcesPreviouslyLoaded.addAll( mDataSourcesLoaded );
                        mDataSourcesLoaded.clear();
                    }


                    // Outside fast init the update is forced when the model says so or when the
                    // installed version does not start with APP_VERSION. For example, version
                    // "3.2.1" against the constant "3.1" shows the popup, and the return stops
                    // this load before any dependent source starts.
                    if( ! isFastInit() ) {
                        ForcedUpdateCheck upd = new ForcedUpdateCheck( mAppData );
                        String version = App.get().p4pInstanceParams().getAppVersion();
                        if (upd.forceUpdate(version) || !version.startsWith(App.get().getAppConsts().APP_VERSION())) {
                            String text = mAppData.getForcedUpdateText();
                            String url = mAppData.getAndroidAppStoreLink();
                            setForcedUpadteState(text, App.get().getString(R.string.OK), url);
                            return false;
                        }
                    }

                    P4PAppData appData = mAppData;
                    if( appData != null ){

                        // optString with a null default skips missing keys; googleSubsConfig also
                        // skips an empty string, while gpProductMapping is applied even when
                        // empty.
                        String googleSubsConfig = appData.getParameters().optString("googleSubsConfig", null );
                        if( googleSubsConfig != null && googleSubsConfig.length() > 0 ) {
                            BasePayLib.setGoogleSubsConfig( googleSubsConfig );
                        }

                        String gpProductMapping = appData.getParameters().optString("gpProductMapping", null );
                        if( gpProductMapping != null ) {
                            BasePayLib.setDictionarySkuMapping( gpProductMapping );
                        }

                    }

                    onAppDataLoaded( mAppData );

                    // If every dependent source was reused, none is pending and no event will
                    // arrive, so the done hook is called directly here.
                    if( mDataSourcesToLoad.isEmpty() ){
                        onLoadingDataSourcesDone( mAppData, mDataSourcesLoaded, mDataSourcesFailedToLoad);
                    }

                } else {
                    // On failure with no state yet in full init, a no-connection popup ends the
                    // session. A failed fast-init cache load falls back once to the server by
                    // leaving fast mode. A server failure when a state already exists keeps that
                    // state and shows the loaded-from-cache popup.
                    if( getCurrentState() == null && !isFastInit() ) { // no state yet and server not reachable -> report error:
                        setUnableToLoadWithoutConnectionState(App.get().getString(R.string.errorLoadingAppNoNetwork), App.get().getString(R.string.OK));
                        return false;
                    } else {
                        if( isFastInit() ) {// cache could not be loaded -> try loading from server:
                            setFastInit( false );
                            mAppDataSrc.loadFromServer( true );
                        } else {
                            setAppLoadedFromCacheState(App.get().getString(R.string.appLoadedFromCache), App.get().getString(R.string.OK));
                        }
                    }
                }
            } else if( evParam instanceof P4PDataSource && mDataSourcesToLoad.contains( evParam ) ){

                    // In fast init every result is final. In full init a server failure is
                    // retried, then the cache is tried, and only a cache failure counts as failed.
                    // For example, a source that failed with 1 trial loads from the server again,
                    // and one that failed with 2 trials tries its cache, staying pending
                    // meanwhile.
                    P4PDataSource ds = (P4PDataSource) evParam;

                    if( mIsFastInit ){

                        switch( ds.getStatus() ) {
                            case LOADED_SERVER:
                            case LOADED_CACHE:
                                mDataSourcesLoaded.add(ds);
                                mDataSourcesToLoad.remove(ds);
                                break;
                            case FAILED_SERVER:
                            case FAILED_CACHE:
                                mDataSourcesFailedToLoad.add(ds);
                                mDataSourcesToLoad.remove(ds);
                                break;
                        }

                    } else {

                        switch( ds.getStatus() ) {
                            case LOADED_SERVER:
                            case LOADED_CACHE:
                                mDataSourcesLoaded.add(ds);
                                mDataSourcesToLoad.remove(ds);
                                break;
                            case FAILED_SERVER:
                                if (ds.getServerLoadTrials() < SERVER_LOAD_TRIAL_LIMIT) {
                                    ds.loadFromServer(true);
                                } else {
                                    // try to load from cache:
                                    ds.loadFromCache(App.get().getGeneralExecutor());
                                }
                                break;
                            case FAILED_CACHE:
                                mDataSourcesFailedToLoad.add(ds);
                                mDataSourcesToLoad.remove(ds);
                                break;
                        }
                    }

                    // all sources scheduled for loading are done:
                    if( mDataSourcesToLoad.isEmpty() ){
                        // The done hook is posted to the serial executor rather than run inside
                        // the event callback, so it runs after the init work already queued there.
                        getSerialExecutor().execute( new Runnable() {
                            @Override
                            public void run() {
                                onLoadingDataSourcesDone(mAppData, mDataSourcesLoaded, mDataSourcesFailedToLoad);
                            }
                        });
                    }

            } else if ( evName.equalsIgnoreCase("evHelloMessagesUpdated") ) {

                // only when an activity is shown and the hello popup is not already displayed
                if( App.get().getCurrentActivity() != null &&
                        ((FragmentActivity) App.get().getCurrentActivity()).getSupportFragmentManager().findFragmentByTag("helloPopup") == null ) {

                    // Each message kind that should display and has non-empty content goes into
                    // the bundle under its own key and is marked displayed before the dialog is
                    // shown. One dialog shows all the kinds collected, and none is shown if
                    // nothing qualified.
                    Bundle b = new Bundle();
                    boolean showDialog = false;
                    HelloMessage helloMessageModel = (HelloMessage) evParam;

                    HelloMessage.HelloMessageResource normalMessage = helloMessageModel.getNormalMessage();
                    HelloMessage.HelloMessageResource updateMessage = helloMessageModel.getUpddateMessage();
                    HelloMessage.HelloMessageResource eolMessage = helloMessageModel.getEOLMessage();

                    if(normalMessage != null && normalMessage.shouldDisplay()) {
                        String msg = normalMessage.getContent();
                        if(msg != null && msg.length() > 0) {
                            b.putString("helloMessageString", msg);
                            showDialog = true;
                            normalMessage.setDisplayed();
                        }
                    }

                    if(updateMessage != null && updateMessage.shouldDisplay()) {
                        String msg = updateMessage.getContent();
                        if(msg != null && msg.length() > 0) {
                            b.putString("updateMessageString", msg);
                            showDialog = true;
                            updateMessage.setDisplayed();
                        }
                    }

                    if(eolMessage != null && eolMessage.shouldDisplay()) {
                        String msg = eolMessage.getContent();
                        if(msg != null && msg.length() > 0) {
                            b.putString("eolMessageString", msg);
                            showDialog = true;
                            eolMessage.setDisplayed();
                        }
                    }

                    if(showDialog) {
                        showHelloMessagePopup( b );
                    }
                }

            } else if ( evName.equalsIgnoreCase("evInappMessagesUpdated") ) {

                // verify if we have some new messages to be displayed and display them in a dialog:
                if(    App.get().getCurrentActivity() != null
                    && ((FragmentActivity) App.get().getCurrentActivity()).getSupportFragmentManager().findFragmentByTag("inappPopup") == null ) {

                    // The cast to ArrayList is needed because putParcelableArrayList takes that
                    // type, so getPendingMessages must return an ArrayList.
                    ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) ((InappMessageModel) evParam).getPendingMessages();

                    if(pendingMessages != null && pendingMessages.size() > 0) {

                        Bundle b = new Bundle();
                        b.putParcelableArrayList("pendingMessages", pendingMessages);

                        showInappMessagePopup( b );
                    }
                }
            }
        }

        // false is returned only from the forced-update and no-connection branches; every other
        // event, handled or ignored, returns true.
        return true;
    }


    /**
     * Adds layout and display options to the caller's bundle and shows the dialog under the tag
     * "helloPopup", the same tag uiEvent checks so that a second copy is not opened.
     */
    protected void showHelloMessagePopup(Bundle bundle) {
        if( bundle != null ) {
            bundle.putInt("dialogLayoutResId", R.layout.hello_message_dialog);
            bundle.putBoolean("shouldDialogBeFullScreen", false);
            bundle.putBoolean("shouldOpenExternalBrowser", false);

            HelloMessageDialogFragment populateDialog = new HelloMessageDialogFragment();
            populateDialog.setArguments(bundle);
            populateDialog.show(((FragmentActivity) App.get().getCurrentActivity()).getSupportFragmentManager(), "helloPopup");
        }
    }

    protected void showInappMessagePopup(Bundle bundle) {
        if( bundle != null ) {
            // Shown under the tag "inappPopup", which uiEvent checks before opening another.
            bundle.putInt("dialogLayoutResId", R.layout.inapp_message_dialog);
            bundle.putBoolean("shouldDialogBeFullScreen", false);
            bundle.putBoolean("shouldOpenExternalBrowser", false);

            InAppMessageDialogFragment populateDialog = new InAppMessageDialogFragment();
            populateDialog.setArguments(bundle);
            populateDialog.show(((FragmentActivity) App.get().getCurrentActivity()).getSupportFragmentManager(), "inappPopup");
        }
    }



    @Override
    protected void setInitResult( AppState newState ){
        super.setInitResult( newState );

        App.logf( TAG, mLoadingDbg + ( System.currentTimeMillis()-mLoadingStartTime) );
        onAppInitDone( !mIsFastInit );

    }


}
