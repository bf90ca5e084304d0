/*
 * Parses service documents through the shared Moshi instance and checks each model's adapter.
 * Fields come from attributes, ids from relationships and related resources from included, and an
 * entry whose type does not match yields null plus one logged error. Lists drop entries of other
 * types, and a category keeps only listed, published, enabled children, in its own position order.
 */
package com.dranebex.core.adapters

import com.dranebex.core.DranebexCore
import com.dranebex.core.DranebexCoreOptions
import com.dranebex.core.KusDocuments.SETTINGS
import com.dranebex.core.KusDocuments.doc
import com.dranebex.core.KusDocuments.entry
import com.dranebex.core.KusDocuments.rel
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatAttachmentMeta
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLogOptions
import com.squareup.moshi.Types
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KusDocumentAdaptersTest {
    private val moshi = KusServiceLocator.getMoshi()

    /**
     * A null result fails the test at the !! rather than at a later assertion.
     */
    private fun <T> read(type: Class<T>, json: String): T = moshi.adapter(type).fromJson(json)!!

    private fun <T> readList(type: Class<T>, json: String): List<T> =
        moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, type)).fromJson(json)!!

    @Before
    fun logErrors() {
        // Error logging must be on, because the first test counts the conversion errors written to
        // the log.
        DranebexCore.dranebexOptions = DranebexCoreOptions.Builder().setLogLevel(KusLogOptions.KusLogOptionErrors).build()
    }

    @Test
    fun eachAdapterReadsItsDocumentAndLogsAnotherType() {
        // kbId and brandId come from the kb and brand relationships, and the rest from the
        // SETTINGS attributes.
        val setting = read(KusChatSetting::class.java, doc(entry("chat_settings", "s1", SETTINGS, """{"kb":${rel("k1")},"brand":${rel("b1")}}""")))
        assertEquals(listOf("s1", "k1", "b1", "Team", "sub"), listOf(setting.id, setting.kbId, setting.brandId, setting.teamName, setting.sharedPubNubKeySet.subscribeKey))
        assertTrue(moshi.adapter(KusChatSetting.PubNubKeySet::class.java).toString().contains("GeneratedJsonAdapter"))
        val customer = """{"customer":${rel("c1")}}"""
        val identity = read(KusIdentifiedCustomer::class.java, doc(entry("tracking_identity", "i1", relationships = customer)))
        assertEquals(listOf("i1", "c1"), listOf(identity.id, identity.customerId))
        val token = read(KusTrackingToken::class.java, doc(entry("tracking_token", "t1", """{"token":"abc"}""", customer)))
        assertEquals(listOf("t1", "abc", "c1"), listOf(token.id, token.token, token.customerId))
        val user = read(KusUser::class.java, doc(entry("user", "u1", """{"displayName":"Ann","avatarUrl":"a.png"}""")))
        // The expected user reuses the parsed rawJson, so only the id, name and avatar are really
        // compared.
        assertEquals(KusUser("u1", "Ann", "a.png", user.rawJson), user)
        // users holds whole nested documents, channelInfo holds a nested data object, and mergedTo
        // comes from a relationship.
        val conversation = read(KusConversation::class.java, doc(entry("chat_session", "v1",
            """{"preview":"Hi","ended":true,"users":[${doc(entry("user", "u1", """{"displayName":"Ann"}"""))}],
            "channelInfo":{"data":{"channels":[{"name":"ext-o.cust-c.convo-v1","type":"conversation"}]}}}""", """{"mergedTo":${rel("v2")}}""")))
        assertEquals(listOf("v1", "Hi", "v2", "Ann", "ext-o.cust-c.convo-v1"), listOf(conversation.id, conversation.preview,
            conversation.mergedTo, conversation.users!![0].displayName, conversation.channelInfo.data.channels!![0].name))
        // ended is true in the attributes, which makes the conversation closed.
        assertTrue(conversation.isConversationClosed())
        val article = read(KusKbArticle::class.java, doc(entry("article", "r1", """{"articleId":"a1","title":"How"}""")))
        assertEquals(listOf("r1", "a1", "How"), listOf(article.id, article.articleId, article.title))
        // direction out is read as AGENT, and the QUICK_REPLY template type picks the quick-reply
        // template class.
        val message = read(KusChatMessage::class.java, doc(entry("chat_message", "m1", """{"body":"Pick","createdAt":5,"direction":"out",
            "template":{"templateType":"QUICK_REPLY","messageBody":"Pick","actions":[{"displayText":"Yes","value":"y"}]}}""")))
        assertEquals(listOf("m1", "Pick", 5L, KusChatMessageDirection.AGENT), listOf(message.id, message.body, message.createdAt, message.direction))
        assertEquals("y", (message.template as KusQuickReplyMessageTemplate).actions[0].value)
        val satisfaction = read(KusSatisfaction::class.java, doc(entry("satisfaction_response", "f1",
            """{"rating":4,"question":{"id":"q1","prompt":"Why?"}}""")))
        assertEquals(listOf("f1", 4, "Why?"), listOf(satisfaction.id, satisfaction.rating, satisfaction.question?.prompt))
        // Unlike the conversation and the attachment, whose rawJson is text, here it is a map.
        assertTrue(satisfaction.rawJson is Map<*, *>)
        // This document has a meta object beside data and no included; the attachment's rawJson is
        // read again as KusChatAttachmentMeta to reach the upload url.
        val attachment = read(KusChatAttachment::class.java, """{"data":${entry("attachment", "x1", """{"name":"f.png"}""")},
            "meta":{"upload":{"url":"up","fields":{"key":"k"}}}}""")
        assertEquals(listOf("x1", "f.png"), listOf(attachment.id, attachment.name))
        assertEquals("up", read(KusChatAttachmentMeta::class.java, attachment.rawJson!!).meta.upload.url)
        val assistant = read(KusAssistant::class.java, doc(entry("assistant", "as1", """{"dialog":"d1","initialMessages":[{}]}""")))
        // initialMessages holds one empty object, so its size is 1.
        assertEquals(listOf("as1", "d1", 1), listOf(assistant.id, assistant.dialog, assistant.initialMessages?.size))

        // These are twelve document models, each with its own adapter; the count of logged errors
        // below must equal this list's size.
        val types = listOf(KusChatSetting::class.java, KusIdentifiedCustomer::class.java, KusSchedule::class.java,
            KusTrackingToken::class.java, KusUser::class.java, KusConversation::class.java, KusKbArticle::class.java,
            KusKbCategory::class.java, KusChatMessage::class.java, KusSatisfaction::class.java, KusChatAttachment::class.java,
            KusAssistant::class.java)
        // Drops the lines logged by the parses above, so the count below sees only the mismatches.
        ShadowLog.clear()
        // Each type is fed a user entry, and KusUser an article entry, so every type mismatches
        // and must parse to null.
        types.forEach { assertNull(moshi.adapter(it).fromJson(doc(entry(if (it == KusUser::class.java) "article" else "user", "o1")))) }
        // Exactly one message per type, all under the Dranebex tag.
        assertEquals(types.size, ShadowLog.getLogsForTag("Dranebex").count { it.msg.startsWith("Error in conversion of") })
    }

    @Test
    fun scheduleReadsItsHolidaysFromIncluded() {
        // included mixes two holidays with a user entry, which the holidays list must skip.
        val schedule = read(KusSchedule::class.java, doc(entry("schedules", "h1", """{"timezone":"UTC","hours":{"monday":[[540,1020]]}}"""),
            "[${entry("holiday", "d1", """{"name":"New Year","startDate":"2027-01-01","endDate":"2027-01-01"}""")},${entry("user", "u1")}," +
                "${entry("holiday", "d2", """{"startDate":"2026-12-24","endDate":"2026-12-26"}""")}]"))
        assertEquals(listOf(listOf(540, 1020)), schedule.hours["monday"])
        // Holidays keep their order in included, not an order by date.
        assertEquals(listOf("2027-01-01", "2026-12-24"), schedule.holidays.map { it.startDate })
    }

    @Test
    fun categoryOrdersAndFiltersItsSubcategoriesAndArticles() {
        val flags = """"published":true,"disabled":false,"deleted":false"""
        // categoryPositions lists k2, k1, k3, k4 and k9: k3 is disabled, k4 is unpublished and k9
        // is missing from included, which leaves k2 then k1, in list order.
        val category = read(KusKbCategory::class.java, doc(entry("category", "k0",
            """{"title":"Help","categoryPositions":["k2","k1","k3","k4","k9"],"positions":["a2","a1","a3"]}"""), "[" + listOf(
            entry("category", "k1", "{$flags}"), entry("category", "k2", "{$flags}"),
            entry("category", "k3", """{"published":true,"disabled":true,"deleted":false}"""),
            entry("category", "k4", """{"published":false,"disabled":false,"deleted":false}"""),
            entry("article", "r1", """{"articleId":"a1","published":true}"""), entry("article", "r2", """{"articleId":"a2","published":true}"""),
            entry("article", "r3", """{"articleId":"a3","published":false}""")).joinToString(",") + "]"))
        assertEquals(listOf("k2", "k1"), category.subcategories!!.map { it.id })
        // Articles match positions by articleId, not by entry id, and the unpublished a3 is
        // dropped, giving a2 then a1.
        assertEquals(listOf("a2", "a1"), category.articles!!.map { it.articleId })
    }

    @Test
    fun listsSkipEntriesOfOtherTypes() {
        val conversations = readList(KusConversation::class.java, """{"data":[${entry("chat_session", "v1", "{}",
            """{"mergedTo":${rel("v3")},"brand":${rel("b1")}}""")},${entry("user", "u1")},${entry("chat_session", "v2")}]}""")
        // The user entry between the two sessions is skipped, not returned as null.
        assertEquals(listOf("v1", "v2"), conversations.map { it.id })
        // Relationships are read per entry: only the first session has mergedTo and brand.
        assertEquals(listOf("v3", "b1"), listOf(conversations[0].mergedTo, conversations[0].brandId))
        // The second session's rawJson contains the first one's id, so it holds more than its own
        // entry.
        assertTrue(conversations[1].rawJson!!.contains("\"v1\""))
        // A category entry ahead of the article is skipped the same way.
        val articles = readList(KusKbArticle::class.java, """{"data":[${entry("category", "k1")},${entry("article", "r1", """{"title":"How"}""")}]}""")
        assertEquals(listOf("How"), articles.map { it.title })
    }
}
