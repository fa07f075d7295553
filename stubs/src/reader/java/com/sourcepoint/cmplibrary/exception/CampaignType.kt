// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.exception.CampaignType, with only the
// campaign type the reader uses.
package com.sourcepoint.cmplibrary.exception

enum class CampaignType {
    GDPR
}
