/*
 * Models timestamped conversation events as a sealed serializable hierarchy, where
 * kotlinx.serialization tags each subtype in polymorphic output with its SerialName value, such as
 * "created".
 */
package pw.binom.agentik.proto

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AgentEvent {
    val date: Instant
    @Serializable
    @SerialName("created")
    data class Created(override val date: Instant, val conversationId: String) : AgentEvent

    @Serializable
    @SerialName("deleted")
    data class Deleted(override val date: Instant, val id: String) : AgentEvent

    /**
     * The title is nullable, so a rename event may carry no title.
     */
    @Serializable
    @SerialName("renamed")
    data class Renamed(override val date: Instant, val id: String, val title: String?) : AgentEvent
}
