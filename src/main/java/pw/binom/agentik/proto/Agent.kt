package pw.binom.agentik.proto

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.Instant

interface Agent {
    val id: String

    fun createConversation(temp: Boolean): Conversation

    suspend fun getConversation(id: String): Conversation?
    suspend fun deleteConversation(id: String): Boolean

    suspend fun getConversations(offset: Int, limit: Int): List<Conversation>

    // Emits every conversation from offset on, loading them page by page until an empty page comes back
    fun getConversations(offset: Int = 0): Flow<Conversation> =
        flow {
            // skip grows by the size of the page actually returned, so a short page does not end
            // the loop. With offset 0 and 250 conversations, requests go to 0, 100, 200 and 250,
            // and the last one comes back empty.
            var skip = offset
            while (true) {
                val page = getConversations(skip, PAGE_SIZE)
                if (page.isEmpty()) break
                page.forEach { emit(it) }
                skip += page.size
            }
        }

    fun events(after: Instant): Flow<AgentEvent>

    companion object {
        // This is the limit passed to every page request made by the default getConversations
        // flow.
        const val PAGE_SIZE : Int = 100
    }
}
