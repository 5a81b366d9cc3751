/*
 * Serializable record of a message's origin, with optional description, source id and arbitrary
 * JSON metadata.
 */
package pw.binom.agentik.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoded JSON needs only origin; missing fields default to null.
 */
@Serializable
data class MessageContext(
    val origin: MessageOrigin,
    val description: String? = null,
    val sourceId: String? = null,
    val metadata: JsonElement? = null,
)
