package com.fenvinex.protocol

/** Lifecycle phase of the event. */
object InputAction {
    /**
     * Values travel in one u8 byte; decode passes any 0..255 through unchecked.
     */
    const val DOWN = 0
    const val MOVE = 1
    const val UP = 2
    const val CANCEL = 3
    const val HOVER = 4
    const val TEXT = 5
}
