// Stand-in for Microsoft App Center's com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog: the
// type of the attachments Crashes.trackError takes. The reader passes none, so it has no members here.
package com.microsoft.appcenter.crashes.ingestion.models;

public class ErrorAttachmentLog {
}
