/*
 * Abstracts one chat conversation: renaming it, sending content, interrupting, streaming events
 * and reading message history. The default Flow overload of getMessages lazily pages through the
 * suspend overload in PAGE_SIZE chunks, starting at the given offset.
 */
package pw.binom.agentik.proto

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.Instant

interface Conversation : AutoCloseable {
    val id: String
    val title: String?
    val updatedAt: Instant
    val isTemporal: Boolean

    val isSupportImageInput: Boolean
    val isSupportImageOutput: Boolean

    suspend fun rename(title: String)
    suspend fun send(content: List<Content>, context: MessageContext? = null)
    suspend fun interrupt()
    fun events(after: Instant): Flow<Event>
    suspend fun getMessages(after: Instant, offset: Int, limit: Int): List<Message>

    fun getMessages(after: Instant, offset: Int = 0): Flow<Message> = flow {
        var currentOffset = offset
        while (true) {
            val page = getMessages(after = after, offset = currentOffset, limit = PAGE_SIZE)
            // Stops only on an empty page, so a short final page, such as 40 messages, still costs
            // one more request.
            if (page.isEmpty()) break
            for (msg in page) emit(msg)
            currentOffset += page.size
        }
    }

    override fun close()

    companion object {
        const val PAGE_SIZE = 100
    }
}
