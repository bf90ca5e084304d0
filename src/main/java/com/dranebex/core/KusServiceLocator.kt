/*
 * Builds and caches the core's object graph from the configuration that init stores. Each provide
 * method returns its cached field, or takes the object's lock, checks the field again and calls
 * its create method, which builds dependencies through other provide methods and stores the
 * result. Since JVM monitors are reentrant, a create method may call further providers while the
 * lock is held. The chain runs from the HTTP client to Retrofit, then to the two API interfaces,
 * the repositories, the real-time service and the providers. init nulls every cached instance
 * except Moshi, so the next provider call rebuilds against the new key, URL and options.
 */
package com.dranebex.core

import android.content.Context
import com.dranebex.core.adapters.moshi.KusChatSettingJsonAdapter
import com.dranebex.core.adapters.moshi.KusIdentityJsonAdapter
import com.dranebex.core.adapters.moshi.KusScheduleJsonAdapter
import com.dranebex.core.adapters.moshi.KusTrackingTokenJsonAdapter
import com.dranebex.core.adapters.moshi.KusUserJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusAssistantJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatAttachmentJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatMessageJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusConversationJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusMessageTemplateJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusSatisfactionJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbArticleJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbCategoryJsonAdapter
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.api.KusPubnubDranebexApi
import com.dranebex.core.network.interceptors.KusHeadersInterceptor
import com.dranebex.core.network.interceptors.KusTrackingTokenInterceptor
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.network.services.KusPubnubListener
import com.dranebex.core.network.services.KusPubnubService
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusChatSettingRepositoryImpl
import com.dranebex.core.repository.KusScheduleRepository
import com.dranebex.core.repository.KusScheduleRepositoryImpl
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.KusTrackingTokenRepositoryImpl
import com.dranebex.core.repository.chat.KusAssistantRepository
import com.dranebex.core.repository.chat.KusAssistantRepositoryImpl
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusChatMessageRepositoryImpl
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusConversationRepositoryImpl
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.repository.chat.KusUserRepositoryImpl
import com.dranebex.core.repository.kb.KusKbRepository
import com.dranebex.core.repository.kb.KusKbRepositoryImpl
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.pubnub.api.callbacks.SubscribeCallback
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The service locator for the core module. [DranebexCore.init] sets its configuration with
 * [init]; each instance is then created on first use and kept until the next [init].
 */
internal object KusServiceLocator {
    /**
     * The header that carries the API key on every request.
     */
    internal const val API_KEY_HEADER = "x-dranebex-api-key"

    /**
     * Null before the first init; sharedPreferences and the real-time service read it and fail
     * with IllegalStateException while it is null.
     */
    @Volatile
    private var context: Context? = null
    @Volatile
    private var apiKey: String = ""
    @Volatile
    private var baseUrl: String = ""
    @Volatile
    private var options: DranebexCoreOptions? = null

    /**
     * The Moshi instance.
     */
    @Volatile
    private var moshi: Moshi? = null
    /**
     * Every cached field is volatile, because the provide methods read it once without the lock; a
     * write made under the lock is then seen whole by other threads.
     */
    @Volatile
    private var sharedPreferences: KusSharedPreferences? = null
    @Volatile
    private var trackingTokenRepository: KusTrackingTokenRepository? = null
    @Volatile
    private var okHttpClient: OkHttpClient? = null
    @Volatile
    private var retrofit: Retrofit? = null
    @Volatile
    private var clientChatApi: KusClientChatApi? = null
    @Volatile
    private var pubnubDranebexApi: KusPubnubDranebexApi? = null
    @Volatile
    private var chatSettingRepository: KusChatSettingRepository? = null
    @Volatile
    private var scheduleRepository: KusScheduleRepository? = null
    @Volatile
    private var conversationRepository: KusConversationRepository? = null
    @Volatile
    private var userRepository: KusUserRepository? = null
    @Volatile
    private var assistantRepository: KusAssistantRepository? = null
    @Volatile
    private var chatMessageRepository: KusChatMessageRepository? = null
    @Volatile
    private var kbRepository: KusKbRepository? = null
    @Volatile
    private var pubnubApi: KusPubnubApi? = null
    @Volatile
    private var pubnubListener: SubscribeCallback? = null
    @Volatile
    private var chatProvider: KusChatProvider? = null
    @Volatile
    private var kbProvider: KusKbProvider? = null

    /**
     * Sets the configuration (the application [context], the [apiKey], the [baseUrl] without a
     * trailing slash, the [options]) and drops every instance made for an earlier one (the
     * real-time side unsubscribed first).
     */
    internal fun init(context: Context, apiKey: String, baseUrl: String, options: DranebexCoreOptions) =
        synchronized(this) {
            // The application context is stored rather than the one passed in, so an activity
            // given to init is not held for as long as this object lives.
            this.context = context.applicationContext
            this.apiKey = apiKey
            this.baseUrl = baseUrl
            this.options = options
            // The old real-time service is reset before its reference is dropped; once pubnubApi
            // is nulled below, nothing here can reach it again.
            pubnubApi?.resetPubnub()
            // moshi is not among the fields cleared here, so it survives a re-init; it is built
            // only from the adapters and depends on no configuration.
            sharedPreferences = null
            trackingTokenRepository = null
            okHttpClient = null
            retrofit = null
            clientChatApi = null
            pubnubDranebexApi = null
            chatSettingRepository = null
            scheduleRepository = null
            conversationRepository = null
            userRepository = null
            assistantRepository = null
            chatMessageRepository = null
            kbRepository = null
            pubnubApi = null
            pubnubListener = null
            chatProvider = null
            kbProvider = null
        }

    /**
     * Provides the Moshi instance that reads the service's documents.
     * @return The Moshi instance.
     */
    internal fun getMoshi(): Moshi = moshi ?: synchronized(this) { moshi ?: createMoshi() }

    /**
     * Creates the Moshi instance: the document adapters first, then the reflective Kotlin factory
     * for the models they delegate to (it also finds the generated-style adapters of the classes
     * annotated with JsonClass).
     * @return The Moshi instance.
     */
    private fun createMoshi(): Moshi =
        Moshi.Builder()
            .add(KusChatSettingJsonAdapter())
            .add(KusIdentityJsonAdapter())
            .add(KusScheduleJsonAdapter())
            .add(KusTrackingTokenJsonAdapter())
            .add(KusUserJsonAdapter())
            .add(KusConversationJsonAdapter())
            .add(KusChatMessageJsonAdapter())
            .add(KusSatisfactionJsonAdapter())
            .add(KusChatAttachmentJsonAdapter())
            .add(KusAssistantJsonAdapter())
            .add(KusMessageTemplateJsonAdapter())
            .add(KusKbArticleJsonAdapter())
            .add(KusKbCategoryJsonAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
            .also { moshi = it }

    /**
     * Provides what the core keeps across launches.
     */
    internal fun provideSharedPreferences(): KusSharedPreferences =
        sharedPreferences ?: synchronized(this) { sharedPreferences ?: createSharedPreferences() }

    /**
     * Throws IllegalStateException before init, since the preferences need the stored context.
     */
    private fun createSharedPreferences(): KusSharedPreferences =
        KusSharedPreferences(checkNotNull(context) { "DranebexCore.init must be called first" })
            .also { sharedPreferences = it }

    /**
     * Provides the tracking token repository.
     */
    internal fun provideTrackingTokenRepository(): KusTrackingTokenRepository =
        trackingTokenRepository ?: synchronized(this) { trackingTokenRepository ?: createTrackingTokenRepository() }

    /**
     * Built over the single cached preferences instance, so the token repository and every other
     * user of provideSharedPreferences share one store.
     */
    private fun createTrackingTokenRepository(): KusTrackingTokenRepository =
        KusTrackingTokenRepositoryImpl(provideSharedPreferences()).also { trackingTokenRepository = it }

    /**
     * Provides the HTTP client: the core's headers, the API key and the tracking token on every
     * request.
     */
    internal fun provideOkHttpClient(): OkHttpClient =
        okHttpClient ?: synchronized(this) { okHttpClient ?: createOkHttpClient() }

    /**
     * Reads apiKey and baseUrl at build time; both then stay fixed in this client until init
     * clears it and the next call builds a new one.
     */
    private fun createOkHttpClient(): OkHttpClient {
        // The key is copied into a local, so the interceptor lambda keeps the key this client was
        // built with.
        val key = apiKey
        // Application interceptors run in the order added: the core's headers, then the key
        // header, then the tracking token, and only then the network call.
        return OkHttpClient.Builder()
            .addInterceptor(KusHeadersInterceptor())
            // Before the tracking token interceptor, so its own token request carries the key too.
            .addInterceptor(Interceptor { it.proceed(it.request().newBuilder().header(API_KEY_HEADER, key).build()) })
            .addInterceptor(KusTrackingTokenInterceptor(getMoshi(), baseUrl, provideTrackingTokenRepository()))
            .build()
            .also { okHttpClient = it }
    }

    /**
     * Provides the Retrofit instance for the base URL, reading documents with [getMoshi].
     */
    internal fun provideRetrofit(): Retrofit = retrofit ?: synchronized(this) { retrofit ?: createRetrofit() }

    /**
     * A trailing slash is appended because Retrofit rejects a base URL whose path does not end in
     * one; init receives the URL without it, so the result ends in exactly one.
     */
    private fun createRetrofit(): Retrofit =
        Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(provideOkHttpClient())
            .addConverterFactory(MoshiConverterFactory.create(getMoshi()))
            .build()
            .also { retrofit = it }

    /**
     * Provides the chat service's REST calls.
     */
    internal fun provideClientChatApi(): KusClientChatApi =
        clientChatApi ?: synchronized(this) { clientChatApi ?: createClientChatApi() }

    /**
     * Both API interfaces come from the same Retrofit instance, so they share one HTTP client and
     * its interceptor chain.
     */
    private fun createClientChatApi(): KusClientChatApi =
        provideRetrofit().create(KusClientChatApi::class.java).also { clientChatApi = it }

    /**
     * Provides the REST calls of the real-time side.
     */
    internal fun providePubnubDranebexApi(): KusPubnubDranebexApi =
        pubnubDranebexApi ?: synchronized(this) { pubnubDranebexApi ?: createPubnubDranebexApi() }

    /**
     * Shares the Retrofit instance, and thus the key and token headers, with the chat API.
     */
    private fun createPubnubDranebexApi(): KusPubnubDranebexApi =
        provideRetrofit().create(KusPubnubDranebexApi::class.java).also { pubnubDranebexApi = it }

    /**
     * Provides the chat settings repository.
     */
    internal fun provideChatSettingRepository(): KusChatSettingRepository =
        chatSettingRepository ?: synchronized(this) { chatSettingRepository ?: createChatSettingRepository() }

    /**
     * Creating this repository may in turn build the chat API, Retrofit and the HTTP client if
     * none of them exists yet.
     */
    private fun createChatSettingRepository(): KusChatSettingRepository =
        KusChatSettingRepositoryImpl(provideClientChatApi()).also { chatSettingRepository = it }

    /**
     * Provides the business schedule repository, for the options' schedule.
     */
    internal fun provideScheduleRepository(): KusScheduleRepository =
        scheduleRepository ?: synchronized(this) { scheduleRepository ?: createScheduleRepository() }

    /**
     * businessScheduleId is read once, when the repository is created; it is null when the options
     * set none or init has not run.
     */
    private fun createScheduleRepository(): KusScheduleRepository =
        KusScheduleRepositoryImpl(provideClientChatApi(), options?.businessScheduleId)
            .also { scheduleRepository = it }

    /**
     * Provides the conversation repository.
     */
    internal fun provideConversationRepository(): KusConversationRepository =
        conversationRepository ?: synchronized(this) { conversationRepository ?: createConversationRepository() }

    /**
     * The conversation repository gets the same cached chat API instance as the user and assistant
     * repositories.
     */
    private fun createConversationRepository(): KusConversationRepository =
        KusConversationRepositoryImpl(provideClientChatApi()).also { conversationRepository = it }

    /**
     * Provides the user repository.
     */
    internal fun provideUserRepository(): KusUserRepository =
        userRepository ?: synchronized(this) { userRepository ?: createUserRepository() }

    /**
     * Shares the cached chat API with the other repositories.
     */
    private fun createUserRepository(): KusUserRepository =
        KusUserRepositoryImpl(provideClientChatApi()).also { userRepository = it }

    /**
     * Provides the assistant repository.
     */
    internal fun provideAssistantRepository(): KusAssistantRepository =
        assistantRepository ?: synchronized(this) { assistantRepository ?: createAssistantRepository() }

    /**
     * Shares the cached chat API with the other repositories.
     */
    private fun createAssistantRepository(): KusAssistantRepository =
        KusAssistantRepositoryImpl(provideClientChatApi()).also { assistantRepository = it }

    /**
     * Provides the chat message repository.
     */
    internal fun provideChatMessageRepository(): KusChatMessageRepository =
        chatMessageRepository ?: synchronized(this) { chatMessageRepository ?: createChatMessageRepository() }

    /**
     * The first call here also builds the real-time service, the conversation repository and the
     * user repository through their providers.
     */
    private fun createChatMessageRepository(): KusChatMessageRepository =
        KusChatMessageRepositoryImpl(
            getMoshi(),
            provideClientChatApi(),
            providePubnubApi(),
            provideConversationRepository(),
            provideUserRepository(),
        ).also { chatMessageRepository = it }

    /**
     * Provides the knowledge base repository, for the options' knowledge base.
     */
    internal fun provideKbRepository(): KusKbRepository =
        kbRepository ?: synchronized(this) { kbRepository ?: createKbRepository() }

    /**
     * Depends on the chat settings repository as well as the chat API; knowledgeBaseId is null
     * when the options set none.
     */
    private fun createKbRepository(): KusKbRepository =
        KusKbRepositoryImpl(provideClientChatApi(), provideChatSettingRepository(), options?.knowledgeBaseId)
            .also { kbRepository = it }

    /**
     * Provides the real-time side.
     */
    internal fun providePubnubApi(): KusPubnubApi =
        pubnubApi ?: synchronized(this) { pubnubApi ?: createPubnubApi() }

    /**
     * Throws IllegalStateException before init. Building it also creates the tracking token, chat
     * settings, real-time REST and preferences instances if they do not exist yet.
     */
    private fun createPubnubApi(): KusPubnubApi =
        KusPubnubService(
            checkNotNull(context) { "DranebexCore.init must be called first" },
            getMoshi(),
            provideTrackingTokenRepository(),
            provideChatSettingRepository(),
            providePubnubDranebexApi(),
            provideSharedPreferences(),
        ).also { pubnubApi = it }

    /**
     * Provides the subscribe callback of the real-time side, which hands its events to the chat
     * listeners registered with the core and agent typing to the chat provider. [context] is the
     * application's, as the real-time side holds it.
     */
    @Suppress("UNUSED_PARAMETER")
    internal fun providePubNubListener(context: Context): SubscribeCallback =
        pubnubListener ?: synchronized(this) { pubnubListener ?: createPubNubListener() }

    /**
     * The listener is built from the cached chat provider, chat message repository, conversation
     * repository and real-time service. The context passed to providePubNubListener is not used
     * for it.
     */
    private fun createPubNubListener(): SubscribeCallback =
        KusPubnubListener(
            provideChatProvider(),
            provideChatMessageRepository(),
            provideConversationRepository(),
            providePubnubApi(),
        ).also { pubnubListener = it }

    /**
     * Provides the chat provider.
     */
    internal fun provideChatProvider(): KusChatProvider =
        chatProvider ?: synchronized(this) { chatProvider ?: createChatProvider() }

    /**
     * This takes most of the graph, so a first call to provideChatProvider builds the whole REST
     * chain and the real-time service.
     */
    private fun createChatProvider(): KusChatProvider =
        KusChatProvider(
            getMoshi(),
            provideChatSettingRepository(),
            provideScheduleRepository(),
            provideConversationRepository(),
            provideChatMessageRepository(),
            provideAssistantRepository(),
            providePubnubApi(),
            provideSharedPreferences(),
        ).also { chatProvider = it }

    /**
     * Provides the knowledge base provider.
     */
    internal fun provideKbProvider(): KusKbProvider =
        kbProvider ?: synchronized(this) { kbProvider ?: createKbProvider() }

    /**
     * Only depends on the knowledge base repository, which also pulls in the chat settings
     * repository.
     */
    private fun createKbProvider(): KusKbProvider = KusKbProvider(provideKbRepository()).also { kbProvider = it }
}
