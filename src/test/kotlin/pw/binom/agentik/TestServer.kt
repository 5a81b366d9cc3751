package pw.binom.agentik

import kotlin.time.Duration.Companion.seconds
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import pw.binom.agentik.client.AgentikAgent
import pw.binom.agentik.proto.Content
import pw.binom.agentik.proto.Conversation
import pw.binom.agentik.proto.Event
import pw.binom.agentik.stub.StubAgentServer

/** One stand-in server for all tests, and a client of it. */
object TestServer {
    private val server = StubAgentServer(0).start()
    val url = "http://localhost:${server.port}/agentik"
    val agent = AgentikAgent("test", url)

    /** A conversation whose turns, one for each of [texts], have all ended. */
    fun conversationWithTurns(vararg texts: String): Conversation = runBlocking {
        val conv = agent.createConversation(false)
        for (text in texts) {
            val sent = Clock.System.now()
            conv.send(listOf(Content.Text(text)))
            withTimeout(10.seconds) { conv.events(sent).first { it is Event.End } }
        }
        agent.getConversation(conv.id)!!
    }
}
