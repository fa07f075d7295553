/*
 * Drives app startup once app data arrives: it registers the PDF places, adverts and
 * bundle-product data sources, starts downloading new hello messages and queues static files. When
 * the sources finish loading, it builds the AppState from them, filling gaps from the current
 * state. A fast init installs its result and immediately starts a full init; a full init writes
 * server-loaded sources to cache and sets or clears the offline notice. It also shows hello,
 * update or end-of-life text and pending in-app messages, but only in MainActivity, and on
 * creation it wires up the PDF and HTML readers and tracking.
 */
package com.obnomex.app.policies;

import android.os.Bundle;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.app.pdfreader.PdfArticleActivity;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageModel;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.FileResource;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.appinit.BaseAppInitPolicy;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.TextUtils;

import java.util.List;

public class FAZAppInitPolicy extends BaseAppInitPolicy {

    @Override
    protected void onAppDataLoaded(P4PAppData app) {
        // Each source is registered under a fixed key with its URL and modification stamp; only
        // the PDF places call passes the extra true argument.
        addAndLoadDataSourceFor("p4pPdfPlaces", new PdfPlaces(), app.getPdfPlacesZipUrl(), app.getPdfPlacesModified(), true);
        addAndLoadDataSourceFor("p4pAdverts", new Advertisements(), app.getAdvertsUrl(), app.getAdvertsModified());
        addAndLoadDataSourceFor("p4pBundleProducts", new BundleProductsModel(), app.bundleProductsUrl(), app.getBundleProductsModified());

        if(app.getHelloMessage()!=null) {
            //request new message - ce je na voljo posljemo notify ki procesira message
            app.getHelloMessage().downloadNewMessages();
        }

        //queue vse stic fajle
        FileResource res = app.getDefaultAvTemplate();
        // Each static file is requested asynchronously only when it is defined and not yet
        // available, so a repeated init does not fetch cached files again.
        if(res!=null && !res.resourceAvailable())
            res.request().execAsync();

        res = app.getFileHtml("impressum");
        if(res!=null && !res.resourceAvailable())
            res.request().execAsync();

        res = app.getFileHtml("faq");
        if(res!=null && !res.resourceAvailable())
            res.request().execAsync();

        res = app.getFileHtml("termsOfUse");
        if(res!=null && !res.resourceAvailable())
            res.request().execAsync();

        res = app.getFileHtml("privacy");
        if(res!=null && !res.resourceAvailable())
            res.request().execAsync();
    }

    @Override
    protected void onLoadingDataSourcesDone(P4PAppData app, List<P4PDataSource> all, List<P4PDataSource> loadedFromCache) {


        AppState.Builder st = new AppState.Builder();
        st.setP4PAppData(app);
        st.setupLoadedDataSources(all);
        // Sources that failed in this load keep their data from the current state instead of
        // becoming empty.
        st.fillMissingDataFromState(this.getCurrentState()); //fallback
        if(app != null) {
            // A non-empty "googleSubsConfig" parameter replaces the pay library's subscription
            // config; if it is absent, the earlier config stays.
            String googleSubsConfig = app.getParameters().optString("googleSubsConfig", null);
            if (googleSubsConfig != null && googleSubsConfig.length() > 0) {
                BasePayLib.setGoogleSubsConfig(googleSubsConfig);
            }
        }

        // The result is set before branching, so the fast-init state is usable while the full init
        // runs.
        this.setInitResult(st.build());

        if(this.isFastInit()) {
            App.logf("P4PLib2", "Fast init data: " + this.mAppDataSrc.toString() + ", " + all.toString());

            this.startFullInit();
        }
        else {
            App.logf("P4PLib2", "Full init data: " + this.mAppDataSrc.toString() + ", " + all.toString());

            //zapisi main app data cache, ki so stvari ki jih mormao loadat lsot async requesti
            if(mAppDataSrc.getStatus() == P4PDataSource.STATUS.LOADED_SERVER)
                mAppDataSrc.dumpOptimizedCache(this.getParallelExecutor());

            //check partial srcs
            for(int i=0;i<all.size();i++) {
                P4PDataSource src = all.get(i);
                // Only sources fetched from the server are written to cache; sources already
                // served from cache are skipped.
                if(src.getStatus()==P4PDataSource.STATUS.LOADED_SERVER) {
                    src.dumpOptimizedCache(this.getParallelExecutor());
                }
            }

            // If even one source came from cache, the offline notice is set; if none did, it is
            // cleared.
            if(loadedFromCache.size()>0)
                this.setAppLoadedFromCacheState(App.get().getString(R.string.mod_appOfflineMsg), App.get().getString(R.string.mod_appOfflineTitle));
            else
                this.resetLoadedFromCacheState();

        }

    }


    /**
     * Picks the first non-empty text among hello, update and end-of-life, with the matching title
     * for the first two and a null title for end-of-life. For example, an empty hello and a
     * non-empty update shows the update text under the update heading. Outside MainActivity
     * nothing is shown.
     */
    @Override
    protected void showHelloMessagePopup(Bundle data) {

        if(data == null)
            return;


        String titleKey = null;
        String msgWeb = data.getString("helloMessageString");
        if(msgWeb != null && msgWeb.length() > 0)
            titleKey = App.get().getString(R.string.mod_helloMsgHead);

        String msgTxt = msgWeb;
        if(msgTxt == null || msgTxt.length() ==0) {
            msgTxt = data.getString("updateMessageString");
            if(msgTxt != null && msgTxt.length() > 0)
                titleKey = App.get().getString(R.string.mod_updateMsgHead);
        }

        if(msgTxt == null || msgTxt.length() ==0)
            msgTxt =  data.getString("eolMessageString");

        //in web popup
        if(FAZApp.get().getCurrentActivity() instanceof MainActivity) {
            if (msgTxt != null && msgTxt.length() > 0) {
                ((MainActivity) FAZApp.get().getCurrentActivity()).showInappWebViewWithContent(msgTxt, titleKey, true);
            }
        }
    }


    @Override
    protected void showInappMessagePopup(Bundle data) {


        // Needs MainActivity, a state and a non-null App.get().getState().getP4PAppData().
        if(!(FAZApp.get().getCurrentActivity() instanceof MainActivity) || App.get().getState()==null || App.get().getState().getP4PAppData() == null)
            return;

        if(App.get().getState().getP4PAppData().getInappMessage() != null) {

            InappMessageModel iam = App.get().getState().getP4PAppData().getInappMessage();


            List<InappMessage> pending = iam.getPendingMessages();
            // At most one message is shown per call: the first HTML message with a local file URL,
            // or the first PLAIN message with text, each confirmed before it is displayed. Other
            // types, empty messages and any message whose handling throws are skipped, and the
            // loop continues.
            for(InappMessage msg : pending) {


                try {

                    if(msg.getType().equals("HTML")) {

                        String msgUrl = msg.getDownloadedHtmlMsgFileUrl(); //local file url!

                        if(msgUrl != null && msgUrl.length() > 0) {
                            //show
                                iam.confirmMessage(msg);

                            ((MainActivity) FAZApp.get().getCurrentActivity()).showInappWebView(msgUrl, App.get().getString(R.string.mod_inappWebTitle), null, true);

                            return; //PRIKAZ SAMO EN
                        }
                    } else if(msg.getType().equals("PLAIN")) {

                        String txt = msg.getMessgeText();
                        if(txt != null && txt.length() > 0) {
                            // Plain text is wrapped into simple centered HTML for the web view.
                            txt = TextUtils.generateSimpleHtmlWithCenteredText(msg.getMessgeText()); //centerirej
                                    iam.confirmMessage(msg);

                            ((MainActivity) FAZApp.get().getCurrentActivity()).showInappWebViewWithContent(txt, App.get().getString(R.string.mod_inappWebTitle), true);

                            return; //PRIKAZ SAMO EN
                        }
                    }

                }catch (Throwable th) {
                    //just skip
                }

            }



        }

    }



    @Override
    public void onAppCreated() {
        // Base creation runs first; then the PDF reader is initialized, with its article activity
        // set before init, followed by the HTML reader and tracking.
        super.onAppCreated();



        PdfReader.Initializer pdfInitializer = new PdfReader.Initializer(FAZApp.get(), PdfActivity.class);
        pdfInitializer.setPdfArticleViewActivityClass(PdfArticleActivity.class);
        pdfInitializer.init();

        HtmlReader.Initializer htmlInitializer = new HtmlReader.Initializer(FAZApp.get(), HtmlActivity.class);
        htmlInitializer.init();

        FAZTrackingManager.get().onAppCreated();

    }


}
