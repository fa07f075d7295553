/*
 * Synchronises one access item, given a builder for the related access model, and reports the
 * outcome as a boolean.
 */
package com.obnomex.p4p.policies.access;

public interface P4PSyncProtocol {
    boolean syncAccessItemToP4P(AccessItem accessItem, AccessModelBuilder builder);
}
