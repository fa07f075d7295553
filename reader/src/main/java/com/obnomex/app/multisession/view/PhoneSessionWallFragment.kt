/*
 * Shows the phone layout of the session wall, where two tab buttons switch between a session
 * details panel and a session list. A tab click only calls viewModel.selectTab. The fragment
 * observes viewModel.selectedTab and then sets visibility, activation and fonts, so the view model
 * holds the shown tab. The tracking names depend on whether allSessionsList is visible.
 */
package com.obnomex.app.multisession.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obnomex.app.R
import com.obnomex.app.databinding.FragmentSessionWallPhoneBinding
import com.obnomex.app.multisession.SessionViewModel
import com.obnomex.app.multisession.util.FontUtil

class PhoneSessionWallFragment : SessionWallFragment() {

    private var _binding: FragmentSessionWallPhoneBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, since _binding is only set
     * between them.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSessionWallPhoneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held after onDestroyView.
        _binding = null
    }

    /**
     * Read from the binding on first access and kept after that, so it must first be touched after
     * onCreateView.
     */
    override val increaseDevicesTab by lazy {
        binding.increaseDevicesTab
    }

    override val unregisterDevicesTab by lazy {
        binding.unregisterDevicesTab
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so tab updates stop when the view is destroyed, not when the
        // fragment is.
        viewModel.selectedTab.observe(viewLifecycleOwner, ::selectTab)
        trackView()
    }

    override fun getTheme() = R.style.DialogFragmentTheme

    /**
     * A visible allSessionsList counts as the second view, and any other visibility, INVISIBLE
     * included, counts as the first.
     */
    override val trackingScreenName: String
        get() = if (allSessionsList.visibility == View.VISIBLE) {
            "Session Wall - Second View"
        } else {
            "Session Wall - First View"
        }
    override val trackingSubPosition: String
        get() = if (allSessionsList.visibility == View.VISIBLE) {
            "Second View"
        } else {
            "First View"
        }

    override fun onClick(v: View?) {
        // Tab clicks only ask the view model to change; the UI changes when the observer calls
        // selectTab back.
        when (v) {
            increaseDevicesTab.root -> {
                viewModel.selectTab(SessionViewModel.Tab.INCREASE_DEVICES)
            }
            unregisterDevicesTab.root -> {
                viewModel.selectTab(SessionViewModel.Tab.UNREGISTER_DEVICES)
            }
            else -> super.onClick(v)
        }
    }

    /**
     * Each panel and tab is set by its own comparison. INCREASE_DEVICES shows the details panel
     * and activates and bolds the first tab, while hiding the list. UNREGISTER_DEVICES does the
     * reverse, and any other tab hides both panels.
     */
    private fun selectTab(tab: SessionViewModel.Tab) {
        binding.sessionDetails.root.visibility = if (tab == SessionViewModel.Tab.INCREASE_DEVICES) View.VISIBLE else View.GONE
        increaseDevicesTab.root.isActivated = tab == SessionViewModel.Tab.INCREASE_DEVICES
        increaseDevicesTab.buttonTitle.run {
            text = getString(R.string.sessionMultiple_increaseDeviceLimitResult_button)
            typeface = if (tab == SessionViewModel.Tab.INCREASE_DEVICES) {
                FontUtil.bold
            } else {
                FontUtil.regular
            }
        }

        binding.sessionList.root.visibility = if (tab == SessionViewModel.Tab.UNREGISTER_DEVICES) View.VISIBLE else View.GONE
        unregisterDevicesTab.root.isActivated = tab == SessionViewModel.Tab.UNREGISTER_DEVICES
        unregisterDevicesTab.buttonTitle.run {
            text = getString(R.string.sessionMultiple_unregisterResult_button)
            typeface = if (tab == SessionViewModel.Tab.UNREGISTER_DEVICES) {
                FontUtil.bold
            } else {
                FontUtil.regular
            }
        }
    }
}
