package com.dranebex.ui.ui.chat

import com.dranebex.backend.KusBackend
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The chat screen's jobs as a customer meets them, from KusMainActivity against the backend and
 * PubNub replacements (J3).
 */
@RunWith(RobolectricTestRunner::class)
class KusChatFragmentTest {
    private val backend = KusBackend.start()

    @After
    fun stop() = backend.shutdown()

    @Test
    fun anExistingConversationShowsItsHistory() {
        startChat(backend)
        val chat = KusChatScreen("seed-open")
        assertTrue(chat.waitForRow("What is the new address?"))
    }
}
