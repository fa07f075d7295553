// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.model.exposed.SpCampaign: one consent
// campaign of a configuration (Kotlin, as the reader makes it with a named argument).
package com.sourcepoint.cmplibrary.model.exposed

import com.sourcepoint.cmplibrary.exception.CampaignType

data class SpCampaign(
    val campaignType: CampaignType
)
