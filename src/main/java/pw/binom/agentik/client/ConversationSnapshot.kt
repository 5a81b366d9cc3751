/*
 * Serializable record of one conversation's state: id, image input and output support flags,
 * temporal flag, and last update time.
 */
package pw.binom.agentik.client

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Title may be missing from input; it then defaults to null.
 */
@Serializable
data class ConversationSnapshot(
    val id: String,
    val isSupportImageInput: Boolean,
    val isSupportImageOutput: Boolean,
    val isTemporal: Boolean,
    val title: String? = null,
    val updatedAt: Instant,
)
