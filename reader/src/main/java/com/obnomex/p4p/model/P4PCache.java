package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The binary cache form of the models.
 */
public final class P4PCache {

    /**
     * Thrown by p4pCacheDeserialize when the cached data has another structure version than the
     * code reads: the cache is then dropped and the data loaded again.
     */
    public static final Exception CACHED_OLD_STRUCTURE_EX = new Exception("cached data has an old structure");

    private P4PCache() {
    }

    public interface P4PCacheable {
        void p4pCacheSerialize(DataOutput out) throws IOException;

        void p4pCacheDeserialize(DataInput in) throws Exception;
    }
}
