/*
 * Streams a conversation's events from the client's last-seen time through an EventsCollector
 * until the stream ends or fails.
 */
package pw.binom.agentik.cli

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

import pw.binom.agentik.proto.Conversation

internal class EventsJob(
    private val conv: Conversation,
    private val cli: AgentikCli,
    private val turnFinished: CompletableDeferred<Unit>,
    private val renderer: EventRenderer,
) {
    suspend fun run() {
        try {
            conv.events(cli.lastEventAt).collect(EventsCollector(renderer, cli, conv, turnFinished))
        } catch (t: Throwable) {
            // Completing the deferred here keeps anyone awaiting the turn from waiting forever
            // after a failure or cancellation, and cancellation then returns without printing.
            if (!turnFinished.isCompleted) turnFinished.complete(Unit)
            if (t is CancellationException) return
            cli.terminal.printSystem("[events stream error] ${t.message}")
        }
    }
}
