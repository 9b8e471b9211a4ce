package com.fenvinex.app

/**
 * The current file job as the screens show it. [Working.done] and [Working.total] are bytes.
 */
sealed interface FilesState {
    data object Idle : FilesState
    data class Working(
        val board: String,
        val sending: Boolean,
        val done: Long = 0,
        val total: Long = 0,
        val awaitingApproval: Boolean = false,
    ) : FilesState
    data class Done(val board: String, val sent: Boolean, val count: Int) : FilesState
    data class Failed(val text: String) : FilesState
}
