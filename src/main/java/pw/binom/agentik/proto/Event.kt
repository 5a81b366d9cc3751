package pw.binom.agentik.proto

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Streaming assistant output events.
 *
 * Every event shares [date]: the event time.
 */
@Serializable
sealed interface Event {
    /**
     * Each subtype must override this as a constructor property so it is encoded with the event,
     * because an interface property has no backing field of its own.
     */
    val date: Instant
    /** Type of an assistant response block. */
    @Serializable
    enum class ResponseType {
        /**
         * The wire form is the lowercase name, so a Kotlin constant can be renamed freely, but
         * changing this string breaks decoding of data already written.
         */
        @SerialName("text")
        TEXT,

        /**
         * With default decoder settings, a string not listed in this enum fails to decode, so a
         * new block kind needs its own constant here.
         */
        @SerialName("image")
        IMAGE,
    }

    /** A reasoning block has been opened. */
    @Serializable
    @SerialName("start_reasoning")
    data class StartReasoning(
        override val date: Instant,
    ) : Event

    /** An assistant-response block has been opened. */
    @Serializable
    @SerialName("start_response")
    data class StartResponse(
        override val date: Instant,
        /** Kind of content in the response block. */
        val responseType: ResponseType,
    ) : Event

    /** The assistant has finished the turn. */
    @Serializable
    @SerialName("end")
    data class End(
        override val date: Instant,
    ) : Event

    /** The current turn was interrupted. */
    @Serializable
    @SerialName("interrupted")
    data class Interrupted(
        override val date: Instant,
    ) : Event

    /** Appended text fragment. */
    @Serializable
    @SerialName("append_text")
    data class AppendText(
        override val date: Instant,
        val body: String,
    ) : Event

    /** Appended image bytes and their MIME type. */
    @Serializable
    @SerialName("append_image")
    data class AppendImage(
        override val date: Instant,
        val body: ByteArray,
        val mime: String,
    ) : Event

    /** Tool call started by the assistant. */
    @Serializable
    @SerialName("tool_call")
    data class ToolCall(
        override val date: Instant,
        val id: String,
        /** Optional tool call title. */
        val title: String?,
        val toolName: String,
        /** Tool call arguments. */
        val toolArgs: String,
    ) : Event

    /** Result of a completed tool call. */
    @Serializable
    @SerialName("tool_result")
    data class ToolResult(
        override val date: Instant,
        val id: String,
        val result: String?,
    ) : Event

    /** Error event. */
    @Serializable
    @SerialName("error")
    data class Error(
        override val date: Instant,
        /** Error message. */
        val message: String,
        /** Optional error code. */
        val code: String? = null,
    ) : Event
}
