// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardItem. The navbar app does not read
// it; it has no members here.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
