/*
 * Turns command-line arguments into a CliConfig and runs AgentikCli with it inside runBlocking, or
 * prints usage text instead when help is asked for. Settings not given as flags come from
 * environment variables, then from built-in defaults. History is on unless --no-history is passed.
 * A malformed or unknown argument throws out of main rather than printing usage.
 */
package pw.binom.agentik.cli

import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    runBlocking {
        // A null config means help was requested, so the usage text is printed and the block
        // returns without starting AgentikCli.
        val cfg = parseCliArgs(args) ?: run {
            printUsage()
            return@runBlocking
        }
        AgentikCli(cfg).run()
    }
}

private fun parseCliArgs(args: Array<String>): CliConfig? {
    var server: String? = null
    var id: String? = null
    var historyEnabled = true
    var i = 0
    // The index is advanced by hand because --server and --id use two slots (flag plus value),
    // while other flags use one.
    while (i < args.size) {
        when (val a = args[i]) {
            "--help", "-h", "help" -> return null

            "--server", "-s" -> {
                // A value flag in the last position has no value after it, so require throws
                // IllegalArgumentException, which nothing here catches.
                require(i + 1 < args.size) { "$a требует URL" }
                server = args[i + 1]
                i += 2
            }
            "--id" -> {
                require(i + 1 < args.size) { "$a требует значение" }
                id = args[i + 1]
                i += 2
            }
            "--no-history" -> {
                historyEnabled = false
                i += 1
            }
            "--" -> i += 1 // разделитель
            else -> error("неизвестный аргумент: $a (введите --help)")
        }
    }
    // Each field is chosen in order: flag, then environment, then default; e.g. with no --id, USER
    // unset and USERNAME=bob, id becomes "cli:bob".
    return CliConfig(
        server = server ?: CliPlatform.env("AGENTIK_SERVER") ?: "http://localhost:8080/agentik",
        id = id ?: "cli:${CliPlatform.env("USER") ?: CliPlatform.env("USERNAME") ?: "anon"}",
        historyEnabled = historyEnabled,
    )
}

private fun printUsage() {
    // Repeats the fallback chains of parseCliArgs so the help shows the defaults that would apply;
    // both must change together.
    val defaultServer = CliPlatform.env("AGENTIK_SERVER") ?: "http://localhost:8080/agentik"
    val defaultUser = CliPlatform.env("USER") ?: CliPlatform.env("USERNAME") ?: "anon"
    println(
        """
        agentik-cli — REPL поверх протокола agentik

        Использование:
          agentik-cli [--server URL] [--id ID] [--no-history]

        Аргументы:
          --server, -s URL   базовый URL (default: $defaultServer)
          --id ID            идентификатор клиента (default: cli:$defaultUser)
          --no-history       не сохранять состояние в ~/.agentik/cli-state.json
          --help, -h         эта справка

        Переменные среды:
          AGENTIK_SERVER     базовый URL агента (используется если --server не задан)
          HOME               для пути ~/.agentik/cli-state.json

        В REPL:
          /help                 список slash-команд
          /new [title]          создать диалог (title опционально)
          /list, /ls            список диалогов
          /switch <id>, /sw <id>  переключиться на диалог
          /rename <title>       переименовать текущий диалог
          /delete [<id>], /rm   удалить (по id или текущий)
          /history, /h          последние сообщения текущего диалога
          /interrupt, /stop     прервать текущий ход
          /pwd                  показать текущий диалог
          /exit, /quit          выйти (Ctrl-D тоже работает)
    """.trimIndent(),
    )
}
