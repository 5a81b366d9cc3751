/*
 * Implements Conversation as an HTTP client over a REST and server-sent-events API rooted at
 * baseUrl. The read-only properties come from a cached ConversationSnapshot. Only rename replaces
 * that snapshot, using the server's response, so send, interrupt and the reads leave the cached
 * title and flags as they were. Every request URL is built from the snapshot's id. events streams
 * Event values as they arrive, while getMessages pages through stored messages.
 */
package pw.binom.agentik.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.Instant
import pw.binom.agentik.proto.Content
import pw.binom.agentik.proto.Conversation
import pw.binom.agentik.proto.Event
import pw.binom.agentik.proto.Message
import pw.binom.agentik.proto.MessageContext

class ConversationClient internal constructor(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private var snapshot: ConversationSnapshot,
) : Conversation {
    override val id: String get() = snapshot.id
    override val title: String? get() = snapshot.title
    override val isSupportImageInput: Boolean get() = snapshot.isSupportImageInput
    override val isSupportImageOutput: Boolean get() = snapshot.isSupportImageOutput
    override val isTemporal get() = snapshot.isTemporal
    override val updatedAt get() = snapshot.updatedAt

    /**
     * Recomputed on each access from the current snapshot's id.
     */
    private val convUrl get() = "$baseUrl/conversations/$id"

    override suspend fun rename(title: String) {
        // The PATCH response body is deserialized as the new snapshot, so title and updatedAt
        // reflect what the server returned rather than the argument.
        snapshot = httpClient.patch(convUrl) {
            contentType(ContentType.Application.Json)
            setBody(RequestRename(title))
        }.body()
    }

    override suspend fun send(content: List<Content>, context: MessageContext?) {
        val response = httpClient.post("$convUrl/messages") {
            contentType(ContentType.Application.Json)
            setBody(SendPayload(content = content, context = context))
        }
        // A rejected message fails the send with IllegalStateException.
        check(response.status.isSuccess()) { "send: server returned ${response.status}" }
    }

    override suspend fun interrupt() {
        // Returns once the POST completes; the response is discarded.
        httpClient.post("$convUrl/interrupt")
    }

    /**
     * Cold flow: each collection opens a new GET, and the connection stays open until the server
     * ends the stream or the collector cancels.
     */
    override fun events(after: Instant): Flow<Event> = flow {
        // The response is read while it streams, not after the body ends.
        httpClient.prepareGet("$convUrl/events?after=$after").execute { response ->
            check(response.status == HttpStatusCode.OK) {
                "events: server returned ${response.status}"
            }
            // Each SSE data payload is a JSON-encoded event
            response.bodyAsChannel().readSse().collect { data ->
                emit(agentikJson.decodeFromString<Event>(data))
            }
        }
    }

    override suspend fun getMessages(after: Instant, offset: Int, limit: Int): List<Message> {
        // Values go through parameter, so after is sent as its ISO-8601 text, and offset and limit
        // are passed unchanged.
        return httpClient.get("$convUrl/messages") {
            parameter("after", after.toString())
            parameter("offset", offset)
            parameter("limit", limit)
        }.body()
    }

    /**
     * Nothing to release; the shared HttpClient is not closed here.
     */
    override fun close() {}
}
