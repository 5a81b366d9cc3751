package pw.binom.agentik.cli

/**
 * Sealed, so adding a command breaks every exhaustive when over it until handled.
 */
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
