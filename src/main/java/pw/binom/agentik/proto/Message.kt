/*
 * Defines a closed set of message kinds that kotlinx.serialization encodes polymorphically, each
 * carrying an id and a timestamp.
 */
package pw.binom.agentik.proto

import kotlin.time.Instant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Message {
    val id: String
    val date: Instant

    /**
     * Because context defaults to null, input without that field still decodes.
     */
    @Serializable
    @SerialName("user_message")
    class UserMessage(
        override val id: String,
        val content: List<Content>,
        override val date: Instant,
        val context: MessageContext? = null,
    ) : Message

    @Serializable
    @SerialName("assistant_message")
    class AssistantMessage(
        override val id: String,
        val content: List<Content>,
        override val date: Instant,
    ) : Message

    @Serializable
    @SerialName("tool_call")
    class ToolCall(
        override val id: String,
        val title: String?,
        val toolName: String,
        val toolArgs: String,
        override val date: Instant,
    ) : Message

    @Serializable
    @SerialName("tool_result")
    class ToolResult(
        override val id: String,
        val result: String?,
        override val date: Instant,
    ) : Message

    /**
     * Because code has a default but date follows it, callers who want to skip code must pass date
     * by name.
     */
    @Serializable
    @SerialName("error")
    class Error(
        override val id: String,
        val message: String,
        val code: String? = null,
        override val date: Instant,
    ) : Message
}
