/*
 * Shows a screen whose toolbar closes the host activity and whose retry action reinitializes the
 * chat provider and then recreates the activity. The layout is bound to the fragment itself
 * through data binding.
 */
package com.dranebex.ui.ui.kusdisabled

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dranebex.core.DranebexCore
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentDisabledBinding
import com.dranebex.ui.utils.helpers.KusNetworkLiveData
import kotlinx.coroutines.launch

internal class KusDisabledFragment : Fragment() {

    private lateinit var binding: KusFragmentDisabledBinding
    private lateinit var networkLiveData: KusNetworkLiveData
    /**
     * Taken from the DranebexCore instance when the fragment object is constructed, before any
     * view exists.
     */
    private val chatProvider: KusChatProvider = DranebexCore.getInstance().kusChatProvider()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = KusFragmentDisabledBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The binding is already set here because onCreateView runs before this callback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val connectivityManager =
            requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkLiveData = KusNetworkLiveData(connectivityManager)

        binding.toolbar.setOnMenuItemClickListener {
            // Every menu item, close_chat or any other, finishes the activity.
            when (it.itemId) {
                R.id.close_chat -> requireActivity().finish()
                else -> requireActivity().finish()
            }
            // Returning true marks the click as handled.
            true
        }

        lifecycleScope.launch {
            // Gives the layout's bindings access to this fragment, so they can reach members such
            // as retryClicked.
            binding.fragment = this@KusDisabledFragment
        }
    }


    /**
     * Runs in lifecycleScope, so if the fragment is destroyed while init is running, the coroutine
     * is cancelled and recreate is never reached.
     */
    internal fun retryClicked() {
        lifecycleScope.launch {
            chatProvider.init()
            // Recreate waits for init to finish: the launched init is tied to this fragment's
            // lifecycle and would be cancelled when the activity is torn down.
            requireActivity().recreate()
        }
    }
}
