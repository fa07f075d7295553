/*
 * Holds the state of the device session screen: the first valid external subscription found at
 * construction and values derived from it. sessionInfo depends on whether both subscriber flags
 * are set, and activeSessions follows that subscription's session manager. The subscription is
 * posted asynchronously, and the derived LiveData only compute while observed, so their values can
 * be null right after construction or without observers. The selected tab is kept separately and
 * starts at INCREASE_DEVICES.
 */
package com.obnomex.app.multisession

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.obnomex.app.R
import com.obnomex.app.model.FAZExternalAbo
import com.obnomex.app.multisession.model.ActiveSessions
import com.obnomex.app.multisession.model.Question
import com.obnomex.app.multisession.model.Session
import com.obnomex.app.multisession.model.SessionInfo
import com.obnomex.p4p.core.App

class SessionViewModel : ViewModel() {
    enum class SubscriptionType { AND, OR }

    enum class Tab {
        INCREASE_DEVICES,
        UNREGISTER_DEVICES,
    }

    private val _externalAbo = MutableLiveData<FAZExternalAbo>()
    val externalAbo: LiveData<FAZExternalAbo> = _externalAbo

    private val subscriptionType: LiveData<SubscriptionType> =
        externalAbo.map { toSubscriptionType(it) }

    val sessionInfo: LiveData<SessionInfo> =
        subscriptionType.map { toSessionInfo(it) }

    val activeSessions: LiveData<ActiveSessions> =
        externalAbo.switchMap { it.sessionManager.activeSessions }

    private val _selectedTab = MutableLiveData(Tab.INCREASE_DEVICES)
    val selectedTab: LiveData<Tab> = _selectedTab

    fun deleteSession(session: Session, callback: (() -> Unit)? = null) {
        // Does nothing, and never calls the callback, while no subscription has been loaded.
        externalAbo.value?.sessionManager?.deleteSession(session, callback)
    }

    init {
        reloadExternalAbo()
    }

    /**
     * postValue delivers the value later on the main thread. If no valid subscription exists or
     * the lookup throws, nothing is posted and every derived LiveData stays empty; the error is
     * only logged when DBG is on.
     */
    private fun reloadExternalAbo() {
        try {
            val externalAbo = App.get().accessPolicy.validExternalAbos
                .filterIsInstance<FAZExternalAbo>()
                .firstOrNull()

            if (externalAbo != null) {
                _externalAbo.postValue(externalAbo)
            }
        } catch (t: Throwable) {
            log("reloadExternalAbo | failed: $t")
        }
    }

    private fun toSessionInfo(subscriptionType: SubscriptionType) =
        when (subscriptionType) {
            SubscriptionType.AND -> SessionInfo.AndSessionInfo()
            SubscriptionType.OR -> SessionInfo.OrSessionInfo()
        }

    /**
     * AND only when both flags are true; e.g. one flag alone gives OR, and so does neither.
     */
    private fun toSubscriptionType(externalAbo: FAZExternalAbo): SubscriptionType =
        if (externalAbo.isFAZSubscriber && externalAbo.isFASSubscriber)
            SubscriptionType.AND
        else SubscriptionType.OR

    fun getQuestions(): List<Question> =
        mutableListOf(Question(
            question = R.string.session_info_question_1,
            answer = R.string.session_info_answer_1
        ), Question(
            question = R.string.session_info_question_2,
            answer = R.string.session_info_answer_2
        ))


    /**
     * Reads sessionInfo.value directly, so it returns null unless sessionInfo is observed and has
     * a value.
     */
    fun getTrackingSubscriberLabel(): String? =
        when(sessionInfo.value) {
            is SessionInfo.AndSessionInfo -> "Beispielblatt Digitalpaket:  5-9 Lizenzen"
            is SessionInfo.OrSessionInfo -> "Beispielblatt Digitalpaket: Bis 5 Lizenzen"
            else -> null
        }

    fun selectTab(tab: Tab) {
        // Uses setValue, so it must be called on the main thread.
        _selectedTab.value = tab
    }

    companion object {
        private const val TAG = "SessionViewModel"
        private const val DBG = false
    }

    private fun log(msg:String) {
        if (DBG) Log.d(TAG, msg)
    }
}
