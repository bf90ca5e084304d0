package com.dranebex.core

import android.app.Application
import android.util.Base64
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The core of the chat SDK: [init] sets it up, [getInstance] hands out its providers.
 */
class DranebexCore private constructor(
    private val chatProvider: KusChatProvider,
    private val kbProvider: KusKbProvider,
) {
    /**
     * The chat provider.
     */
    fun kusChatProvider(): KusChatProvider = chatProvider

    /**
     * The knowledge base provider.
     */
    fun kusKbProvider(): KusKbProvider = kbProvider

    /**
     * Iteration runs over a snapshot, so a listener may add or remove listeners while an event is
     * handed out. A listener removed during an event can still receive that event.
     */
    private val chatListeners = CopyOnWriteArraySet<KusChatListener>()

    /**
     * Registers [listener] to be told of every real-time chat event (messages, typing,
     * satisfaction, conversations created, ended, merged, unread counts). Adding the same
     * listener twice registers it once.
     */
    fun addChatListener(listener: KusChatListener) {
        chatListeners.add(listener)
    }

    /**
     * Unregisters [listener]; it is told of no further events. Does nothing when it is not
     * registered.
     */
    fun removeChatListener(listener: KusChatListener) {
        chatListeners.remove(listener)
    }

    /**
     * Hands an event to every registered chat listener; a listener that throws is logged and
     * does not keep the event from the others.
     */
    internal fun notifyChatListeners(event: (KusChatListener) -> Unit) {
        chatListeners.forEach {
            try {
                event(it)
            } catch (e: Exception) {
                KusLog.kusLogError("Error in a chat listener ${e.localizedMessage}")
            }
        }
    }

    companion object {
        /**
         * The options the core was initialised with, or null before init.
         */
        @Volatile
        var dranebexOptions: DranebexCoreOptions? = null
            internal set

        /**
         * The log level mask of the options (see KusLogOptions); 0, which logs nothing, before
         * init or when the options set none.
         */
        fun logLevel(): Int = dranebexOptions?.logLevel ?: 0

        @Volatile
        private var instance: DranebexCore? = null

        @Volatile
        private var orgId: String? = null

        /**
         * With a SupervisorJob, a failed chat start does not cancel the scope, so later inits can
         * still launch theirs.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * The chat start launched by the last [init] (settings, tracking token, real-time
         * subscription); join it to wait until the chat is started.
         */
        @Volatile
        internal var started: Job? = null
            private set

        /**
         * Sets up the core for the host [application]: the REST client for the options' host
         * domain with [apiKey], the repositories, the real-time side and the providers; then
         * starts the chat in the background (chat settings, tracking token, real-time
         * subscription). Calling it again sets everything up afresh.
         * @return [KusResult.Success] when set up, [KusResult.Error] when the API key is blank or
         *         the options have no host domain
         */
        @JvmStatic
        fun init(application: Application, apiKey: String, options: DranebexCoreOptions): KusResult<Boolean> {
            // For example, " host:8080// " becomes "host:8080".
            val hostDomain = options.hostDomain?.trim()?.trimEnd('/')
            // The check runs before any state changes, so a rejected init leaves an earlier setup
            // in place.
            if (apiKey.isBlank() || hostDomain.isNullOrEmpty()) {
                val message = "Dranebex core not initialised: the API key and the host domain are required"
                KusLog.kusLogError(message)
                return KusResult.Error(KusApplicationException(message))
            }
            val baseUrl = if (hostDomain.startsWith("http://") || hostDomain.startsWith("https://")) {
                hostDomain
            } else {
                "https://$hostDomain"
            }
            // The lock keeps concurrent inits from mixing the options, org, locator configuration
            // and instance of different calls.
            val core = synchronized(this) {
                dranebexOptions = options
                orgId = orgIdOf(apiKey)
                KusServiceLocator.init(application, apiKey, baseUrl, options)
                DranebexCore(KusServiceLocator.provideChatProvider(), KusServiceLocator.provideKbProvider())
                    .also { instance = it }
            }
            // The start is launched outside the lock. Each init launches its own start and started
            // points at the latest one, so joining it does not wait for the starts of earlier
            // inits.
            started = scope.launch { core.chatProvider.init() }
            // Success is returned before the chat has started; a failing start does not change
            // this result.
            return KusResult.Success(true)
        }

        /**
         * The core set up by [init].
         * @throws IllegalStateException before [init]
         */
        @JvmStatic
        fun getInstance(): DranebexCore =
            instance ?: throw IllegalStateException("DranebexCore.init must be called first")

        /**
         * The org of the API key (its "org" claim), or null before init or when the key carries
         * none.
         */
        @JvmStatic
        fun getOrgId(): String? = orgId

        /**
         * Reads the "org" claim of a JWT-shaped API key; null (logged) when it has none.
         */
        private fun orgIdOf(apiKey: String): String? = try {
            // Takes the second dot-separated part, so "a.b.c" reads "b". A key without a dot
            // throws here and the result is null. The part is read as base64url without padding.
            val payload = Base64.decode(apiKey.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            // A missing or non-string claim gives null without a log; only thrown errors are
            // logged.
            KusServiceLocator.getMoshi().adapter(Map::class.java).fromJson(String(payload))?.get("org") as? String
        } catch (e: Exception) {
            KusLog.kusLogError("Error while reading the org of the API key ${e.localizedMessage}")
            null
        }
    }
}
