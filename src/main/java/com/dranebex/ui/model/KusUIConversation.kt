package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusUser

/**
 * A row of the conversation list.
 * @param id The conversation's id.
 * @param preview The conversation's preview (its last message).
 * @param user The agent (or the team) shown with it.
 */
data class KusUIConversation(val id: String, val preview: String?, val user: KusUser?)

/**
 * This conversation as a row of the list, shown with [user].
 */
fun KusConversation.toUIConversation(user: KusUser?): KusUIConversation = KusUIConversation(id, preview, user)
