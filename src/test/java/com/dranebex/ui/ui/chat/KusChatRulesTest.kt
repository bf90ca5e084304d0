/*
 * Checks smaller rules of the chat screen against seeded conversations. open writes the seeded
 * conversation's messages and its ended flag into the data before the backend starts, and each
 * test then reads the view model, the adapter's items or the views. message builds each message as
 * JSON, timed in whole minutes from a fixed base. The quickReply suffix turns a message into a
 * quick reply template. Through the backend field, stop shuts the backend down after each test,
 * and also between the phases of a test that opens several conversations.
 */
package com.dranebex.ui.ui.chat

import android.view.View
import android.widget.EditText
import com.dranebex.backend.KusBackend
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUiChatMessageType.ATTACHMENT
import com.dranebex.ui.model.KusUiChatMessageType.IMAGE
import com.dranebex.ui.model.KusUiChatMessageType.TEXT
import com.dranebex.ui.repository.KusUiChatMessageRepositoryImpl
import com.dranebex.ui.waitFor
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The rules the chat screen rests on: message splitting, timestamps and avatars, the send button,
 * the typing throttle, and the quick reply only on the last message of an open conversation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class KusChatRulesTest {
    /**
     * Replaced on each open or startChat call. stop shuts down only the current backend.
     */
    private var backend: KusBackend? = null

    @After
    fun stop() {
        backend?.shutdown()
    }

    /** Starts the chat with a conversation seeded with [messages] (and [ended]), opened on screen. */
    private fun open(messages: String, ended: Boolean = false): KusChatScreen {
        backend = startChat {
            // Gson's add replaces an existing member of the same name, so the seeded messages are
            // overwritten, not appended to.
            it.conversation("seed-open").add("messages", JsonParser.parseString(messages))
            it.conversation("seed-open").addProperty("ended", ended)
        }
        return KusChatScreen("seed-open")
    }

    /**
     * createdAt is the base plus minute * 60000 ms, so minute 8 lies 480000 ms after minute 0.
     * sentById is always agent-1.
     */
    private fun message(direction: String, minute: Int, extra: String = "") =
        """{"body": "m$minute", "direction": "$direction", "sentById": "agent-1", "createdAt": ${1767348000000 + minute * 60000}$extra}"""

    /**
     * This text is inserted inside a message's JSON object, so it starts with a comma.
     */
    private val quickReply = """, "template": {"templateType": "QUICK_REPLY", "messageBody": "Pick", "actions": [{"displayText": "A", "value": "a"}]}"""

    /**
     * Filters the adapter's items down to message items, so the quick reply and other items are
     * left out.
     */
    private val KusChatScreen.messages get() = items.filterIsInstance<KusUIChatMessage>()

    @Test
    fun aMessageSplitsIntoTextImageAndAttachmentBubblesInOrder() = runBlocking {
        backend = startChat()
        val repository = KusUiServiceLocator.provideChatMessageRepository() as KusUiChatMessageRepositoryImpl
        val message = KusChatMessage("m", "Look ![a](https://x/a.png) ![b](https://x/b.png)  done ",
            attachments = listOf(KusChatAttachment("att", "a.pdf")))
        val split = repository.splitMessages(message)
        // Text and image parts get the message id, "_" and their index. The attachment gets a
        // colon instead, and the index keeps counting across all five parts.
        assertEquals(listOf("m_0", "m_1", "m_2", "m_3", "m:4"), split.map { it.id })
        assertEquals(listOf(TEXT, IMAGE, IMAGE, TEXT, ATTACHMENT), split.map { it.type })
        // Text parts are trimmed, so "  done " becomes "done". Image parts carry their url as
        // body, and the attachment has no body.
        assertEquals(listOf("Look", "https://x/a.png", "https://x/b.png", "done", null), split.map { it.body })
        // A template message is one bubble of its text.
        val template = message.copy(template = KusQuickReplyMessageTemplate("Pick one"), attachments = null)
        assertEquals(listOf("Pick one"), repository.splitMessages(template).map { it.body })
    }

    @Test
    fun timestampsFollowTheFiveMinuteRuleAndTheAvatarTheAgentsLastMessage() {
        val chat = open("[${listOf("in" to 0, "in" to 1, "out" to 2, "out" to 8, "in" to 9, "out" to 20)
            .joinToString { (direction, minute) -> message(direction, minute) }}]")
        assertTrue(waitFor { chat.messages.size == 6 })
        // A timestamp shows when the next message comes more than five minutes later, and on the
        // last message. Minutes 0→1 and 1→2 give false, 2→8 is six minutes and gives true, 8→9
        // gives false, and 9→20 and the last give true.
        assertEquals(listOf(false, false, true, false, true, true), chat.messages.map { it.showTimestamp })
        assertEquals(listOf(false, true, true),
            chat.messages.filterIsInstance<KusUIChatMessage.OtherChatMessage>().map { it.showAvatar })
    }

    @Test
    fun sendIsEnabledByTextThatIsNotBlankOrAPickedFile() {
        val chat = open("[]")
        // The views are fetched once. The same instances reflect every later state change.
        val send = chat.view<View>(R.id.kus_send)
        val input = chat.view<EditText>(R.id.kus_input)
        assertFalse(send.isEnabled)
        input.setText("Hi")
        assertTrue(send.isEnabled)
        // Text of spaces only counts as blank.
        input.setText("   ")
        assertFalse(send.isEnabled)
        // A document attached through the view model enables send on its own, even though the text
        // is blank.
        chat.viewModel.attachDocument(KusThumbnailFile("file:///tmp/a.txt", "a.txt", "text/plain", 1))
        assertTrue(send.isEnabled)
        // Removing the thumbnail leaves neither a file nor text, so send is disabled again.
        chat.view<View>(R.id.kus_thumbnail_remove).performClick()
        assertFalse(send.isEnabled)
    }

    @Test
    fun typingIsSentAtMostOnceInThreeSecondsAndEndsWhenTheTextIsCleared() {
        val chat = open("[]")
        // The conversation must load first, because its id names the channel the agent listens on.
        assertTrue(waitFor { chat.viewModel.conversation.value?.dataOrNull != null })
        val signals = KusAgent(backend!!).customerTyping(chat.viewModel.conversation.value!!.dataOrNull!!.id)
        // Three changes in quick succession yield one started signal within the three-second
        // window. Clearing the text then sends the end.
        listOf("H", "He", "Hel").forEach { chat.viewModel.textChanged(it) }
        chat.viewModel.textChanged("")
        // Waits for exactly two signals, so a duplicate start would make the list comparison below
        // fail.
        assertTrue(waitFor { signals.size == 2 })
        assertEquals(listOf("CUST_TYPING_STARTED", "CUST_TYPING_ENDED"), signals)
    }

    @Test
    fun aQuickReplyIsOfferedOnlyOnTheLastMessageOfAnOpenConversation() {
        val last = open("[${message("out", 0, quickReply)}]")
        // The offer appears in chatUiData's quickReply and as a KusQuickReply item in the list.
        assertTrue(waitFor { last.viewModel.chatUiData.value?.quickReply != null })
        assertTrue(last.items.any { it is KusQuickReply })
        // Shuts down the first backend before open starts another one with different seed data.
        stop()
        val followed = open("[${message("out", 0, quickReply)}, ${message("in", 1)}]")
        assertTrue(waitFor { followed.messages.size == 2 })
        // A customer message after the template removes the offer.
        assertNull(followed.viewModel.chatUiData.value!!.quickReply)
        stop()
        val ended = open("[${message("out", 0, quickReply)}]", ended = true)
        assertTrue(waitFor { ended.messages.size == 1 })
        // An ended conversation offers no quick reply, even on its last message.
        assertNull(ended.viewModel.chatUiData.value!!.quickReply)
    }
}
