package pw.binom.agentik.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import pw.binom.agentik.proto.Agent

fun AgentikAgent(
    id: String,
    baseUrl: String,
    httpClient: HttpClient = defaultAgentikHttpClient()
): Agent = AgentClient(
    httpClient,
    baseUrl,
    id,
)

fun defaultAgentikHttpClient(): HttpClient =
    HttpClient(CIO) {
        // Event streams stay open for as long as they are read, so no request timeout applies.
        engine { requestTimeout = 0 }
        // JSON bodies use the shared agentikJson settings; a caller-supplied httpClient gets none
        // of this setup.
        install(ContentNegotiation) {
            json(agentikJson)
        }
    }

/** JSON settings shared by the HTTP bodies and the event streams. */
internal val agentikJson: Json = Json
