package com.fenvinex.app

/** Runs [onBack] from a coroutine. */
internal class BackPressAction(private val onBack: () -> Unit) {
    /**
     * onBack runs on the calling coroutine without suspending.
     */
    suspend fun perform() { onBack() }
}
