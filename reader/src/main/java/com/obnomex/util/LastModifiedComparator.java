package com.obnomex.util;

import java.io.File;
import java.util.Comparator;

// orders files by last modification time, oldest first

final class LastModifiedComparator implements Comparator {

    @Override
    public final int compare(Object obj1, Object obj2) {

        final long n = ((File) obj1).lastModified() - ((File) obj2).lastModified();
        // Returns only the sign, so the long difference is never narrowed to an int.
        return  n < 0 ? -1 : n > 0 ? 1 : 0 ;
    }

}
