/*
 * Shows the tablet layout of the session wall and reports which of its two views is shown, based
 * on whether oldestSessionContainer is visible.
 */
package com.obnomex.app.multisession.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obnomex.app.databinding.FragmentSessionWallTabletBinding

class TabletSessionWallFragment : SessionWallFragment() {

    private var _binding: FragmentSessionWallTabletBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSessionWallTabletBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * A visible oldestSessionContainer means the first view and anything else means the second,
     * which is the reverse of the phone layout's test.
     */
    override val trackingScreenName: String
        get() = if (oldestSessionContainer.visibility == View.VISIBLE) {
            "Session Wall - First View"
        } else {
            "Session Wall - Second View"
        }
    override val trackingSubPosition: String
        get() = if (oldestSessionContainer.visibility == View.VISIBLE) {
            "First View"
        } else {
            "Second View"
        }

    /**
     * trackView runs after super hides the list, so the tracking names read the updated
     * visibility.
     */
    override fun hideAllSessionsList() {
        super.hideAllSessionsList()
        trackView()
    }
}
