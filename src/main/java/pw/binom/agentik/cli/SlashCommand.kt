/*
 * Defines the CLI's slash commands and parses an input line into one of them, accepting several
 * aliases per command and returning a readable failure message otherwise; parseSlashOrNull
 * discards that message.
 */
package pw.binom.agentik.cli

internal sealed interface SlashCommand {
    data object Help : SlashCommand
    data object Exit : SlashCommand
    data object Quit : SlashCommand
    data class New(val title: String?) : SlashCommand
    data object List : SlashCommand
    data class Switch(val id: String) : SlashCommand
    data class Rename(val title: String) : SlashCommand
    data class Delete(val id: String?) : SlashCommand
    data object Interrupt : SlashCommand
    data object History : SlashCommand
    data object Pwd : SlashCommand
}

internal fun parseSlash(input: String): ParseResult {
    val s = input.trim()
    if (s.isEmpty()) return ParseResult.Failure("пустая команда (введите /help)")
    // Only the first space or tab separates the command from the rest. Args are then split on
    // spaces alone, and the name is matched case-insensitively.
    val firstSpace = s.indexOfAny(charArrayOf(' ', '\t'))
    val cmd = if (firstSpace < 0) s else s.substring(0, firstSpace)
    // For "rename  My chat", cmd is "rename", rest is "My chat" and args are "My" and "chat".
    val rest = if (firstSpace < 0) "" else s.substring(firstSpace + 1).trim()
    val args = if (rest.isEmpty()) emptyList() else rest.split(' ').filter { it.isNotEmpty() }
    // New and Rename take the whole rest so titles keep their spaces, while Switch and Delete use
    // only the first argument.
    val result = when (cmd.lowercase()) {
        "q", "quit", "exit" -> SlashCommand.Quit
        "pwd", "where" -> SlashCommand.Pwd
        "list", "ls" -> SlashCommand.List
        "history", "hist", "h" -> SlashCommand.History
        "new" -> SlashCommand.New(rest.ifEmpty { null })
        "switch", "cd", "sw" -> args.firstOrNull()?.let { SlashCommand.Switch(it) }
        "rename", "mv", "title" -> rest.takeIf { it.isNotEmpty() }?.let { SlashCommand.Rename(it) }
        "delete", "rm" -> SlashCommand.Delete(args.firstOrNull())
        "help", "?" -> SlashCommand.Help
        "cancel", "stop", "interrupt" -> SlashCommand.Interrupt
        else -> null
    }
    // A null result comes from an unknown name or from switch or rename with no argument, and the
    // second match tells these cases apart.
    if (result != null) return ParseResult.Success(result)
    return when (cmd.lowercase()) {
        "switch", "cd", "sw" -> ParseResult.Failure("укажите id диалога: /switch <id>")
        "rename", "mv", "title" -> ParseResult.Failure("укажите заголовок: /rename <title>")
        else -> ParseResult.Failure("неизвестная команда: /$cmd (введите /help)")
    }
}

/** Возвращает команду или `null`, если разобрать ввод не удалось. */
internal fun parseSlashOrNull(input: String): SlashCommand? = when (val r = parseSlash(input)) {
    is ParseResult.Success -> r.command
    is ParseResult.Failure -> null
}
