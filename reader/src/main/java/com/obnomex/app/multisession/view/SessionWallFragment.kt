package com.obnomex.app.multisession.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.bold
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.R
import com.obnomex.app.databinding.ItemSessionTabBinding
import com.obnomex.app.multisession.SessionViewModel
import com.obnomex.app.multisession.adapter.OffersAdapter
import com.obnomex.app.multisession.adapter.QuestionsAdapter
import com.obnomex.app.multisession.adapter.SessionsAdapter
import com.obnomex.app.multisession.model.ActiveSessions
import com.obnomex.app.multisession.model.Session
import com.obnomex.app.multisession.model.SessionInfo
import com.obnomex.app.tracking.FAZTrackingManager
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseDialogFragment

/**
 * Base for a full-screen dialog that connects three RecyclerViews and several buttons to a
 * SessionViewModel. Subclasses supply the tracking screen name and sub-position, and may override
 * the view lookups or the way the session list is shown and hidden.
 */
abstract class SessionWallFragment : P4PBaseDialogFragment(), View.OnClickListener {

    /**
     * viewModels() scopes the view model to this fragment, so its LiveData and deleteSession calls
     * belong to this dialog.
     */
    protected val viewModel: SessionViewModel by viewModels()
    private val offersAdapter: OffersAdapter by lazy { OffersAdapter() }
    private val questionsAdapter: QuestionsAdapter by lazy { QuestionsAdapter() }
    /**
     * Each row's delete action is routed to onDeleteSession.
     */
    private val sessionsAdapter: SessionsAdapter by lazy { SessionsAdapter(::onDeleteSession) }
    /**
     * These lazy lookups go through findViewById below, which returns null before the view exists,
     * so the !! throws if a property is read before onViewCreated or if the layout lacks the id.
     */
    open val offersList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.offers_list)!! }
    open val questionsList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.questions_list)!! }
    open val allSessionsList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.active_sessions_list)!! }
    open val packetButton: TextView by lazy { findViewById<TextView>(R.id.packet_button)!! }
    open val moreRequestsButton: View by lazy { findViewById<View>(R.id.more_requests_button)!! }
    open val allSessionsButton: View by lazy { findViewById<View>(R.id.all_sessions_button)!! }
    /**
     * Nullable, unlike most lookups here, so layouts without this id are accepted; callers use ?.
     * on it.
     */
    open val allSessionsContainer: View? by lazy { findViewById<View>(R.id.all_sessions_list_container) }
    open val sessionHeader: TextView by lazy { findViewById<TextView>(R.id.tv_sessions_header)!! }
    open val sessionSubtitle: TextView by lazy { findViewById<TextView>(R.id.subtitle)!! }
    open val removeSelectedButton: View? by lazy { findViewById<View>(R.id.delete_selection) }
    open val closeButton: View by lazy { findViewById<View>(R.id.close_dialog_button)!! }

    open val oldestSessionContainer by lazy { findViewById<ViewGroup>(R.id.oldest_session_container)!! }
    open val oldestSessionDescription by lazy { findViewById<TextView>(R.id.oldest_session_description)!! }
    open val oldestSessionImage by lazy { findViewById<ImageView>(R.id.oldest_session_image)!! }
    open val deleteOldestSessionButton by lazy { findViewById<View>(R.id.delete_oldest_session_button)!! }

    /**
     * When a subclass makes these non-null, onViewCreated registers this fragment as their click
     * listener, but the onClick here has no branch that matches them.
     */
    open val increaseDevicesTab: ItemSessionTabBinding? = null
    open val unregisterDevicesTab: ItemSessionTabBinding? = null

    /**
     * A null screen name makes trackView and the default path of trackClick skip tracking.
     */
    abstract val trackingScreenName: String?
    abstract val trackingSubPosition: String?

    protected object Tracking {
        // Explicit overrides for the first view: onClick passes FIRST_VIEW and FIRST_POSITION, and
        // the packet button chooses a position by whether the full list is visible.
        const val FIRST_VIEW = "Session Wall - First View"
        const val FIRST_POSITION = "First View"
        const val SECOND_VIEW = "Session Wall - Second View"
        const val SECOND_POSITION = "Second View"
    }

    /**
     * The confirmation is shown on the activity's fragment manager rather than as a child of this
     * dialog, so the dismissal on the next line does not take it down too.
     */
    private fun deleteDoneCallback() {
        ConfirmationDialog().show(requireActivity().supportFragmentManager, "confirmation")
        dialog?.dismiss()
    }

    /**
     * Runs from onResume, so the window is re-stretched to match its parent every time the dialog
     * resumes. The window is null when the fragment is not shown as a dialog, and nothing happens
     * then.
     */
    private fun makeFullScreen() {
        dialog?.window?.run {
            setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    private fun onDeleteSession(session: Session) {
        viewModel.deleteSession(session) { deleteDoneCallback() }
        // The tracked position is 1-based. For example, the third row gives "3", and a session
        // missing from the adapter's list gives "0" because indexOf returns -1.
        trackClick((sessionsAdapter.activeSessions.indexOf(session) + 1).toString(), "End session")
    }

    /**
     * An empty parameter value opens nothing. Any Throwable, such as no activity being able to
     * handle the intent, is caught and printed, so a bad link never crashes the dialog.
     */
    private fun openParameterUrl(parameterName: String) {
        try {
            val url = App.get().getState().p4PAppData.parameters.optString(parameterName)
            if (url.isNotEmpty()) {
                val packetIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(packetIntent)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun setupActiveSessions(sessions: ActiveSessions) {
        // The subtitle is set before the null check, so a null list still shows a count of 0.
        val sessionsCount = sessions.activeSessions?.size ?: 0
        sessionSubtitle.text = getString(R.string.session_wall_subtitle, sessionsCount)
        // With a null list, the adapter and the oldest-session section keep their previous
        // content.
        val activeSessions = sessions.activeSessions ?: return
        sessionsAdapter.setupSessions(activeSessions)

        // The session with the earliest last activity is the oldest one
        val oldestSession = activeSessions.sortedBy { it.lastActivityDate }.firstOrNull() ?: return
        setupOldestSession(oldestSession)
    }

    /**
     * Runs again on every active-sessions update and replaces the listener, so the button always
     * deletes the session that is currently oldest. App sessions show the smartphone icon and all
     * others show the tablet icon.
     */
    private fun setupOldestSession(session: Session) {
        val iconRes = if (session.isAppSession) R.drawable.ic_smartphone_vector else R.drawable.ic_tablet_vector
        oldestSessionDescription.text = getSessionDescription(session, true)
        deleteOldestSessionButton.setOnClickListener {
            viewModel.deleteSession(session, ::deleteDoneCallback)
            trackClick(null, "End oldest session")
        }
        oldestSessionImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), iconRes))
    }

    private fun setupSessionInfo(info: SessionInfo) {
        // The header string is parsed as HTML, so markup in the resource is rendered.
        sessionHeader.text = HtmlCompat.fromHtml(getString(info.headerResId), HtmlCompat.FROM_HTML_MODE_LEGACY)
        offersAdapter.submitList(info.getOfferItems(requireContext()))
        packetButton.text = getString(info.packetResId)
        // The sub-position is decided at click time: SECOND_POSITION if the full list is visible,
        // otherwise FIRST_POSITION.
        packetButton.setOnClickListener {
            openParameterUrl(info.packetUrlParam)
            trackClick(
                element = "Product Link",
                label = viewModel.getTrackingSubscriberLabel(),
                customSubPosition = if (allSessionsList.isVisible) Tracking.SECOND_POSITION else Tracking.FIRST_POSITION
            )
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout for the other
        // SessionInfo types.
        moreRequestsButton.visibility = if (info is SessionInfo.AndSessionInfo) View.VISIBLE else View.INVISIBLE
        questionsAdapter.submitList(viewModel.getQuestions())
    }

    /**
     * Explicit arguments take precedence over the subclass values, and if either resolves to null
     * nothing is tracked. For example, customScreenName FIRST_VIEW gives the event "Session Wall -
     * First View - Click".
     */
    private fun trackClick(element: String?, label: String?, customScreenName: String? = null, customSubPosition: String? = null) {
        val screenName = customScreenName ?: trackingScreenName ?: return
        val subPosition = customSubPosition ?: trackingSubPosition ?: return

        FAZTrackingManager.get().trackSessionClick("$screenName - Click", "Session Wall", subPosition, element, label)
    }

    /**
     * Returns null before the view is created or after it is destroyed. T is inferred from the
     * call site.
     */
    protected fun <T : View> findViewById(@IdRes id: Int): T? {
        return view?.findViewById(id)
    }

    /**
     * This is the default state applied in onViewCreated: the oldest session is visible and the
     * full list is hidden.
     */
    open fun hideAllSessionsList() {
        oldestSessionContainer.isVisible = true
        allSessionsList.isVisible = false
        allSessionsContainer?.isVisible = false
    }

    /**
     * Each time the list is opened, a view event is also tracked under the subclass's screen name.
     */
    open fun showAllSessionsList() {
        oldestSessionContainer.isVisible = false
        allSessionsList.isVisible = true
        allSessionsContainer?.isVisible = true

        trackView()
    }

    protected fun trackView() {
        FAZTrackingManager.get().trackSessionView(trackingScreenName ?: return)
    }

    override fun onResume() {
        super.onResume()
        makeFullScreen()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        offersList.adapter = offersAdapter
        questionsList.adapter = questionsAdapter
        allSessionsList.adapter = sessionsAdapter
        // The dialog starts in the collapsed state, showing only the oldest session.
        hideAllSessionsList()

        allSessionsList.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).apply {
            // The !! throws if the divider drawable cannot be loaded.
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.large_item_divider_1dp)!!)
        })

        increaseDevicesTab?.root?.setOnClickListener(this)
        unregisterDevicesTab?.root?.setOnClickListener(this)
        moreRequestsButton.setOnClickListener(this)
        allSessionsButton.setOnClickListener(this)
        removeSelectedButton?.setOnClickListener(this)
        closeButton.setOnClickListener(this)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the setup
        // methods only touch live views.
        viewModel.sessionInfo.observe(viewLifecycleOwner, ::setupSessionInfo)
        viewModel.activeSessions.observe(viewLifecycleOwner, ::setupActiveSessions)
    }

    /**
     * Matches the clicked view by equality against the lazily looked-up views.
     */
    override fun onClick(view: View?) {
        when (view) {
            allSessionsButton -> {
                showAllSessionsList()
                // The screen name is forced to the first view because the click happens there,
                // even though showAllSessionsList has just tracked the subclass's own view.
                trackClick(null, "Manage all sessions", Tracking.FIRST_VIEW, Tracking.FIRST_POSITION)
            }
            moreRequestsButton -> {
                openParameterUrl("UpgToMaxPackURL")
                trackClick("Product Link", "Acme Digitalpaket: ab 10 Lizenzen")
            }
            removeSelectedButton -> {
                // Only the last deletion gets deleteDoneCallback, so the confirmation appears and
                // the dialog is dismissed once. For three marked sessions the callbacks are null,
                // null, then deleteDoneCallback. An empty list deletes nothing and leaves the
                // dialog open.
                val markedForRemoval = sessionsAdapter.markedForRemoval
                for (i in markedForRemoval.indices) {
                    val session = markedForRemoval[i]
                    val isLast = i == markedForRemoval.size - 1
                    // Each position is read from the adapter's list before any deletion updates
                    // it.
                    val positionInList = sessionsAdapter.activeSessions.indexOf(session) + 1
                    trackClick(positionInList.toString(), "End session")
                    viewModel.deleteSession(session, if (isLast) ::deleteDoneCallback else null)
                }
                // The marks are cleared and every row is redrawn so none still reflects the
                // removed selection.
                sessionsAdapter.markedForRemoval.clear()
                sessionsAdapter.notifyDataSetChanged()
            }
            closeButton -> dismiss()
        }
    }

    companion object {

        /**
         * Uses App.get() for the prefix string because the companion has no fragment context. The
         * result reads: optional prefix, bold date followed by " Uhr" and a newline, bold browser,
         * " via ", bold OS.
         */
        fun getSessionDescription(session: Session, isOldest: Boolean): SpannableStringBuilder = SpannableStringBuilder().also {
            if (isOldest) {
                it.append(App.get().getString(R.string.oldest_session))
            }
            // Each bold block spans only the text appended inside it and returns the builder, so
            // the calls chain.
            it.bold { append(session.activityDate).append(" Uhr\n") }
                .bold { append(session.browser) }
                .append(" via ")
                .bold { append(session.os) }
        }
    }
}
