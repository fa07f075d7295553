package com.obnomex.deeplinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registry of deeplink handlers. The static block installs the coupon handler. Access to the list
 * is guarded by locking the list itself.
 */
public abstract class P4PDeeplinks {
	
	private static List<P4PDeeplinkHandler> mHandlers = new ArrayList<P4PDeeplinkHandler>();
	
	static {
		mHandlers.add(new RedeemCouponDeeplinkHandler());
	}
	
	public static P4PDeeplinkHandler findHandlerForUrl(String url) {
		synchronized (mHandlers) {
			for(int i=0;i<mHandlers.size();i++) {
				P4PDeeplinkHandler h = mHandlers.get(i);
				if (h.canHandleUrl(url)) {
					return h;
				}
			}
		}
		// Null when no registered handler accepts the url.
		return null;
	}
	
	/**
	 * Register a new deeplink url handler.
	 * If an equal handler is already registered, replace it
	 * 
	 * @param pH the handler to register
	 * @return the previous equal handler, null if no such handler was registered before
	 */
	public static P4PDeeplinkHandler setHandler(P4PDeeplinkHandler pH) {
		P4PDeeplinkHandler existing = null;
		synchronized (mHandlers) {
			// Equality is decided by the handler's equals, so replacing a handler depends on how
			// equals is defined.
			int i= mHandlers.indexOf(pH);
			if (i >= 0) {
				existing = mHandlers.remove(i);
			}
			mHandlers.add(pH);
			// Longer prefixes sort first, so findHandlerForUrl tries them before shorter ones.
			Collections.sort(mHandlers, new Comparator<P4PDeeplinkHandler>() {
				@Override
				public int compare(P4PDeeplinkHandler pO1, P4PDeeplinkHandler pO2) {
					return pO2.getDeeplinkPreffix().length() - pO1.getDeeplinkPreffix().length();
				}
			});
		}
		if (existing != null) {
			// Called outside the lock.
			pH.suppresses(existing);
		}
		return existing;
	}
	
	
}
