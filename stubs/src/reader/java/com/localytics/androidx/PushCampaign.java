// Stand-in for Localytics' com.localytics.androidx.PushCampaign: a standard push campaign. The stand-in shows no
// pushes, so none is made and it has no members here.
package com.localytics.androidx;

public final class PushCampaign {
    private PushCampaign() {
    }
}
