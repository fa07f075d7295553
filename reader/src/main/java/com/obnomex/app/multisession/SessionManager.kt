/*
 * Tracks multi-session state against a remote service whose base URL comes from the
 * MultiSessionURL app parameter: it creates, refreshes and deletes the current session and loads
 * the list of active sessions. Each network method launches on the external scope with the IO
 * dispatcher, logs and swallows exceptions, and on a 5xx reply shows a retry dialog that calls the
 * same method again. A successful create or refresh stores the session in _currentSession, saves
 * externalAbo and then reloads the active-session list, which is published through LiveData. Limit
 * checks compare the size of that list with limits parsed lazily, once per process, from app
 * parameters.
 */
package com.obnomex.app.multisession

import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obnomex.app.R
import com.obnomex.app.model.FAZExternalAbo
import com.obnomex.app.multisession.model.ActiveSessions
import com.obnomex.app.multisession.model.Session
import com.obnomex.app.multisession.model.SessionData
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.AppState
import com.obnomex.p4p.core.DirectExecutionRunnableAction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * _currentSession starts null even when savedSession is given; it is set only after refreshSession
 * succeeds, and until evAppInitDone arrives the saved session is not used at all.
 */
class SessionManager(
    @PublishedApi internal val externalAbo: FAZExternalAbo,
    private val savedSession: Session?
) : EvReceiver {

    /**
     * Resolved on first use; when savedSession is null, init's loadActiveSessions is that first
     * use.
     */
    private val externalScope: CoroutineScope by lazy(ExternalScopeSupplier)
    private val ioDispatcher: CoroutineDispatcher by lazy(IoDispatcherSupplier)
    internal val gson: Gson by lazy(GsonSupplier)

    /**
     * Null until the first successful loadActiveSessions posts a value; both limit checks treat
     * null as not exceeded.
     */
    private val _activeSessions = MutableLiveData<ActiveSessions>()
    val activeSessions: LiveData<ActiveSessions> = _activeSessions

    /**
     * Written only by a successful createNewSession or refreshSession on an IO thread; while it is
     * null, the limit checks add one to the session count.
     */
    @PublishedApi
    @JvmField
    internal var _currentSession: Session? = null

    init {
        log("init | externalAbo: $externalAbo, session: $savedSession")
        // Without a saved session the list is fetched at once; with one, fetching waits for
        // evAppInitDone so that refreshSession runs first. If no session is saved and the event
        // later reports up to date, the list is loaded a second time.
        if (savedSession == null) {
            loadActiveSessions()
        }
        EV.register("evAppInitDone", this)
    }

    /**
     * Posts an app-session request to user-access with the token and hash split from currentToken,
     * and on 2xx takes the session from the reply's sessionData object. It returns at once; the
     * result shows up later through getCurrentSession and activeSessions. Codes other than 2xx and
     * 5xx are ignored.
     */
    @PublishedApi
    internal fun createNewSession() {
        externalScope.launch(ioDispatcher) {
            try {
                log("createNewSession | baseUrl: $baseUrl")

                // The hash getter throws when currentToken has no "__"; that lands in the catch
                // and no request is sent.
                val userAccessUri = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("user-access")
                    .appendQueryParameter("t", token)
                    .appendQueryParameter("h", hash)
                    .build()
                log("createNewSession | userAccessUri: $userAccessUri")

                val json = JSONObject()
                json.put("os", "Android")
                json.put("browser", App.get().getString(R.string.app_name))
                json.put("isAppSession", true)

                val body = json.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url(userAccessUri.toString())
                    .post(body)
                    .build()
                // execute() blocks until the reply arrives, which is why the whole body runs on
                // the IO dispatcher.
                val response = App.get().p4pHttp().baseHttpClient.newCall(request).execute()

                log("createNewSession | response code: ${response.code}")
                when (response.code) {
                    in 200..299 -> {
                        // A missing body becomes "", which JsonParser reads as JsonNull, so
                        // asJsonObject throws and the catch logs it.
                        val responseString = response.body?.string() ?: ""
                        log("createNewSession | responseString: $responseString")
                        val responseJson = JsonParser.parseString(responseString).asJsonObject
                        log("createNewSession | responseJson: $responseJson")
                        val sessionDataJson = responseJson.getAsJsonObject("sessionData")
                        val sessionData = gson.fromJson(sessionDataJson, SessionData::class.java)
                        log("createNewSession | sessionData: $sessionData")

                        // The steps run in order: store the session, save externalAbo, then reload
                        // the list, so the list is fetched only after the server has accepted the
                        // session.
                        _currentSession = sessionData.session
                        log("createNewSession | session: $_currentSession")

                        externalAbo.save()

                        loadActiveSessions()
                    }
                    in 500..599 -> {
                        // Retry starts a new createNewSession coroutine, and retries are not
                        // capped.
                        showErrorDialog { createNewSession() }
                    }
                }
                response.close()
            } catch (e: Throwable) {
                log("createNewSession | error: $e")
            }
        }
    }

    /**
     * Sends DELETE to session/{id}. callback runs on the IO thread whatever happens: at once for a
     * null session, after any response code, or from the catch. Only 204 counts as success, and
     * that is only logged; with reload false the active list is left unchanged.
     */
    fun deleteSession(session: Session?, callback: (() -> Unit)? = null, reload: Boolean = true) {
        externalScope.launch(ioDispatcher) {
            try {
                log("deleteSession | session: $session")
                if (session == null) {
                    callback?.invoke()
                    return@launch
                }

                val deleteSessionUri = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("session")
                    .appendPath(session.id)
                    .build()
                log("deleteSession | deleteSessionUri: $deleteSessionUri")

                val request = Request.Builder()
                    .url(deleteSessionUri.toString())
                    .delete()
                    .build()
                val response = App.get().p4pHttp().baseHttpClient.newCall(request).execute()
                val success = response.code == 204
                response.close()

                callback?.invoke()

                log("deleteSession | success: $success")
                // loadActiveSessions launches its own coroutine, so the callback above has already
                // run and does not wait for the new list.
                if (reload) {
                    loadActiveSessions()
                }
            } catch (e: Throwable) {
                log("deleteSession | error: $e")
                callback?.invoke()
            }
        }
    }

    private fun findMultiSessionBaseUrl(): String {
        val result = App.get().state.p4PAppData.parameters.optString("MultiSessionURL")
        log("findMultiSessionBaseUrl | result: $result")
        return result
    }

    /**
     * Not cached: each access reads the parameter again, so a method that both logs and builds its
     * URI reads it twice.
     */
    @PublishedApi
    internal val baseUrl: String
        get() = findMultiSessionBaseUrl()

    // currentToken has the form "<token>__<hash>"
    private val hash: String
        get() {
            // Example: "abc__def" gives hash "def". Without "__" the split has one element and
            // index 1 throws IndexOutOfBoundsException; any text after a second "__" is dropped.
            val token = externalAbo.currentToken
            return token.split("__")[1]
        }

    private val token: String
        get() {
            // split always returns at least one element, so index 0 exists even without the
            // separator; "abc" gives token "abc".
            val token = externalAbo.currentToken
            return token.split("__")[0]
        }

    /**
     * Applies only when both subscription flags are set. Example: andLimit 5, five listed sessions
     * and no current session gives 6 > 5, exceeded; with a current session held the count is 5,
     * not exceeded.
     */
    private fun isAndLimitExceeded(): Boolean {
        log("isAndLimitExceeded | sessionLimit: $sessionLimit")
        // An empty map, with no entries parsed, turns the check off, so andLimit's default of 5
        // applies only when the map holds other keys but not FAZandFAS.
        if (sessionLimit.isEmpty()) return false

        val activeSessions = _activeSessions.value
        val sessions = activeSessions?.activeSessions
        if (sessions == null) {
            return false
        }

        val sessionsCount = sessions.size + if (_currentSession == null) 1 else 0
        log("isAndLimitExceeded | sessionsCount: $sessionsCount, exists: ${_currentSession != null}")

        log("isAndLimitExceeded | andLimit: $andLimit")

        return if (externalAbo.isFAZSubscriber && externalAbo.isFASSubscriber) {
            (sessionsCount > andLimit).also { log("isAndLimitExceeded | andExceeded: $it") }
        } else {
            false
        }
    }

    /**
     * Counts the same way as isAndLimitExceeded, but compares with orLimit when at least one flag
     * is set. Example: orLimit 2, two listed sessions and no current session gives 3 > 2,
     * exceeded.
     */
    private fun isOrLimitExceeded(): Boolean {
        log("isOrLimitExceeded | sessionLimit: $sessionLimit")
        if (sessionLimit.isEmpty()) return false

        val activeSessions = _activeSessions.value
        val sessions = activeSessions?.activeSessions
        if (sessions == null) {
            return false
        }

        val sessionsCount = sessions.size + if (_currentSession == null) 1 else 0
        log("isOrLimitExceeded | sessionsCount: $sessionsCount, exists: ${_currentSession != null}")

        log("isOrLimitExceeded | orLimit: $orLimit")

        return if (externalAbo.isFAZSubscriber || externalAbo.isFASSubscriber) {
            sessionsCount > orLimit
        } else {
            // This return leaves the function at once, so the also log runs only in the subscriber
            // branch.
            return false
        }.also { log("isOrLimitExceeded | orExceeded: $it") }
    }

    /**
     * Fetches sessions?t=&h= and publishes the parsed list with postValue, because this runs off
     * the main thread, where setValue may not be called. Other non-2xx codes keep the previous
     * value; the retry dialog loads the whole list again.
     */
    @PublishedApi
    internal fun loadActiveSessions() {
        externalScope.launch(ioDispatcher) {
            try {
                log("loadActiveSessions | baseUrl: $baseUrl")

                val sessionsUri = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("sessions")
                    .appendQueryParameter("t", token)
                    .appendQueryParameter("h", hash)
                    .build()
                log("loadActiveSessions | sessionsUri: $sessionsUri")

                val response = App.get().p4pHttp()
                    .GET(sessionsUri)
                    .execSync()
                log("loadActiveSessions | response: ${response.code()}")
                when (response.code()) {
                    in 200..299 -> {
                        // A null content string becomes "", which fails in asJsonObject and ends
                        // in the catch without posting a value.
                        val responseString = response.contentStr ?: ""
                        log("loadActiveSessions | responseString length: ${responseString.length}")
                        val responseJson = JsonParser.parseString(responseString).asJsonObject
                        log("loadActiveSessions | responseJson: $responseJson")
                        val activeSessions = gson.fromJson(responseJson, ActiveSessions::class.java)
                        log("loadActiveSessions | activeSessions count: ${activeSessions.activeSessions?.size}")
                        _activeSessions.postValue(activeSessions)
                    }
                    in 500..599 -> {
                        showErrorDialog { loadActiveSessions() }
                    }
                }
            } catch (e: Throwable) {
                log("loadSessions | error: $e")
            }
        }
    }

    /**
     * POSTs to session/{id}, the same path deleteSession uses with DELETE, and on 2xx replaces
     * _currentSession with the reply's session object. A null session does nothing. The retry
     * passes the original argument again, not _currentSession.
     */
    @PublishedApi
    internal fun refreshSession(session: Session?) {
        externalScope.launch(ioDispatcher) {
            try {
                log("refreshSession | session: $session")
                if (session == null) {
                    return@launch
                }

                val refreshSessionUri = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("session")
                    .appendPath(session.id)
                    .build()
                log("refreshSession | refreshSessionUri: $refreshSessionUri")

                val response = App.get().p4pHttp()
                    .POST(refreshSessionUri)
                    .execSync()
                log("refreshSession | response: ${response.code()}")

                when (response.code()) {
                    in 200..299 -> {
                        val responseString = response.contentStr ?: ""
                        log("refreshSession | responseString: $responseString")
                        val responseJson = JsonParser.parseString(responseString).asJsonObject
                        log("refreshSession | responseJson: $responseJson")
                        val sessionJson = responseJson.getAsJsonObject("session")
                        _currentSession = gson.fromJson(sessionJson, Session::class.java)
                        log("refreshSession | session: $_currentSession")

                        // Same order as in createNewSession: store the session, save externalAbo,
                        // then reload the list.
                        externalAbo.save()

                        loadActiveSessions()
                    }
                    in 500..599 -> {
                        showErrorDialog { refreshSession(session) }
                    }
                }
            } catch (e: Throwable) {
                log("refreshSession | error: $e")
            }
        }
    }

    /**
     * Shows an error message with a retry button whose action calls runnable. Each retry launches
     * its own coroutine, so the button's action does not block.
     */
    @PublishedApi
    internal fun showErrorDialog(runnable: () -> Unit) {
        App.get().popups().newMsg(R.string.error_occured)
            .setPositiveBtn(R.string.retry, object : DirectExecutionRunnableAction() {
                override fun runAction() {
                    runnable()
                }
            })
            .show()
    }

    /**
     * Does nothing while a session is held, including one set by refreshSession, and does not call
     * isSessionLimitExceeded.
     */
    fun createSessionIfNeeded() {
        log("createSessionIfNeeded | exists: ${_currentSession != null}")
        if (_currentSession == null) {
            createNewSession()
        }
    }

    fun getCurrentSession(): Session? {
        return _currentSession
    }

    /**
     * Gson writes a null _currentSession as the text "null", so "" is returned only when toJson
     * throws.
     */
    fun getSessionJson(): String {
        try {
            val sessionJson = gson.toJson(_currentSession)
            log("getSessionJson | result: $sessionJson")
            return sessionJson
        } catch (e: Throwable) {
            log("getSessionJson | failed: $e")
        }
        return ""
    }

    /**
     * Uses the and-limit when both flags are set; otherwise it uses the or-limit check, which also
     * returns false when neither flag is set. Both checks return false while activeSessions has no
     * value or sessionLimit is empty.
     */
    fun isSessionLimitExceeded(): Boolean {
        log("isSessionLimitExceeded | sessionLimit: $sessionLimit")

        return if (externalAbo.isFAZSubscriber && externalAbo.isFASSubscriber) {
            isAndLimitExceeded()
        } else {
            isOrLimitExceeded()
        }
    }

    /**
     * Handles only evAppInitDone, and returns true for it even when data is not an AppState or not
     * up to date, in which case nothing is loaded. When up to date, a saved session is refreshed;
     * otherwise the list is loaded again.
     */
    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        return when (eventName) {
            "evAppInitDone" -> {
                val state = data as? AppState
                val isUpToDate = state?.isUpToDate ?: false

                log("uiEvent | eventName: $eventName, isUpToDate: $isUpToDate")
                if (isUpToDate) {
                    val savedSession = savedSession
                    if (savedSession != null) {
                        refreshSession(savedSession)
                    } else {
                        loadActiveSessions()
                    }
                }
                true
            }
            else -> false
        }
    }

    companion object {
        private const val TAG = "SessionManager"
        private const val DBG = false

        fun from(
            externalAbo: FAZExternalAbo,
            sessionJson: String
        ): SessionManager {
            return SessionManager(
                externalAbo,
                Session.from(sessionJson)
            )
        }

        /**
         * Parsed once per process on first access and shared by every SessionManager, so later
         * changes to the parameter are not seen, unlike baseUrl.
         */
        @PublishedApi
        internal val sessionLimit: Map<String, Int> by lazy(SessionLimitSupplier)

        val whitelistedIpAddresses: List<String> by lazy(WhitelistSupplier)

        /**
         * Expects MultiSessLimit to be a JSON object of integers, e.g.
         * {"FAZandFAS":3,"FAZorFAS":1}. Failures are logged and the map built so far is returned:
         * a blank or non-object string gives an empty map, and a value that is not an integer
         * stops the loop but keeps the keys read before it.
         */
        @PublishedApi
        internal fun findSessionLimits(): Map<String, Int> {
            val sessionLimit = HashMap<String, Int>()
            try {
                val sessionLimitJson = App.get().state.p4PAppData.parameters.optString("MultiSessLimit")
                val jsonObject = JsonParser.parseString(sessionLimitJson).asJsonObject
                jsonObject.keySet().forEach { limit ->
                    sessionLimit[limit] = jsonObject[limit].asInt
                }
            } catch (e: Throwable) {
                log("findSessionLimits | error: $e")
            }
            log("findSessionLimits | result: $sessionLimit")
            return sessionLimit
        }

        /**
         * When getString throws, as for a missing parameter, the list stays empty. Entries are
         * split on commas without trimming, so "a, b" gives "a" and " b", and an empty string
         * gives one empty entry.
         */
        @PublishedApi
        internal fun findWhitelistedIpAddresses(): List<String> {
            val whitelistedIpAddresses = mutableListOf<String>()
            try {
                val ipAddresses = App.get().state.p4PAppData.parameters.getString("MultiSessWList")
                ipAddresses.split(",").forEach(whitelistedIpAddresses::add)
            } catch (_: Throwable) { }
            return whitelistedIpAddresses
        }

        /**
         * Falls back to 5 when the map has no FAZandFAS entry; like sessionLimit, it is fixed
         * after the first read.
         */
        val andLimit: Int by lazy(AndLimitSupplier)

        /**
         * Falls back to 2 when the map has no FAZorFAS entry, and is fixed after the first read.
         */
        val orLimit: Int by lazy(OrLimitSupplier)

        /**
         * DBG is false, so nothing is printed, but each caller still builds its message string
         * before calling.
         */
        @PublishedApi
        internal fun log(message: String) {
            if (DBG) {
                Log.d(TAG, message)
            }
        }
    }

}
