/*
 * Popup button action that force-finishes the app session; the no-connection popup uses it.
 */
package com.obnomex.p4p.policies.appinit;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DirectExecutionRunnableAction;

final class ForceFinishSessionAction  extends DirectExecutionRunnableAction {
        @Override
        public final void runAction() {
            App.get().getAppSessionPolicy().forceFinishAppSession();

        }

}
