/*
 * Pairs a conversation id with the time of its latest known event.
 */
package pw.binom.agentik.cli

import kotlin.time.Instant

data class SavedSession(val conversationId: String, val lastEventAt: Instant)
