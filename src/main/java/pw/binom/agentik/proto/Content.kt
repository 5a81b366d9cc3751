/*
 * Message parts passed to a conversation: text, or image bytes with a MIME type, serialized under
 * the names "text" or "image".
 */
package pw.binom.agentik.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Content {
    @Serializable
    @SerialName("text")
    class Text(val body: String) : Content

    @Serializable
    @SerialName("image")
    class Image(val data: ByteArray, val mime: String) : Content
}
