package com.obnomex.p4p.policies.access;

/**Implements a no-op-syncProtocol to prevent the policy from synchronizing its purchases (e.g. for testing)
 * 
 * Always returns false and never touches the builder.
 */

final class NoOpSyncProtocol implements P4PSyncProtocol {

    @Override
    public final boolean syncAccessItemToP4P(AccessItem newItem, AccessModelBuilder relatedModel) {
        // Always false, so no item is ever reported as synchronized.
        return false;
    }
}
