/*
 * Message origin kinds, each serialized under its lowercase SerialName rather than the constant
 * name.
 */
package pw.binom.agentik.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageOrigin {
    @SerialName("user")
    USER,

    @SerialName("system")
    SYSTEM,

    @SerialName("event")
    EVENT,
}
