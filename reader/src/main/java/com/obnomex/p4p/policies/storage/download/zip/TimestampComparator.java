/*
 * Orders ZipDir objects oldest timestamp first, reducing the long difference of getTimestamp
 * values to -1, 0 or 1.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import java.util.Comparator;

final class TimestampComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {
		final long result = ((ZipDir)obj1).getTimestamp() - ((ZipDir)obj2).getTimestamp();
		return result < 0 ? -1 : (result > 0 ? 1 : 0);
	}

}
