/*
 * Carries no fields; ControlCodec encodes it as t set to control_release.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("control_release")
data object ControlRelease : ControlMessage
