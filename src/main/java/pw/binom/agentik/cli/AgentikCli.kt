/*
 * Runs an interactive line loop over the terminal: lines starting with "/" go through parseSlash
 * to handleCommand, and other non-blank lines are sent to the current conversation as a user turn.
 * The handlers share three mutable fields: currentConv, currentTitle and lastEventAt. sessionRepo
 * stores the conversation id and lastEventAt, so run can restore them on the next start. Each turn
 * launches an EventsJob in the class scope and waits on a deferred until the turn ends. run's
 * finally closes the conversation, terminal and repository and cancels the scope, so an instance
 * cannot be used again once run returns.
 */
package pw.binom.agentik.cli

import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pw.binom.agentik.proto.Content
import pw.binom.agentik.proto.Conversation
import pw.binom.agentik.proto.Message

/**
 * REPL для интерактивного диалога с агентом. При запуске восстанавливает
 * последний сохранённый диалог (если есть) и выводит баннер.
 */
internal class AgentikCli(private val config: CliConfig) {
    /**
     * Opened once at construction from the configured server and id; every conversation lookup,
     * creation, listing and deletion goes through it.
     */
    private val agent = CliPlatform.openAgent(config.server, config.id)
    /**
     * The history path is null when history is disabled or no home directory is found.
     */
    internal val terminal = CliPlatform.openTerminal(
        if (config.historyEnabled) stateFilePath("cli-history") else null,
        "agentik> ",
    )
    /**
     * Its path follows the same rule as the terminal history: null when history is disabled or
     * there is no home directory.
     */
    internal val sessionRepo = SessionRepository(
        if (config.historyEnabled) stateFilePath() else null,
        CliPlatform.sessionIo(),
    )

    /**
     * Each handler that replaces or drops this conversation closes the old one first, and run
     * closes whatever is left on exit.
     */
    private var currentConv: Conversation? = null
    private var currentTitle: String? = null
    /**
     * Lower time bound for reading a conversation's events; DISTANT_PAST means from the start. It
     * is reset on /new, set to updatedAt on /switch, and restored from the saved state at startup.
     */
    internal var lastEventAt: Instant = Instant.DISTANT_PAST

    /**
     * Hosts the per-turn event readers. Cancelling it in run's finally also makes the loop's
     * isActive check fail.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    suspend fun run() {
        try {
            // A null result skips restoring and goes straight to the banner.
            val loaded = sessionRepo.load()
            if (loaded != null) {
                // runCatching makes any failure to fetch the conversation act like a missing one;
                // in that branch the saved state is left as it is.
                val conv = runCatching {
                    agent.getConversation(loaded.conversationId)
                }.getOrNull()
                if (conv != null) {
                    currentConv = conv
                    currentTitle = conv.title
                    // The saved lastEventAt comes back with the conversation, so event reading
                    // resumes from the stored point rather than the start.
                    lastEventAt = loaded.lastEventAt
                    terminal.printSystem(
                        "восстановлен диалог ${shorten(conv.id)} (${conv.title ?: "без названия"})",
                    )
                } else {
                    terminal.printSystem(
                        "прошлый диалог ${shorten(loaded.conversationId)} больше не существует",
                    )
                }
            }
            printBanner()
            while (true) {
                if (!scope.isActive) break
                // A null line means end of input, such as Ctrl-D, and ends the loop the same way
                // /exit does.
                val line = terminal.readLine(prompt()) ?: break
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                if (trimmed.startsWith("/")) {
                    // Only the text after "/" is parsed, so "/sw abc" is parsed as "sw abc". A
                    // parse failure prints its message and the loop goes on. Exceptions thrown by
                    // handlers are not caught here, so they end the loop through the finally
                    // block.
                    when (val parsed = parseSlash(trimmed.substring(1))) {
                        is ParseResult.Success -> if (handleCommand(parsed.command) == CommandResult.Exit) break
                        is ParseResult.Failure -> terminal.printSystem(parsed.message)
                    }
                    continue
                }
                handleUserMessage(trimmed)
            }
        } finally {
            // The farewell is printed before the terminal is closed. The finally block runs on
            // /exit, end of input and exceptions alike.
            terminal.printSystem("до свидания.")
            currentConv?.close()
            terminal.close()
            sessionRepo.close()
            scope.cancel()
        }
    }

    private suspend fun printBanner() {
        terminal.println()
        terminal.println("agentik-cli — id=${config.id} — type /help")
        terminal.println("server: ${config.server}")
        if (currentConv == null) {
            terminal.println("диалог: не выбран — начните с /new или /switch <id>")
        } else {
            terminal.println("диалог: ${shorten(currentConv!!.id)} (${currentConv!!.title ?: "без названия"})")
        }
        terminal.println()
    }

    private fun prompt(): String {
        // The result is "agentik> " when a conversation is selected and "agentik (-)> " otherwise.
        val tag = if (currentConv != null) "" else " (-)"
        return "agentik$tag> "
    }

    private suspend fun printHelp() {
        terminal.println(
            "Slash-команды:\n" +
                "  /help                  эта справка\n" +
                "  /new [title]           создать новый диалог\n" +
                "  /list, /ls             список диалогов (новые сверху)\n" +
                "  /switch <id>, /sw      переключиться на диалог по id\n" +
                "  /rename <title>        переименовать текущий диалог\n" +
                "  /delete [<id>], /rm    удалить диалог (по id или текущий)\n" +
                "  /history, /h           последние сообщения текущего диалога\n" +
                "  /interrupt, /stop      прервать текущий ход\n" +
                "  /pwd                   показать текущий диалог\n" +
                "  /exit, /quit           выйти (Ctrl-D тоже)\n" +
                "\n" +
                "Любой ввод без ведущего `/` отправляется агенту в текущий диалог.",
        )
    }

    /**
     * The when is used as an expression without an else branch, so it must cover every
     * SlashCommand case. Only Exit and Quit stop the loop.
     */
    private suspend fun handleCommand(cmd: SlashCommand): CommandResult {
        return when (cmd) {
            SlashCommand.Help -> {
                printHelp(); CommandResult.Continue
            }

            SlashCommand.Exit, SlashCommand.Quit -> CommandResult.Exit
            is SlashCommand.New -> {
                handleNew(cmd.title); CommandResult.Continue
            }

            SlashCommand.List -> {
                handleList(); CommandResult.Continue
            }

            is SlashCommand.Switch -> {
                handleSwitch(cmd.id); CommandResult.Continue
            }

            is SlashCommand.Rename -> {
                handleRename(cmd.title); CommandResult.Continue
            }

            is SlashCommand.Delete -> {
                handleDelete(cmd.id); CommandResult.Continue
            }

            SlashCommand.Interrupt -> {
                handleInterrupt(); CommandResult.Continue
            }

            SlashCommand.History -> {
                handleHistory(); CommandResult.Continue
            }

            SlashCommand.Pwd -> {
                handlePwd(); CommandResult.Continue
            }
        }
    }

    private suspend fun handleNew(title: String?) {
        val conv = agent.createConversation(false)
        if (title != null) {
            // The rename happens before the old conversation is closed. If creating or renaming
            // throws, currentConv and the saved state stay unchanged.
            conv.rename(title)
        }
        currentConv?.close()
        currentConv = conv
        // The title typed after /new takes precedence over the conversation's own title.
        currentTitle = title ?: conv.title
        lastEventAt = Instant.DISTANT_PAST
        terminal.printSystem(
            "создан диалог ${shorten(conv.id)}" + if (title != null) " — «$title»" else "",
        )
        // The new conversation is saved with DISTANT_PAST, so after a restart its events are read
        // from the start.
        sessionRepo.save(conv.id, lastEventAt)
    }

    private suspend fun handleList() {
        terminal.println("диалоги (новые сверху):")
        agent.getConversations(0).collect { conv ->
            val marker = if (conv.id == currentConv?.id) "*" else " "
            terminal.println("  $marker ${shorten(conv.id)}  ${conv.title ?: "(без названия)"}  [${conv.updatedAt}]")
        }
    }

    private suspend fun handleSwitch(id: String) {
        // This call is not wrapped in runCatching as it is at startup. A null result means the id
        // is unknown, but an exception propagates out of the loop.
        val conv = agent.getConversation(id)
        if (conv == null) {
            terminal.printSystem("диалог $id не найден")
            return
        }
        currentConv?.close()
        currentConv = conv
        currentTitle = conv.title
        // After a switch, the first turn reads only the events that come after the conversation's
        // last update, so an earlier turn's events do not replay.
        lastEventAt = conv.updatedAt
        sessionRepo.save(conv.id, lastEventAt)
        terminal.printSystem("переключились на ${shorten(conv.id)} (${conv.title ?: "без названия"})")
    }

    private suspend fun handleRename(title: String) {
        val conv = currentConv ?: run {
            terminal.printSystem("нет активного диалога — /new")
            return
        }
        conv.rename(title)
        currentTitle = title
        terminal.printSystem("заголовок: $title")
    }

    private suspend fun handleDelete(id: String?) {
        // The target is the explicit id if given, else the current conversation, else nothing,
        // which prints a message and returns.
        val targetId = id ?: currentConv?.id ?: run {
            terminal.printSystem("нет диалога для удаления")
            return
        }
        val deleted = agent.deleteConversation(targetId)
        if (!deleted) {
            terminal.printSystem("диалог ${shorten(targetId)} не найден")
            return
        }
        terminal.printSystem("удалён ${shorten(targetId)}")
        // Local state changes only when the deleted conversation is the current one. lastEventAt
        // is left as it is; the next /new or /switch overwrites it.
        if (targetId == currentConv?.id) {
            currentConv?.close()
            currentConv = null
            currentTitle = null
            sessionRepo.clear()
        }
    }

    private suspend fun handleInterrupt() {
        val conv = currentConv ?: run {
            terminal.printSystem("нет активного диалога")
            return
        }
        conv.interrupt()
        terminal.printSystem("прерывание отправлено")
    }

    private suspend fun handlePwd() {
        val conv = currentConv ?: run {
            terminal.printSystem("диалог: не выбран")
            return
        }
        terminal.printSystem("id:        ${conv.id}")
        terminal.printSystem("title:     ${conv.title ?: "—"}")
        terminal.printSystem("updatedAt: ${conv.updatedAt}")
        terminal.printSystem("temporal:  ${conv.isTemporal}")
    }

    private suspend fun handleHistory() {
        val conv = currentConv ?: run {
            terminal.printSystem("нет активного диалога")
            return
        }
        terminal.println("история:")
        // DISTANT_PAST requests every message. lastEventAt is neither read nor changed here.
        conv.getMessages(Instant.DISTANT_PAST).collect { msg ->
            renderHistoryMessage(msg)
        }
    }

    private suspend fun renderHistoryMessage(msg: Message) {
        // Tool arguments and tool results are cut to their first 160 characters.
        val prefix = "  [${msg.date}] "
        when (msg) {
            is Message.UserMessage -> terminal.println(prefix + "user     | " + msg.content.text())
            is Message.AssistantMessage -> terminal.println(prefix + "agent    | " + msg.content.text())
            is Message.ToolCall -> terminal.println(prefix + "tool>${msg.toolName} | ${msg.toolArgs.take(160)}")
            is Message.ToolResult -> terminal.println(prefix + "tool<    | ${msg.result?.take(160) ?: "null"}")
            is Message.Error -> terminal.println(prefix + "<error${msg.code?.let { "/$it" } ?: ""}> ${msg.message}")
        }
    }

    /**
     * Text bodies are joined with no separator, and images become placeholders. For example,
     * Text("Hi"), Image(png, 3 bytes) and Text("!") render as "Hi[image:png:3B]!", assuming a mime
     * value of "png".
     */
    private fun List<Content>.text(): String = joinToString(separator = "") { c ->
        when (c) {
            is Content.Text -> c.body
            is Content.Image -> "[image:${c.mime}:${c.data.size}B]"
        }
    }

    private suspend fun handleUserMessage(text: String) {
        val conv = currentConv ?: run {
            terminal.printSystem("нет активного диалога — /new")
            return
        }
        terminal.println()
        val renderer = EventRenderer(terminal)
        // send waits on this deferred. EventsJob receives it, and the launched coroutine completes
        // it after run returns if it is still pending, so the await does not hang when the reader
        // finishes without completing it.
        val turnFinished = CompletableDeferred<Unit>()
        // События хода читаются в фоне, пока сообщение отправляется и ход не завершён
        val eventsJob = scope.launch {
            EventsJob(conv, this@AgentikCli, turnFinished, renderer).run()
            if (turnFinished.isActive) turnFinished.complete(Unit)
        }
        try {
            // The reader is started before send, so it already exists when the turn begins.
            conv.send(listOf(Content.Text(text)))
            turnFinished.await()
        } catch (t: Throwable) {
            terminal.printSystem("[send error] ${t.message}")
        } finally {
            // The reader is cancelled whether the turn finished or failed, and the renderer is
            // closed after that.
            eventsJob.cancel()
            renderer.close()
            terminal.println()
        }
    }

    /**
     * Keeps the first 8 characters; ids shorter than that are returned unchanged.
     */
    private fun shorten(id: String): String = id.take(8)

    /**
     * The session repository gets cli-state.json and the terminal its line history, both in
     * ~/.agentik/. Without a home directory both get null.
     */
    private fun stateFilePath(name: String = "cli-state.json"): String? {
        val home = CliPlatform.homeDir() ?: return null
        // For example, a home of "/home/u" gives "/home/u/.agentik/cli-state.json".
        return "$home/.agentik/$name"
    }
}
