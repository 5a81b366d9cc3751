/*
 * Exercises the HTTP client against the shared test server: the conversation lifecycle, the agent
 * event stream, paging of lists, and the parsing of Server-Sent Events.
 */
package pw.binom.agentik.client

import io.ktor.utils.io.ByteReadChannel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import pw.binom.agentik.TestServer
import pw.binom.agentik.TestServer.agent
import pw.binom.agentik.proto.Agent
import pw.binom.agentik.proto.AgentEvent
import pw.binom.agentik.proto.Content
import pw.binom.agentik.proto.Conversation

class ClientTest {
    /** Serves at most three rows a page, whatever the caller asks for. */
    private class ShortPages(private val agent: Agent) : Agent by agent {
        override suspend fun getConversations(offset: Int, limit: Int) = agent.getConversations(offset, 3)
        /**
         * Calls the Agent interface's own body through `super<Agent>`, so the paging flow runs on
         * this object's capped page call; plain delegation would hand the whole flow to `agent`
         * and skip the cap.
         */
        override fun getConversations(offset: Int) = super<Agent>.getConversations(offset)
    }

    /**
     * Same cap of 3 and `super` override for messages, so message paging is tested the same way.
     */
    private class ShortMessagePages(private val conv: Conversation) : Conversation by conv {
        override suspend fun getMessages(after: Instant, offset: Int, limit: Int) = conv.getMessages(after, offset, 3)
        override fun getMessages(after: Instant, offset: Int) = super<Conversation>.getMessages(after, offset)
    }

    @Test
    fun `conversations are created, found, listed and deleted`() = runBlocking {
        val temp = agent.createConversation(true)
        assertTrue(temp.isTemporal)
        assertEquals(temp.id, agent.getConversation(temp.id)?.id)
        assertTrue(agent.getConversations(0, 1000).any { it.id == temp.id })
        // The first delete reports success and the second finds nothing; after that, sending
        // throws IllegalStateException and lookup returns null.
        assertTrue(agent.deleteConversation(temp.id))
        assertFalse(agent.deleteConversation(temp.id))
        assertFailsWith<IllegalStateException> { temp.send(listOf(Content.Text("lost"))) }
        assertNull(agent.getConversation(temp.id))
    }

    @Test
    fun `agent events stream created, renamed and deleted as they happen, past 15 s`() = runBlocking {
        // Collects the first three agent events dated after now. The 16 s delay keeps the stream
        // idle for over 15 s before anything happens, and the 30 s timeout bounds the whole wait.
        val events = async { withTimeout(30.seconds) { agent.events(Clock.System.now()).take(3).toList() } }
        delay(16.seconds)
        val conv = agent.createConversation(false)
        conv.rename("named")
        assertEquals("named", conv.title)
        agent.deleteConversation(conv.id)
        // The events must come in the order the calls were made: created, renamed, deleted.
        val (created, renamed, deleted) = events.await()
        assertEquals(conv.id, (created as AgentEvent.Created).conversationId)
        assertEquals("named", (renamed as AgentEvent.Renamed).title)
        assertEquals(conv.id, (deleted as AgentEvent.Deleted).id)
    }

    @Test
    fun `paged flows advance by the rows returned and stop at an empty page`() = runBlocking {
        // Four more conversations make sure the list spans more than one page of three.
        repeat(4) { agent.createConversation(true) }
        val all = agent.getConversations(0, 1000).map { it.id }
        // Equal ordered id lists show that each page starts where the rows of the one before
        // ended, with nothing skipped or repeated.
        assertEquals(all, ShortPages(agent).getConversations().toList().map { it.id })

        // Three turns store user and agent messages, more than one page of three.
        val conv = TestServer.conversationWithTurns("one", "two", "three")
        val messages = conv.getMessages(Instant.DISTANT_PAST, 0, 1000).map { it.id }
        assertEquals(messages, ShortMessagePages(conv).getMessages(Instant.DISTANT_PAST).toList().map { it.id })
    }

    @Test
    fun `readSse joins the data lines of an event and splits events on empty lines`() = runBlocking {
        // `a` and `b` join with a newline. The `event: ping` block has no data lines and emits
        // nothing. The `\r\n` endings of the last event must be read the same as `\n`.
        val channel = ByteReadChannel("data: a\ndata:b\n\nevent: ping\n\ndata: c\r\n\r\n")
        assertEquals(listOf("a\nb", "c"), channel.readSse().toList())
    }
}
