/*
 * Defines the console operations the client uses to prompt, print output and close.
 */
package pw.binom.agentik.cli

internal interface CliTerminal {
    val prompt: String
    suspend fun readLine(prompt: String): String?
    suspend fun println(text: String = "")
    suspend fun print(text: String)
    suspend fun printSystem(text: String)
    fun close()
}
