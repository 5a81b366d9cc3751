/*
 * Supplies the client's JVM-specific pieces: an agent built from an id and a base URL, a JLine
 * terminal with optional history, environment lookups and the session store.
 */
package pw.binom.agentik.cli

import pw.binom.agentik.client.AgentikAgent
import pw.binom.agentik.proto.Agent

internal object CliPlatform {
    fun openAgent(baseUrl: String, id: String): Agent = AgentikAgent(id, baseUrl)

    fun openTerminal(historyFile: String?, prompt: String): CliTerminal = JLineTerminal(historyFile, prompt)

    /** $HOME, falling back to %USERPROFILE%; null if neither is set. */
    fun homeDir(): String? = System.getenv("HOME") ?: System.getenv("USERPROFILE")

    fun env(key: String): String? = System.getenv(key)

    fun sessionIo(): SessionIo = JvmSessionIo
}
