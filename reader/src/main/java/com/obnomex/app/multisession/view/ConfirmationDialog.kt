/*
 * Shows a full-width confirmation dialog that records a tracking view, creates a session on the
 * external abo when one is found, and dismisses itself after five seconds or on a close tap.
 * Tapping close cancels the timer job first; as the job runs in lifecycleScope, it is also
 * cancelled when the fragment is destroyed.
 */
package com.obnomex.app.multisession.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import com.obnomex.app.databinding.FragmentConfirmationDialogBinding
import com.obnomex.app.policies.FAZAccessPolicy
import com.obnomex.app.tracking.FAZTrackingManager
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseDialogFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConfirmationDialog : P4PBaseDialogFragment(){
    private var _binding: FragmentConfirmationDialogBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    private var closingJob : Job? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentConfirmationDialogBinding.inflate(inflater,container,false)
        binding.closeButton.setOnClickListener {
            closingJob?.cancel()
            dialog?.dismiss()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view be collected while the fragment lives on.
        _binding = null
    }
    override fun onResume() {
        super.onResume()
        dialog?.apply {
            window?.apply {
                // Set in onResume, when the dialog window exists: width fills the screen, height
                // wraps the content.
                this.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                this.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startCloseCounter()
        FAZTrackingManager.get().trackSessionView("Session Wall - Confirmation View")
        createSessionIfNeeded()
    }

    private fun createSessionIfNeeded(){
        // When findFAZExternalAbo returns null, no session is created.
        val abo = (App.get().accessPolicy as FAZAccessPolicy).findFAZExternalAbo()
        abo?.createSessionIfNeeded()
    }

    // Dismisses the dialog automatically after five seconds
    private fun startCloseCounter(){
        closingJob = lifecycleScope.launch {
            delay(5000)
            dialog?.dismiss()
        }
    }
}
