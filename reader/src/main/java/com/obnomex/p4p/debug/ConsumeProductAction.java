/*
 * Consumes the purchase of one store product id, when run, by passing a one-element set to the pay
 * library.
 */
package com.obnomex.p4p.debug;

import com.obnomex.p4p.core.DirectExecutionRunnableAction;
import com.obnomex.paylib.BasePayLib;

import java.util.HashSet;

final class ConsumeProductAction extends DirectExecutionRunnableAction {
	final String productId;

	ConsumeProductAction(final String productId) {
		this.productId = productId;
	}

	@Override
	public final void runAction() {
		// The library call takes a set of ids.
		final HashSet<String> ids = new HashSet<>();
		ids.add(productId);

		BasePayLib.get().consumePurchases(ids);
	}
}
