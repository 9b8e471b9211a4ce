package com.fenvinex.protocol

/** A resolved encoder target for one rung of the ladder. */
data class QualityTarget(val level: Int, val width: Int, val height: Int, val fps: Int, val bitrate: Int)
