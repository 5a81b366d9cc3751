/*
 * JSON body of a conversation rename request, carrying only the new title.
 */
package pw.binom.agentik.client

import kotlinx.serialization.Serializable

@Serializable
data class RequestRename(
    val title: String,
)
