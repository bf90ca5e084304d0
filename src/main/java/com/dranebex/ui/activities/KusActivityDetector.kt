package com.dranebex.ui.activities

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider

/**
 * Tells the real-time side the customer is online while the observed activity is started, and
 * offline once it stops.
 */
internal class KusActivityDetector(private val chatProvider: KusChatProvider) : DefaultLifecycleObserver {
    /**
     * Online.
     */
    override fun onStart(owner: LifecycleOwner) = chatProvider.sendPresenceActivity(KusPresenceEvent.ONLINE)

    /**
     * Offline.
     */
    override fun onStop(owner: LifecycleOwner) = chatProvider.sendPresenceActivity(KusPresenceEvent.OFFLINE)
}
