package com.obnomex.deeplinks;

/**
 * Handles the deeplink urls that start with its prefix. Handlers with the same prefix are equal,
 * so P4PDeeplinks.setHandler replaces the one registered before.
 */
public abstract class P4PDeeplinkHandler {

	protected final String mDeeplinkPreffix;

	public P4PDeeplinkHandler(String deeplinkPreffix) {
		mDeeplinkPreffix = deeplinkPreffix;
	}

	public String getDeeplinkPreffix() {
		return mDeeplinkPreffix;
	}

	public boolean canHandleUrl(String url) {
		return url != null && url.startsWith(mDeeplinkPreffix);
	}

	/**
	 * @return true if the url was handled
	 */
	public abstract boolean handleUrl(String url);

	/**
	 * Called after this handler replaced the equal handler registered before.
	 */
	public void suppresses(P4PDeeplinkHandler replaced) {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof P4PDeeplinkHandler)) {
			return false;
		}
		return mDeeplinkPreffix.equals(((P4PDeeplinkHandler) o).mDeeplinkPreffix);
	}

	@Override
	public int hashCode() {
		return mDeeplinkPreffix.hashCode();
	}
}
