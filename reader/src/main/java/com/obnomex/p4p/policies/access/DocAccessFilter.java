/*
 * Answers whether a document is accessible and lists the products tied to its access.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.model.Issue;

public interface DocAccessFilter {
    public boolean hasDocAccess(Issue doc);
    public String[] getDocAccessProducts(Issue doc);
}
