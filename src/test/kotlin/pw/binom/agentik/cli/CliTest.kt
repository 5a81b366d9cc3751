/*
 * Drives the command-line client end to end. Each check starts its main class in a separate JVM on
 * the test class path, writes a scripted input to its stdin and asserts on the captured output.
 * All runs share the shared TestServer, so conversations set up through `agent` in this process
 * are visible to the child through `--server`. Runs made by one instance also share one temporary
 * HOME, so state the CLI saves in one run is read by the next. Expected texts are the CLI's own
 * messages and must match exactly.
 */
package pw.binom.agentik.cli

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import pw.binom.agentik.TestServer
import pw.binom.agentik.TestServer.agent
import pw.binom.agentik.proto.Content
import pw.binom.agentik.proto.Event
import pw.binom.agentik.proto.Message
import pw.binom.agentik.proto.MessageContext
import pw.binom.agentik.proto.MessageOrigin

/** Runs the CLI program as its users do: a child process with piped input and its own HOME. */
class CliTest {
    private val home: File = Files.createTempDirectory("agentik-home").toFile()

    private class Run(val output: String, val exitCode: Int)

    /**
     * Builds the command from the running JVM and class path, writes all of `input` and then
     * closes stdin so the program reaches end of input, and waits at most 60 s for it to exit.
     */
    private fun run(input: String, vararg args: String, env: Map<String, String> = emptyMap(), tty: Boolean = false): Run {
        val java = File(System.getProperty("java.home"), "bin/java").path
        var command = listOf(java, "-cp", System.getProperty("java.class.path"), "pw.binom.agentik.cli.MainKt") + args
        // script(1) gives the program a real terminal; a piped one is dumb and binds no keys
        if (tty) command = listOf("script", "-qec", command.joinToString(" ") { "'$it'" }, "/dev/null")
        // Output goes to a file rather than a pipe, so a child that prints a lot never blocks
        // while nobody is reading.
        val output = File.createTempFile("agentik-cli", ".out")
        val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output)
            .apply { environment()["HOME"] = home.path; environment()["USER"] = "tester"; environment() += env }
            .start()
        process.outputStream.use { it.write(input.toByteArray()) }
        // If the wait timed out the process is killed, and the assertion then fails with whatever
        // it had printed; after a normal exit the kill has no effect.
        val exited = process.waitFor(60, TimeUnit.SECONDS)
        process.destroyForcibly()
        assertTrue(exited, output.readText())
        return Run(output.readText(), process.exitValue())
    }

    /**
     * Points every run at the test server and keeps only the output, ignoring the exit code.
     */
    private fun cli(input: String, vararg args: String) = run(input, "--server", TestServer.url, *args).output

    @Test
    fun `help prints usage with the defaults in force, bad arguments stop`() {
        // The server from AGENTIK_SERVER must appear as the default in the help text, and help
        // must not print the session banner.
        val help = run("", "--help", env = mapOf("AGENTIK_SERVER" to "http://agent.test/x"))
        assertEquals(0, help.exitCode)
        assertContains(help.output, "(default: http://agent.test/x)")
        assertContains(help.output, "(default: cli:tester)")
        assertFalse(help.output.contains("agentik-cli — id="))
        val unknown = run("", "--bogus")
        assertNotEquals(0, unknown.exitCode)
        assertContains(unknown.output, "неизвестный аргумент: --bogus")
        assertContains(run("", "--server").output, "--server требует URL")
    }

    @Test
    fun `a session creates, talks, lists, renames, shows and leaves`() {
        // Before `/new` there is no conversation, so `hi` only gets the hint. `/`, `/sw` and
        // `/rename` check the empty-command and missing-argument messages. The input after `/exit`
        // must never be read.
        val out = cli(
            "hi\n/bogus\n/\n/sw\n/rename\n/help\n/new Первый\necho these words\n" +
                "/ls\n/mv Второй\n/pwd\n/h\n/exit\nnot read\n",
            "--id", "me",
        )
        assertContains(out, "agentik-cli — id=me — type /help")
        assertContains(out, "server: ${TestServer.url}")
        assertContains(out, "agentik (-)> · нет активного диалога — /new")
        assertContains(out, "неизвестная команда: /bogus")
        assertContains(out, "пустая команда")
        assertContains(out, "укажите id диалога")
        assertContains(out, "укажите заголовок")
        assertContains(out, "/new [title]           создать новый диалог")
        val id = Regex("создан диалог (\\S+) — «Первый»").find(out)!!.groupValues[1]
        // The stub echoes the words of a message, so the reply is the same text on its own line.
        assertContains(out, "\necho these words\n")
        assertContains(out, "* $id  Первый")
        assertContains(out, "заголовок: Второй")
        assertContains(out, "title:     Второй")
        assertContains(out, "temporal:  false")
        assertContains(out, "user     | echo these words")
        assertContains(out, "agent    | echo these words")
        assertTrue(out.trimEnd().endsWith("до свидания."))
        assertFalse(out.contains("not read"))

        // the next start restores it; end of input leaves
        val again = cli("")
        assertContains(again, "восстановлен диалог $id (Второй)")
        assertContains(again, "до свидания.")

        // deleting the current one clears the saved session
        val removed = cli("/rm nothere\n/rm\n")
        assertContains(removed, "диалог nothere не найден")
        assertContains(removed, "удалён $id")
        assertFalse(cli("").contains(id))
    }

    @Test
    fun `a saved conversation that was deleted is reported, --no-history keeps nothing`() {
        cli("/new\n")
        // Reads the same state file the CLI wrote, to learn which conversation id it saved.
        val id = SessionRepository(File(home, ".agentik/cli-state.json").path, JvmSessionIo).load()!!.conversationId
        // The conversation is deleted on the server, so the saved id is stale at the next start;
        // the report shows only its first 8 characters.
        runBlocking { agent.deleteConversation(id) }
        assertContains(cli(""), "прошлый диалог ${id.take(8)} больше не существует")

        File(home, ".agentik").deleteRecursively()
        cli("/new\n/ls\n", "--no-history")
        assertFalse(File(home, ".agentik").exists())
    }

    @Test
    fun `a line after switch gets its own reply, unknown ids are not found`() {
        // The conversation already holds one finished turn; after switching with the `/cd` alias,
        // only the new line's reply may be printed, not the old turn.
        val conv = TestServer.conversationWithTurns("earlier turn")
        val out = cli("/sw nothere\n/cd ${conv.id}\nfresh reply\n")
        assertContains(out, "диалог nothere не найден")
        assertContains(out, "переключились на ${conv.id.take(8)}")
        assertContains(out, "\nfresh reply\n")
        assertFalse(out.contains("earlier turn"))
    }

    @Test
    fun `interrupt stops a turn started elsewhere`() = runBlocking {
        val conv = agent.createConversation(false)
        // The stub waits 100 ms between words, so a turn of 100 words lasts about 9.9 s and is
        // still running when the CLI sends `/stop`.
        conv.send(listOf(Content.Text((1..100).joinToString(" ") { "w$it" })))
        assertContains(cli("/sw ${conv.id}\n/stop\n"), "прерывание отправлено")
        val last = withTimeout(10.seconds) {
            // Replays the events from the start; whichever ends the turn first, End or
            // Interrupted, decides the result.
            conv.events(Instant.DISTANT_PAST).first { it is Event.End || it is Event.Interrupted }
        }
        assertTrue(last is Event.Interrupted)
    }

    @Test
    fun `history shows image parts with their size`() = runBlocking {
        val conv = agent.createConversation(false)
        // Five zero bytes, so the history line must show `5B`. The source id `cam` is then checked
        // to survive storage on the server.
        val image = Content.Image(ByteArray(5), "image/png")
        conv.send(listOf(Content.Text("look "), image), MessageContext(MessageOrigin.USER, sourceId = "cam"))
        val out = cli("/sw ${conv.id}\n/hist\n")
        assertContains(out, "user     | look [image:image/png:5B]")
        val stored = conv.getMessages(Instant.DISTANT_PAST).first() as Message.UserMessage
        assertEquals("cam", stored.context?.sourceId)
    }

    @Test
    fun `a line of the previous run is recalled with Up`() {
        cli("/ls\n")
        val up = run("\u001bOA\r\u0004", "--server", TestServer.url, env = mapOf("TERM" to "xterm"), tty = true)
        assertContains(up.output, "диалоги (новые сверху):")
    }
}
