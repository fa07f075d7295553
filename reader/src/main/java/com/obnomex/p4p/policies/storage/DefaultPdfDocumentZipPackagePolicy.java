/*
 * Package policy that ignores custom package types: the zip name and PDF size come straight from
 * the issue's default values, and no custom type is reported.
 */
package com.obnomex.p4p.policies.storage;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.Issue;

public class DefaultPdfDocumentZipPackagePolicy implements PdfDocumentZipPackagePolicy {
  @Override
  public String getIssueZip(final Issue issue) {
    return issue.getIssueZipDefault();
  }

  @Override
  public long getPdfSize(final Issue issue) {
    return issue.getPdfSizeDefault();
  }

  @Nullable
  @Override
  public String getCustomPackageType(final Issue issue) {
    return null;
  }
}
