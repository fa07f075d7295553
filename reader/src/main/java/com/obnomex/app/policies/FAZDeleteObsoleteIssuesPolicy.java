/*
 * Keeps its parent's issue auto-deletion but, on construction, sets the shared static default for
 * deleting old PDFs to 14 days for all policies.
 */
package com.obnomex.app.policies;

import com.obnomex.p4p.autodelete.DeleteObsoleteIssuesPolicy;
import com.obnomex.p4p.autodelete.ReleaseDateTMGSBookmarkedExcludedDeleteIssuesPolicy;

public class FAZDeleteObsoleteIssuesPolicy extends ReleaseDateTMGSBookmarkedExcludedDeleteIssuesPolicy {


    public FAZDeleteObsoleteIssuesPolicy() {
        //FAZ 14dni
        DeleteObsoleteIssuesPolicy.DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 14;

    }
}
