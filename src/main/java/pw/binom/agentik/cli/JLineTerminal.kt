/*
 * Adapts a system JLine terminal to CliTerminal, reading prompted lines and writing text, with
 * optional line history kept in a file. The history is built first, given to the reader, then
 * attached and filled from the file in init, and written back after each readLine and on close.
 * Blocking calls run on Dispatchers.IO, and history errors are swallowed so input still works.
 */
package pw.binom.agentik.cli

import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jline.reader.EndOfFileException
import org.jline.reader.History
import org.jline.reader.LineReader
import org.jline.reader.LineReaderBuilder
import org.jline.reader.UserInterruptException
import org.jline.reader.impl.history.DefaultHistory
import org.jline.terminal.Terminal
import org.jline.terminal.TerminalBuilder

internal class JLineTerminal(
    historyFile: String?,
    override val prompt: String,
) : CliTerminal {
    private val terminal: Terminal = TerminalBuilder.builder()
        .system(true)
        .jna(true)
        .build()

    /**
     * Null when no file is given or when creating the directory or loading throws; the parent
     * directory is made so that later appends to the file have a place to go.
     */
    private val historyImpl: History? = historyFile?.let { path ->
        runCatching {
            val history = DefaultHistory()
            File(path).parentFile?.mkdirs()
            history.load()
            history
        }.getOrNull()
    }

    private val reader: LineReader = LineReaderBuilder.builder()
        .terminal(terminal)
        .apply { historyImpl?.let { history(it) } }
        .build()

    private val historyFilePath: Path? = historyFile?.let { File(it).toPath() }

    init {
        // Only a file that already exists is read back into the history, once the reader it is
        // attached to exists.
        historyImpl?.let { history ->
            runCatching {
                history.attach(reader)
                historyFilePath?.takeIf { it.toFile().exists() }?.let { history.read(it, true) }
            }
        }
    }

    /**
     * Ctrl-C and end of input both return null instead of throwing, and history is flushed
     * whichever way the read ends.
     */
    override suspend fun readLine(prompt: String): String? = withContext(Dispatchers.IO) {
        try {
            reader.readLine(prompt).also { flushHistory() }
        } catch (_: UserInterruptException) {
            flushHistory(); null
        } catch (_: EndOfFileException) {
            flushHistory(); null
        }
    }

    override suspend fun println(text: String) = withContext(Dispatchers.IO) {
        terminal.writer().println(text); terminal.writer().flush()
    }

    override suspend fun print(text: String) = withContext(Dispatchers.IO) {
        terminal.writer().print(text); terminal.writer().flush()
    }

    override suspend fun printSystem(text: String) = withContext(Dispatchers.IO) {
        terminal.writer().println("· $text"); terminal.writer().flush()
    }

    private fun flushHistory() {
        val path = historyFilePath ?: return
        val history = historyImpl ?: return
        runCatching {
            history.save()
            // Appending is skipped when the history holds no entries.
            if (!history.isEmpty()) history.append(path, true)
        }
    }

    /**
     * Each step has its own runCatching, so a failed flush still lets the terminal close.
     */
    override fun close() {
        runCatching { flushHistory() }
        runCatching { terminal.close() }
    }
}
