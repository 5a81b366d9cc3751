package pw.binom.agentik.cli

/**
 * Простой файловый ввод-вывод для persistent state.
 */
internal interface SessionIo {
    /**
     * The result is nullable, so callers must handle getting nothing back.
     */
    fun readAll(path: String): String?
    fun writeAtomic(path: String, body: String)
    fun delete(path: String)
}
