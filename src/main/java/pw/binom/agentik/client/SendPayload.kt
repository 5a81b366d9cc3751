/*
 * JSON body of a sent message: its content parts and an optional context, which is null by
 * default.
 */
package pw.binom.agentik.client

import kotlinx.serialization.Serializable
import pw.binom.agentik.proto.Content
import pw.binom.agentik.proto.MessageContext

@Serializable
data class SendPayload(
    val content: List<Content>,
    val context: MessageContext? = null,
)
