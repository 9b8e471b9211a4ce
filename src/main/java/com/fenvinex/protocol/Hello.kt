package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Handshake message.
 *
 * @property vmin lowest wire version this peer speaks.
 * @property vmax highest wire version this peer speaks.
 * @property encoders encoders this peer could drive.
 * @property controllable `true` if this peer is ready to accept control.
 * @property screenW source geometry.
 * @property screenH see [screenW].
 * @property purpose `null` for the default session; [HelloPurpose.FILES]
 *   to open a file-transfer session instead.
 */
@Serializable
@SerialName("hello")
data class Hello(
    val vmin: Int,
    val vmax: Int,
    val deviceId: String,
    val name: String,
    val platform: String,
    val appVersion: String,
    val encoders: List<CodecCap> = emptyList(),
    val controllable: Boolean = false,
    val screenW: Int = 0,
    val screenH: Int = 0,
    val purpose: String? = null,
    val files: Boolean? = null,
    /** Fingerprint of the client's certificate; the board sets it from the TLS session. */
    val peerFingerprint: String? = null,
) : ControlMessage
