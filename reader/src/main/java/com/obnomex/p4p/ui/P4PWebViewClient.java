/*
 * Routes each URL loaded through the String overload. The app's deeplink policy gets it first,
 * then a matching registered deeplink handler, then mailto links go to an email app as an
 * ACTION_SENDTO intent. Anything left over falls back to default WebViewClient behavior.
 */
package com.obnomex.p4p.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.deeplinks.P4PDeeplinkHandler;
import com.obnomex.deeplinks.P4PDeeplinks;
import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

public class P4PWebViewClient extends WebViewClient  {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if(App.get().getDeeplinkPolicy().processDeeplink(url)){
            return true;
        }


        P4PDeeplinkHandler deeplinkHandler = P4PDeeplinks.findHandlerForUrl(url);

        if(deeplinkHandler!=null){
            deeplinkHandler.handleUrl(url);
            return true;
        }else{
            if (url.startsWith("mailto:")) {

                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setType("message/rfc822");
                email.setData(Uri.parse(url));

                try {
                    Context ctx = App.get().getCurrentActivity();
                    ctx.startActivity(email);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no email app the user sees a message and false is returned, so the
                    // WebView tries the load itself.
                    App.get().popups().newMsg(R.string.noEmailAppFound).show();
                    return false;

                } catch(Throwable t){

                }
            }
        }

        // Also reached when starting the email activity throws anything other than
        // ActivityNotFoundException, because that error is swallowed.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
