// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder: the
// builder that the consent configuration lambda (ConsentConfig.kt) fills with the account, property, message
// language and campaigns. It only holds them: there is no consent platform here.
package com.sourcepoint.cmplibrary.creation

import com.sourcepoint.cmplibrary.model.MessageLanguage
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign

class SpConfigDataBuilder {
    private var accountId: Int = 0
    private var propertyId: Int = 0
    private var propertyName: String? = null
    private var messageLanguage: MessageLanguage? = null
    private val campaigns = mutableListOf<SpCampaign>()

    fun setAccountId(accountId: Int) = apply { this.accountId = accountId }

    fun setPropertyId(propertyId: Int) = apply { this.propertyId = propertyId }

    fun setPropertyName(propertyName: String) = apply { this.propertyName = propertyName }

    fun setMessLanguage(language: MessageLanguage) = apply { this.messageLanguage = language }

    operator fun SpCampaign.unaryPlus() {
        campaigns.add(this)
    }
}
