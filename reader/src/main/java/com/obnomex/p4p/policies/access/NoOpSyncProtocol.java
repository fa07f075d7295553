package com.obnomex.p4p.policies.access;

/**
 * Always returns false and never touches the builder.
 */
final class NoOpSyncProtocol implements P4PSyncProtocol {
    @Override
    public final boolean syncAccessItemToP4P(AccessItem item, AccessModelBuilder builder) {
        return false;
    }
}
