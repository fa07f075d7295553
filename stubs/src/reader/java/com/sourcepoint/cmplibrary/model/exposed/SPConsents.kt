// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.model.exposed.SPConsents: the
// user's consent, read by the reader as gdpr?.consent?.grants (vendor id -> granted).
package com.sourcepoint.cmplibrary.model.exposed

data class SPConsents(val gdpr: SPGDPRConsent?)

data class SPGDPRConsent(val consent: GDPRConsent)

data class GDPRConsent(val grants: Map<String, GDPRVendorGrant>)

data class GDPRVendorGrant(val granted: Boolean)
