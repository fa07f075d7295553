// Stand-in for ThinDownloadManager's com.thin.downloadmanager.DefaultRetryPolicy: how often a download that
// broke off with an I/O error is tried again (resuming where it stopped), and the connect/read timeout.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    final int timeoutMillis;
    final int maxRetries;

    public DefaultRetryPolicy() {
        this(5000, 1);
    }

    public DefaultRetryPolicy(int timeoutMillis, int maxRetries) {
        this.timeoutMillis = timeoutMillis;
        this.maxRetries = maxRetries;
    }
}
