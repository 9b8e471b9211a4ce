package com.fenvinex.protocol

import kotlinx.serialization.json.Json

/** Encodes/decodes control messages with the `t` discriminator used by the wire format. */
object ControlCodec {
    val json = Json {
        classDiscriminator = "t"
        // Extra fields sent by a peer are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    fun encode(message: ControlMessage): ByteArray =
        json.encodeToString(ControlMessage.serializer(), message).toByteArray(Charsets.UTF_8)

    /** Returns null if the payload can't be parsed. */
    fun decode(payload: ByteArray): ControlMessage? = try {
        json.decodeFromString(ControlMessage.serializer(), String(payload, Charsets.UTF_8))
    } catch (e: IllegalArgumentException) {
        // SerializationException extends IllegalArgumentException, so malformed JSON or an unknown
        // `t` ends up here.
        null
    }
}
