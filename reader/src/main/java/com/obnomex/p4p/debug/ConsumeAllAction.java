/*
 * Asks the shared pay library to consume every purchase it holds, when run.
 */
package com.obnomex.p4p.debug;

import com.obnomex.p4p.core.DirectExecutionRunnableAction;
import com.obnomex.paylib.BasePayLib;

final class ConsumeAllAction extends DirectExecutionRunnableAction {

	@Override
	public final void runAction() {
		BasePayLib.get().consumeAllPurchases();
	}
}
