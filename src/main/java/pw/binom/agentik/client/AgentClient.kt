/*
 * Implements the Agent interface over HTTP, sending each operation to the remote server's
 * conversation and event endpoints through the given Ktor HttpClient. Every conversation handed
 * back is a ConversationClient built from the same client, the trimmed base URL and a
 * ConversationSnapshot decoded from the response. createConversation blocks the calling thread,
 * while the other operations suspend. events turns the server's event stream into a Flow of
 * decoded AgentEvent values.
 */
package pw.binom.agentik.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

import kotlin.time.Instant

import pw.binom.agentik.proto.Agent
import pw.binom.agentik.proto.AgentEvent
import pw.binom.agentik.proto.Conversation

internal class AgentClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    override val id: String,
) : Agent {
    private val agentUrl = baseUrl.trimEnd('/')

    /**
     * runBlocking is used because this override is not suspend, so the caller's thread waits until
     * the POST completes and the snapshot is decoded.
     */
    override fun createConversation(temp: Boolean): Conversation = runBlocking {
        val response = httpClient.post("$agentUrl/conversations") {
            contentType(ContentType.Application.Json)
            setBody(RequestCreateConversation(temp))
        }
        ConversationClient(httpClient, agentUrl, response.body<ConversationSnapshot>())
    }

    override suspend fun getConversation(id: String): Conversation? {
        val response = httpClient.get("$agentUrl/conversations/$id")
        // Only a 404 maps to null; every other status goes on to decode the body as a snapshot.
        if (response.status == HttpStatusCode.NotFound) return null
        return ConversationClient(httpClient, agentUrl, response.body<ConversationSnapshot>())
    }

    override suspend fun deleteConversation(id: String): Boolean {
        val response = httpClient.delete("$agentUrl/conversations/$id")
        // Only 204 No Content counts as deleted, so any other status, 200 included, returns false.
        return response.status == HttpStatusCode.NoContent
    }

    override suspend fun getConversations(offset: Int, limit: Int): List<Conversation> {
        val response = httpClient.get("$agentUrl/conversations") {
            // offset and limit pass to the server unchecked.
            parameter("offset", offset)
            parameter("limit", limit)
        }
        return response.body<List<ConversationSnapshot>>().map {
            ConversationClient(httpClient, agentUrl, it)
        }
    }

    /**
     * The Flow is cold, so each collector opens its own GET request; after goes into the query
     * through its toString without URL encoding.
     */
    override fun events(after: Instant): Flow<AgentEvent> = flow {
        // The response is read while it streams, not after the body ends.
        httpClient.prepareGet("$agentUrl/events?after=$after").execute { httpResponse ->
            check(httpResponse.status == HttpStatusCode.OK) {
                "events: server returned ${httpResponse.status}"
            }
            // Each SSE payload is a JSON-encoded AgentEvent
            httpResponse.bodyAsChannel().readSse().collect { data ->
                emit(agentikJson.decodeFromString(AgentEvent.serializer(), data))
            }
        }
    }
}
