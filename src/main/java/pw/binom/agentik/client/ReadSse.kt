package pw.binom.agentik.client

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits the data of each Server-Sent Event: its `data:` lines joined by a newline. An empty line
 * ends an event; other fields are skipped.
 */
internal fun ByteReadChannel.readSse(): Flow<String> = flow {
    val data = mutableListOf<String>()
    while (true) {
        val line = readLine() ?: break
        if (line.isEmpty()) {
            if (data.isNotEmpty()) emit(data.joinToString("\n"))
            data.clear()
        } else if (line.startsWith("data:")) {
            data += line.removePrefix("data:").removePrefix(" ")
        }
    }
}
