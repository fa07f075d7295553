// Stand-in for Adobe Experience Platform Mobile's com.adobe.marketing.mobile.MobilePrivacyStatus, with only the
// statuses the reader sets.
package com.adobe.marketing.mobile;

public enum MobilePrivacyStatus {
    OPT_IN,
    OPT_OUT
}
