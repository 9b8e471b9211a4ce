package com.fenvinex.protocol

/**
 * Frame type identifiers.
 */
object FrameType {
    /** A [ControlMessage]. */
    const val CONTROL = 0x01

    /** Input events. */
    const val INPUT = 0x10

    /** Video stream configuration and frames. */
    const val VIDEO_CONFIG = 0x20
    /**
     * Types outside CONTROL, INPUT and FILE_DATA, like these, get MAX_PAYLOAD from
     * Framing.maxPayloadFor.
     */
    const val VIDEO_FRAME = 0x21

    /** Audio stream configuration and frames. */
    const val AUDIO_CONFIG = 0x30
    const val AUDIO_FRAME = 0x31

    /** A chunk of shared file data. */
    const val FILE_DATA = 0x40
}
