/*
 * Renders each streamed event, advances and saves the client's last-seen event time, and completes
 * the shared deferred once an event ends the turn.
 */
package pw.binom.agentik.cli

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

import pw.binom.agentik.proto.Conversation
import pw.binom.agentik.proto.Event

internal class EventsCollector(
    private val renderer: EventRenderer,
    private val cli: AgentikCli,
    private val conv: Conversation,
    private val turnFinished: CompletableDeferred<Unit>,
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        renderer.render(value)
        // Only a strictly newer date moves the cursor, so a replayed or older event neither moves
        // it back nor triggers a save.
        if (value.date > cli.lastEventAt) {
            cli.lastEventAt = value.date
            cli.sessionRepo.save(conv.id, cli.lastEventAt)
        }
        // These events end the current turn.
        when (value) {
            is Event.End,
            is Event.Interrupted,
            is Event.Error,
            -> if (!turnFinished.isCompleted) turnFinished.complete(Unit)

            else -> Unit
        }
    }
}
