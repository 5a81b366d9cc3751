/*
 * Serializable request body holding a single boolean temp flag.
 */
package pw.binom.agentik.client

import kotlinx.serialization.Serializable

@Serializable
data class RequestCreateConversation(
    val temp: Boolean,
)
