// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustEvent: one event (its token, optionally a revenue) that
// Adjust.trackEvent takes. It only holds them, for the log.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;
    Double revenue;
    String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
