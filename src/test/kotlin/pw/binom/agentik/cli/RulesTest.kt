/*
 * Checks pieces of the CLI in-process, without a server process: slash-command parsing, the
 * saved-session file and event rendering onto a fake terminal.
 */
package pw.binom.agentik.cli

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import pw.binom.agentik.proto.Event

class RulesTest {
    @Test
    fun `parseSlash knows aliases and case, and names what is missing`() {
        // Inputs come without the leading slash. The command word ignores case. Switch takes only
        // the first word (`cd  abc def` gives `abc`), while New and Rename keep the trimmed rest
        // with its inner spaces (`a  b`). A missing title gives `New(null)`.
        val parsed = mapOf(
            "Q" to SlashCommand.Quit,
            "LS" to SlashCommand.List,
            "cd  abc def" to SlashCommand.Switch("abc"),
            "new  My title " to SlashCommand.New("My title"),
            "new" to SlashCommand.New(null),
            "rm" to SlashCommand.Delete(null),
            "title a  b" to SlashCommand.Rename("a  b"),
            "?" to SlashCommand.Help,
            "cancel" to SlashCommand.Interrupt,
            "where" to SlashCommand.Pwd,
            "hist" to SlashCommand.History,
        )
        parsed.forEach { (input, command) -> assertEquals(command, parseSlashOrNull(input), input) }
        // `mv  ` has only spaces, so the title counts as missing; a single space is an empty
        // command; `/q` keeps its slash and so is unknown.
        val failures = mapOf("sw" to "укажите id", "mv  " to "укажите заголовок", " " to "пустая", "/q" to "неизвестная")
        failures.forEach { (input, message) -> assertContains((parseSlash(input) as ParseResult.Failure).message, message) }
    }

    @Test
    fun `session repository round-trips, ignores a malformed file and needs a path`() {
        val file = File(Files.createTempDirectory("agentik").toFile(), "state.json")
        val repo = SessionRepository(file.path, JvmSessionIo)
        // Nanosecond precision checks that the whole instant survives the file.
        val at = Instant.parse("2026-01-02T03:04:05.123456789Z")
        repo.save("c1", at)
        assertEquals(SavedSession("c1", at), SessionRepository(file.path, JvmSessionIo).load())
        repo.clear()
        assertNull(repo.load())
        // A malformed file makes `load` return null instead of throwing.
        file.writeText("{not json")
        assertNull(repo.load())

        // Every call to this io fails, so with a null path `save`, `clear` and `load` must not
        // touch io at all; `load` still returns null.
        val noIo = object : SessionIo {
            override fun readAll(path: String) = error("read")
            override fun writeAtomic(path: String, body: String) = error("write")
            override fun delete(path: String) = error("delete")
        }
        val off = SessionRepository(null, noIo)
        off.save("c1", at)
        off.clear()
        assertNull(off.load())
    }

    @Test
    fun `renderer ends the open line before interrupted and errors, with and without a code`() = runBlocking {
        val out = StringBuilder()
        val terminal = object : CliTerminal {
            override val prompt = ""
            override suspend fun readLine(prompt: String): String? = null
            override suspend fun println(text: String) { out.append(text).append('\n') }
            override suspend fun print(text: String) { out.append(text) }
            override suspend fun printSystem(text: String) { out.append("· ").append(text).append('\n') }
            override fun close() {}
        }
        val renderer = EventRenderer(terminal)
        val at = Instant.DISTANT_PAST
        listOf(
            Event.StartReasoning(at), Event.StartResponse(at, Event.ResponseType.TEXT), Event.AppendText(at, "hi"),
            Event.Interrupted(at), Event.AppendImage(at, ByteArray(3), "image/png"),
            Event.Error(at, "boom", "42"), Event.Error(at, "bang"),
        ).forEach { renderer.render(it) }
        // StartReasoning prints a system line and StartResponse prints nothing. `hi` is left open,
        // so Interrupted first ends it with a newline. The image becomes its own line with its
        // byte count. An error code appears as `error/42`.
        assertEquals("· …thinking…\nhi\n· [interrupted]\n[image:image/png:3 bytes]\n· [error/42] boom\n\n· [error] bang\n", "$out")
    }
}
