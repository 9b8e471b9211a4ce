package com.fenvinex.protocol

import kotlinx.serialization.Serializable

/** Control-channel messages; the `t` field selects the variant. */
@Serializable
sealed interface ControlMessage
