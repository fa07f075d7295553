/*
 * Configures the Sourcepoint consent setup as a builder extension: account and property settings,
 * German message language, and one GDPR campaign added through unary plus.
 */
package com.obnomex.app.tracking

import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.MessageLanguage
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign

internal val ConsentConfig: SpConfigDataBuilder.() -> Unit = {
    setAccountId(0)
    setPropertyId(0)
    setPropertyName("YOUR_PROPERTY_NAME")
    setMessLanguage(MessageLanguage.GERMAN)
    +SpCampaign(
        campaignType = CampaignType.GDPR
    )
}
