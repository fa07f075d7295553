/*
 * Popup button action that opens the given url in a new-task VIEW activity and then force-finishes
 * the app session.
 */
package com.obnomex.p4p.policies.appinit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DirectExecutionRunnableAction;

final class OpenLinkAndFinishAction  extends DirectExecutionRunnableAction {
    final String url;
    OpenLinkAndFinishAction( String url ){
        this.url = url;
    }

        @Override
        public final void runAction() {
            // Any failure to open the link, such as a null url or activity, is swallowed so that
            // the session is still finished.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse(url));
                ((Context) App.get().getCurrentActivity()).startActivity(i);
            } catch( Throwable tt ){}

            App.get().getAppSessionPolicy().forceFinishAppSession();

        }
}
