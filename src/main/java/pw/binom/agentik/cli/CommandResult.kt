/*
 * Tells the command loop whether to keep reading input or stop.
 */
package pw.binom.agentik.cli

internal enum class CommandResult { Continue, Exit }
