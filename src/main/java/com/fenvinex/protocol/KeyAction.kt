package com.fenvinex.protocol

/** What the device should do with a remote keyboard event. */
sealed interface KeyAction {
    /** Type this literal string. */
    data class Text(val text: String) : KeyAction

    /** Deliver a key to the focused input. */
    data class EditorKey(val keyCode: Int, val down: Boolean, val metaState: Int) : KeyAction

    /** Perform a back action. */
    data object Back : KeyAction

    /** An unmappable event. */
    data object Ignore : KeyAction
}
