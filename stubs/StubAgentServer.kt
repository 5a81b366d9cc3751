// Stand-in for the agent server, which is no part of this project: the HTTP endpoints that
// client/AgentClient.kt and client/ConversationClient.kt call, with state in memory and no model.
// A turn echoes the words of the message's text parts back as events. Tests start it in-process;
// `main` starts it on its own under /agentik, on the port given as the first argument (8080).
package pw.binom.agentik.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.writeStringUtf8
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import pw.binom.agentik.client.ConversationSnapshot
import pw.binom.agentik.client.RequestCreateConversation
import pw.binom.agentik.client.RequestRename
import pw.binom.agentik.client.SendPayload
import pw.binom.agentik.proto.AgentEvent
import pw.binom.agentik.proto.Content
import pw.binom.agentik.proto.Event
import pw.binom.agentik.proto.Message

class StubAgentServer(port: Int, private val wordDelay: Duration = 100.milliseconds) {
    private class Conv(var snapshot: ConversationSnapshot) {
        val messages = mutableListOf<Message>()
        val events = MutableStateFlow(listOf<Event>())
        var turn: Job? = null
    }

    private val lock = Any()
    private val convs = LinkedHashMap<String, Conv>()
    private val agentEvents = MutableStateFlow(listOf<AgentEvent>())
    private val turns = CoroutineScope(Dispatchers.Default)
    private var lastDate = Instant.DISTANT_PAST

    /** Every date handed out is later than the one before. */
    private fun nextDate(): Instant = synchronized(lock) {
        val now = Clock.System.now()
        lastDate = if (now > lastDate) now else lastDate + 1.nanoseconds
        lastDate
    }

    private fun Conv.touch(date: Instant) {
        snapshot = snapshot.copy(updatedAt = date)
    }

    private fun Conv.add(event: Event) = synchronized(lock) {
        events.update { it + event }
        touch(event.date)
    }

    private fun Conv.add(message: Message) = synchronized(lock) {
        messages += message
        touch(message.date)
    }

    private fun turn(conv: Conv, content: List<Content>) {
        val words = content.filterIsInstance<Content.Text>().flatMap { it.body.split(Regex("\\s+")) }
            .filter { it.isNotEmpty() }
        conv.turn = turns.launch {
            val said = StringBuilder()
            try {
                conv.add(Event.StartResponse(nextDate(), Event.ResponseType.TEXT))
                for (word in words) {
                    if (said.isNotEmpty()) delay(wordDelay)
                    val chunk = if (said.isEmpty()) word else " $word"
                    conv.add(Event.AppendText(nextDate(), chunk))
                    said.append(chunk)
                }
                conv.add(Event.End(nextDate()))
            } catch (e: CancellationException) {
                conv.add(Event.Interrupted(nextDate()))
            }
            conv.add(Message.AssistantMessage(UUID.randomUUID().toString(), listOf(Content.Text("$said")), nextDate()))
        }
    }

    private val server = embeddedServer(CIO, port = port) {
        install(ContentNegotiation) { json(Json) }
        routing {
            route("/agentik") {
                post("/conversations") {
                    val temp = call.receive<RequestCreateConversation>().temp
                    val date = nextDate()
                    val id = UUID.randomUUID().toString()
                    val snapshot = ConversationSnapshot(id, false, false, temp, null, date)
                    synchronized(lock) { convs[id] = Conv(snapshot) }
                    agentEvents.update { it + AgentEvent.Created(date, id) }
                    call.respond(snapshot)
                }
                get("/conversations") {
                    val page = synchronized(lock) {
                        convs.values.map { it.snapshot }.sortedByDescending { it.updatedAt }.page(call)
                    }
                    call.respond(page)
                }
                get("/conversations/{id}") {
                    val conv = conv(call) ?: return@get call.respond(HttpStatusCode.NotFound)
                    call.respond(conv.snapshot)
                }
                patch("/conversations/{id}") {
                    val conv = conv(call) ?: return@patch call.respond(HttpStatusCode.NotFound)
                    val title = call.receive<RequestRename>().title
                    val date = nextDate()
                    synchronized(lock) { conv.snapshot = conv.snapshot.copy(title = title, updatedAt = date) }
                    agentEvents.update { it + AgentEvent.Renamed(date, conv.snapshot.id, title) }
                    call.respond(conv.snapshot)
                }
                delete("/conversations/{id}") {
                    val conv = synchronized(lock) { convs.remove(call.parameters["id"]) }
                        ?: return@delete call.respond(HttpStatusCode.NotFound)
                    conv.turn?.cancel()
                    agentEvents.update { it + AgentEvent.Deleted(nextDate(), conv.snapshot.id) }
                    call.respond(HttpStatusCode.NoContent)
                }
                post("/conversations/{id}/messages") {
                    val conv = conv(call) ?: return@post call.respond(HttpStatusCode.NotFound)
                    val payload = call.receive<SendPayload>()
                    val id = UUID.randomUUID().toString()
                    conv.add(Message.UserMessage(id, payload.content, nextDate(), payload.context))
                    turn(conv, payload.content)
                    call.respond(HttpStatusCode.OK)
                }
                post("/conversations/{id}/interrupt") {
                    val conv = conv(call) ?: return@post call.respond(HttpStatusCode.NotFound)
                    conv.turn?.cancel()
                    call.respond(HttpStatusCode.OK)
                }
                get("/conversations/{id}/messages") {
                    val conv = conv(call) ?: return@get call.respond(HttpStatusCode.NotFound)
                    val after = Instant.parse(call.parameters["after"]!!)
                    val page = synchronized(lock) { conv.messages.filter { it.date > after }.page(call) }
                    call.respond(page)
                }
                get("/conversations/{id}/events") {
                    val conv = conv(call) ?: return@get call.respond(HttpStatusCode.NotFound)
                    streamSse(call, conv.events, Event.serializer()) { it.date }
                }
                get("/events") {
                    streamSse(call, agentEvents, AgentEvent.serializer()) { it.date }
                }
            }
        }
    }

    private fun <T> List<T>.page(call: ApplicationCall): List<T> =
        drop(call.parameters["offset"]?.toInt() ?: 0).take(call.parameters["limit"]?.toInt() ?: Int.MAX_VALUE)

    private fun conv(call: ApplicationCall): Conv? = synchronized(lock) { convs[call.parameters["id"]] }

    /** Sends the stored items dated after `after`, then each new one, until the client goes away. */
    private suspend fun <T> streamSse(
        call: ApplicationCall,
        items: MutableStateFlow<List<T>>,
        serializer: KSerializer<T>,
        dateOf: (T) -> Instant,
    ) {
        val after = Instant.parse(call.parameters["after"]!!)
        call.respondBytesWriter(ContentType.Text.EventStream) {
            var sent = 0
            items.collect { list ->
                for (item in list.drop(sent)) {
                    if (dateOf(item) > after) writeStringUtf8("data: ${Json.encodeToString(serializer, item)}\n\n")
                }
                sent = list.size
                flush()
            }
        }
    }

    val port: Int get() = runBlocking { server.engine.resolvedConnectors().first().port }

    fun start(wait: Boolean = false): StubAgentServer = apply { server.start(wait) }
}

fun main(args: Array<String>) {
    StubAgentServer(args.firstOrNull()?.toInt() ?: 8080).start(wait = true)
}
