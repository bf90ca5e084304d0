package com.dranebex.ui

import android.app.Application
import android.content.Intent
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusWidgetType
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.utils.helpers.createDranebexNotificationChannel
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The chat SDK's UI, as the host app starts it: [init] once, then [getInstance] to open the
 * support screen.
 */
class Dranebex private constructor(private val application: Application) {

    /**
     * Opens the support screen: the knowledge base, the chat or both as [widgetType] says
     * ([KusWidgetType.DEFAULT]: as the chat settings say).
     */
    fun open(widgetType: KusWidgetType = KusWidgetType.DEFAULT) =
        start(KEY_WIDGET_TYPE to widgetType.name)

    /**
     * Opens the chat on the conversation [conversationId].
     */
    fun openConversationWithId(conversationId: String) = start(KEY_CONVERSATION_ID to conversationId)

    /**
     * Opens the chat on a new conversation, created when the customer sends its first message
     * ([initialMessage] is shown as the team's first message when the chat has no assistant);
     * [onResult] is told the created conversation or the failure.
     */
    fun openNewConversation(
        initialMessage: String? = null,
        onResult: ((KusResult<KusConversation>) -> Unit)? = null
    ) {
        // The chat screen treats an id containing "new" as a conversation not created yet.
        val id = "new-" + UUID.randomUUID()
        // Stored before the activity starts, so the callback is already in the map under this id
        // when the chat screen opens. Without a callback, nothing is stored.
        onResult?.let { openNewConversationMap[id] = it }
        // A null initialMessage is still added as an extra, and getStringExtra gives null for it.
        start(KEY_CONVERSATION_ID to id, KEY_DEFAULT_MESSAGE to initialMessage)
    }

    /**
     * Keeps [deviceToken] as the push token and registers it for chat notifications.
     */
    suspend fun registerDeviceToken(deviceToken: String): KusResult<Boolean> =
        DranebexCore.getInstance().kusChatProvider().registerDeviceToken(deviceToken)

    private fun start(vararg extras: Pair<String, String?>) {
        // FLAG_ACTIVITY_NEW_TASK is required because the Application context is not an activity.
        // Without the flag, startActivity throws.
        val intent = Intent(application, KusMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        application.startActivity(intent)
    }

    companion object {
        /** The launch extra naming the widget type (a [KusWidgetType] name). */
        const val KEY_WIDGET_TYPE = "widget_type"

        /** The launch extra naming the conversation to open. */
        const val KEY_CONVERSATION_ID = "openConversationWithId"

        /** The launch extra with the message a new conversation starts with. */
        const val KEY_DEFAULT_MESSAGE = "openNewConversationWithDefaultMessage"

        /**
         * The scope of the UI's background work.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * The result callbacks of [openNewConversation], by the id the chat screen was opened with.
         */
        val openNewConversationMap: MutableMap<String, (KusResult<KusConversation>) -> Unit> = ConcurrentHashMap()

        /**
         * The options of [init], or null before it.
         */
        @Volatile
        var dranebexOptions: DranebexOptions? = null
            /**
             * Only init sets the options, and only after the core has started.
             */
            private set

        /**
         * Volatile so getInstance on any thread sees the instance init stored.
         */
        @Volatile
        private var instance: Dranebex? = null

        /**
         * Starts the SDK for the host [application]: the core with [apiKey] and the core options,
         * the UI's chat listener, the notification channel and the push-token request. Calling it
         * again starts everything afresh.
         * @return [KusResult.Success], or the core's [KusResult.Error] (nothing else is started)
         */
        @JvmStatic
        fun init(application: Application, apiKey: String, options: DranebexOptions): KusResult<Boolean> {
            // The core must start first. On failure, nothing below runs, and any earlier instance
            // and options stay as they were.
            val result = DranebexCore.init(application, apiKey, options.coreOptions)
            if (result !is KusResult.Success) return result
            dranebexOptions = options
            // Reset before asking for the listener, so a repeated init takes its listener from a
            // reset locator.
            KusUiServiceLocator.reset()
            DranebexCore.getInstance().addChatListener(KusUiServiceLocator.provideChatListener(application))
            application.createDranebexNotificationChannel()
            // Stored before the push request, so the listener's job can register the token through
            // it.
            val dranebex = Dranebex(application).also { instance = it }
            try {
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(DeviceIdListener(dranebex))
            } catch (e: Exception) {
                KusLog.kusLogError("Push token not requested: Firebase is not set up ${e.localizedMessage}")
            } catch (e: NoClassDefFoundError) {
                KusLog.kusLogError("Push token not requested: Firebase is not in the app ${e.localizedMessage}")
            }
            return result
        }

        /**
         * The UI started by [init].
         * @throws IllegalStateException before [init]
         */
        @JvmStatic
        fun getInstance(): Dranebex =
            instance ?: throw IllegalStateException("Dranebex.init must be called first")
    }
}
