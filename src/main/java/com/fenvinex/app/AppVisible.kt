package com.fenvinex.app

/**
 * Whether the app's UI is on screen, counted from started activities.
 */
object AppVisible {
    @Volatile
    private var count = 0

    /** Is anything of the app on screen at all? */
    val now: Boolean get() = count > 0

    @Synchronized
    fun started() {
        count++
    }

    @Synchronized
    fun stopped() {
        // Clamped at zero, so an extra stop can't push the count negative and hide later starts.
        count = (count - 1).coerceAtLeast(0)
    }
}
