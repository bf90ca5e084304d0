/*
 * Forwards each knowledge base request to the API through call, which runs on the IO dispatcher.
 * call first works out the knowledge base id, then runs the request with that id and the locale's
 * language tag. The id comes from the constructor when one is set; otherwise it comes from the
 * chat settings, which their repository reads once and keeps. An exception from either step is
 * logged and returned as an error.
 */
package com.dranebex.core.repository.kb

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * [KusKbRepository] reading from [service] the knowledge base [knowledgeBaseId] of the options,
 * else the one the chat settings name.
 */
internal class KusKbRepositoryImpl(
    private val service: KusClientChatApi,
    private val chatSettingRepository: KusChatSettingRepository,
    private val knowledgeBaseId: String?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusKbRepository {

    override suspend fun fetchRootCategory(locale: Locale): KusResult<KusKbCategory> =
        call("fetching root category") { kbId -> service.getKbRootCategory(kbId, locale.lang()) }

    override suspend fun fetchCategoryById(categoryId: String, locale: Locale): KusResult<KusKbCategory> =
        call("fetching category $categoryId") { kbId ->
            service.getKbCategory(categoryId, kbId, locale.lang())
        }

    override suspend fun fetchArticleById(articleId: String, locale: Locale): KusResult<KusKbArticle> =
        call("fetching article $articleId") { kbId ->
            service.getKbArticle(articleId, kbId, locale.lang())
        }

    override suspend fun searchArticles(
        searchTerm: String,
        page: Int,
        pageSize: Int,
        locale: Locale,
    ): KusResult<List<KusKbArticle>> =
        call("searching articles") { kbId ->
            service.searchKbArticles(searchTerm, page, pageSize, kbId, locale.lang())
        }

    /**
     * Lowercased with Locale.ROOT so the tag does not depend on the device's locale rules. For
     * example, Locale("pt", "BR") gives "pt-BR", which becomes "pt-br".
     */
    private fun Locale.lang() = toLanguageTag().lowercase(Locale.ROOT)

    /**
     * Runs [block] with the knowledge base id on the IO dispatcher; an exception is logged and
     * returned as an error.
     */
    private suspend fun <T> call(what: String, block: suspend (String?) -> T): KusResult<T> =
        withContext(ioDispatcher) {
            try {
                // The settings are read only when no id was configured. Whatever kbId results,
                // null included, is passed to block unchanged.
                val kbId = knowledgeBaseId ?: chatSettingRepository.getChatSettings().dataOrNull?.kbId
                KusResult.Success(block(kbId))
            } catch (e: Exception) {
                KusLog.kusLogError("Error while $what ${e.localizedMessage}")
                KusResult.Error(e)
            }
        }
}
