/*
 * Prints agent events to the terminal as they arrive, one render call per event. A single flag
 * tracks whether response text may sit on an unfinished line, so boundary events print a newline
 * first.
 */
package pw.binom.agentik.cli

import pw.binom.agentik.proto.Event

/**
 * Renders [pw.binom.agentik.proto.Event] items to the terminal.
 *
 * Streams `AppendText` chunks as-is without trailing newline, printing newlines
 * around `StartReasoning` / `StartResponse` / `Interrupted` / `End` / `Error` boundaries to keep
 * partial output readable.
 */
internal class EventRenderer(private val terminal: CliTerminal) {
    /**
     * Set only by StartResponse; reasoning, interruption, end, error and close clear it.
     */
    private var responseOpen = false

    suspend fun render(event: Event) {
        when (event) {
            is Event.StartReasoning -> {
                if (responseOpen) terminal.println()
                terminal.printSystem("…thinking…")
                responseOpen = false
            }
            is Event.StartResponse -> {
                if (responseOpen) terminal.println()
                responseOpen = true
            }
            is Event.AppendText -> terminal.print(event.body)
            is Event.AppendImage -> terminal.print("[image:${event.mime}:${event.body.size} bytes]")
            is Event.Interrupted -> {
                if (responseOpen) terminal.println()
                terminal.printSystem("[interrupted]")
                responseOpen = false
            }
            is Event.End -> {
                if (responseOpen) { terminal.println(); responseOpen = false }
            }
            is Event.Error -> {
                // Printed whatever the flag says, so an error arriving after a closed line leaves
                // a blank line.
                terminal.println()
                // A null code gives "[error] msg"; code 42 gives "[error/42] msg".
                terminal.printSystem("[error${event.code?.let { "/$it" } ?: ""}] ${event.message}")
                responseOpen = false
            }
            else -> terminal.printSystem("[event:${event::class.simpleName}]")
        }
    }

    /**
     * Clears the flag without printing, so a still-open line gets no closing newline.
     */
    fun close() { responseOpen = false }
}
