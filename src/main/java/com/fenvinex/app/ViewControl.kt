package com.fenvinex.app

/**
 * Single-owner control guard.
 *
 * Tracks the board's last control state and whether control is still wanted. A view-only status with
 * one of the stopping reasons clears the wish; a plain view-only status right after "busy" while
 * control is still wanted asks for control again.
 */
internal class ViewControl(var wanted: Boolean = true) {

    var state = "view_only"
        private set

    /** A view starts: control is wanted again. */
    fun start() {
        wanted = true
        state = "view_only"
    }

    /** A status arrived. Returns true when control should be asked for again now. */
    fun onStatus(newState: String, reason: String?): Boolean {
        val prev = state
        state = newState
        // A grant always restores the wish, even after a stopping reason.
        if (newState == "granted") { wanted = true; return false }
        // A null reason is not in the set, so it never clears the wish.
        if (newState == "view_only" && reason in STOPPING_REASONS) { wanted = false; return false }
        // Only busy followed by a reasonless view_only asks again; view_only after
        // view_only returns false.
        return wanted && newState == "view_only" && reason.isNullOrEmpty() && prev == "busy"
    }

    /** Sets whether control is wanted and returns it. */
    fun setWanted(on: Boolean): Boolean {
        wanted = on
        return on
    }

    private companion object {
        val STOPPING_REASONS = setOf("denied_by_board", "no_answer", "revoked_by_board", "denied_recently")
    }
}
