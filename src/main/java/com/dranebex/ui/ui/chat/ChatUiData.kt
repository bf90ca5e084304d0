package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageError
import com.dranebex.ui.model.KusUIChatSatisfaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.TimerTask

/**
 * What the chat list shows: the conversation's [messages], the customer's unsent [localMessages],
 * the [satisfaction] form, the agent's [typingIndicator], the assistant's [quickReply], and whether
 * the conversation is [conversationClosed] or merged into [mergedTo].
 */
internal data class ChatUiData(
    val messages: List<KusUIChatMessage>? = null,
    val localMessages: List<KusUIChatMessage.SelfChatMessage>? = null,
    val satisfaction: KusUIChatSatisfaction? = null,
    val typingIndicator: KusTypingIndicator? = null,
    val quickReply: KusQuickReply? = null,
    val conversationClosed: Boolean? = null,
    val mergedTo: String? = null,
)

/**
 * A failed fetch of the messages as an error event: AUTH_ERROR for a 401 or 403, else OTHER_ERROR;
 * anything else as an event of null.
 */
internal class ErrorFetchingMessagesMapper : Function<KusResult<List<Any>>, KusEvent<KusUIChatMessageError?>> {
    /**
     * Only an HttpException with code 401 or 403 is AUTH_ERROR; a 500 or a non-HTTP exception
     * gives OTHER_ERROR. Loading and Success give an event of null, which observers must skip.
     */
    override fun apply(input: KusResult<List<Any>>): KusEvent<KusUIChatMessageError?> = KusEvent(
        if (input !is KusResult.Error) null
        else if ((input.exception as? HttpException)?.code() in listOf(401, 403)) KusUIChatMessageError.AUTH_ERROR
        else KusUIChatMessageError.OTHER_ERROR
    )
}

/**
 * Whether the conversation has ended, as an event (false until it is loaded).
 */
internal object ChatEndedEventFunction : Function<KusResult<KusConversation>, KusEvent<Boolean>> {
    /**
     * Loading and errors count as not ended.
     */
    override fun apply(input: KusResult<KusConversation>): KusEvent<Boolean> =
        KusEvent(input.dataOrNull?.isConversationClosed() == true)
}

/**
 * Whether the waiting label is hidden: once an agent has joined or the conversation has ended.
 */
internal class ShouldHideWaitingLabelMapper : Function<KusResult<KusConversation>, Boolean> {
    /**
     * While the conversation is loading or failed, the label stays shown. A null users list counts
     * as no agent having joined.
     */
    override fun apply(input: KusResult<KusConversation>): Boolean =
        input.dataOrNull?.let { !it.users.isNullOrEmpty() || it.isConversationClosed() } == true
}

/**
 * Tells the agent that the customer stopped typing in [conversationId].
 */
internal class StopTypingTask(
    private val scope: CoroutineScope,
    private val chatProvider: KusChatProvider,
    private val conversationId: String
) : TimerTask() {
    /**
     * run is called on the Timer's thread. The send is launched into scope so it does not block
     * the timer, and it does not run once scope is cancelled.
     */
    override fun run() {
        scope.launch { chatProvider.sendTypingStatus(conversationId, KusTypingStatus.CUST_TYPING_ENDED) }
    }
}
