/*
 * Holds the server address, id and history flag for the command-line client.
 */
package pw.binom.agentik.cli

internal data class CliConfig(val server: String, val id: String, val historyEnabled: Boolean)
