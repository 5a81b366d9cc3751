/*
 * Persists one session, a conversation id and its last-event time, as pretty-printed JSON at an
 * optional path through SessionIo; save and a successful load keep the state in cached, and clear
 * resets it.
 */
package pw.binom.agentik.cli

import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class SessionRepository(
    private val filePath: String?,
    private val io: SessionIo,
) {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    @Serializable
    private data class State(
        val conversationId: String,
        val lastEventAt: String,
    )

    private var cached: State? = null

    fun load(): SavedSession? {
        // No path means no persistence, and save and clear then do nothing.
        val path = filePath ?: return null
        val raw = io.readAll(path) ?: return null
        // Malformed JSON or an unparseable timestamp makes load return null instead of throwing.
        return runCatching {
            val state = json.decodeFromString<State>(raw)
            cached = state
            SavedSession(conversationId = state.conversationId, lastEventAt = Instant.parse(state.lastEventAt))
        }.getOrNull()
    }

    fun save(conversationId: String, lastEventAt: Instant) {
        val path = filePath ?: return
        val state = State(conversationId = conversationId, lastEventAt = lastEventAt.toString())
        cached = state
        io.writeAtomic(path, json.encodeToString(state))
    }

    fun clear() {
        val path = filePath ?: return
        io.delete(path)
        cached = null
    }

    fun close() {}
}
