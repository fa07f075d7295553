/*
 * Chooses which zip file and PDF size to use for an issue, and may report a custom package type
 * that drives that choice.
 */
package com.obnomex.p4p.policies.storage;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.Issue;

public interface PdfDocumentZipPackagePolicy {

    @Nullable
    String getCustomPackageType(Issue issue);

    String getIssueZip(Issue issue);

    long getPdfSize(Issue issue);

}
