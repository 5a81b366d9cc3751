/*
 * Result of parsing a slash command: the parsed command or an error message.
 */
package pw.binom.agentik.cli

internal sealed interface ParseResult {
    data class Success(val command: SlashCommand) : ParseResult
    data class Failure(val message: String) : ParseResult
}
