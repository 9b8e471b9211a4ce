/*
 * Serializable control message carrying a width and height, tagged screen_size.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("screen_size")
data class ScreenSize(val width: Int, val height: Int) : ControlMessage
