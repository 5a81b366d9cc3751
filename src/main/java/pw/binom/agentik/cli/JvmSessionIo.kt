/*
 * Keeps session text in local files: missing or unreadable files read as null, writes go through a
 * temporary file moved over the target, and deletion failures are ignored.
 */
package pw.binom.agentik.cli

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object JvmSessionIo : SessionIo {
    override fun readAll(path: String): String? {
        val f = File(path)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()
    }

    override fun writeAtomic(path: String, body: String) {
        val target = File(path)
        target.parentFile?.mkdirs()
        // For "s.json" the temporary file is "s.json.tmp", beside the target.
        val tmp = File("$path.tmp")
        tmp.writeText(body)
        if (!tmp.renameTo(target)) {
            runCatching {
                Files.move(
                    tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }.onFailure {
                // As a last resort the text is copied straight into the target, so this path is
                // not atomic.
                target.writeText(tmp.readText()); tmp.delete()
            }
        }
    }

    override fun delete(path: String) {
        runCatching { File(path).delete() }
    }
}
