/*
 * Field-less control message that ControlCodec tags with t equal to control_req.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("control_req")
data object ControlRequest : ControlMessage
