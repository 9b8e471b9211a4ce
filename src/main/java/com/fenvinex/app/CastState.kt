/*
 * Represents each state of a cast session as a closed set of immutable values, so a `when` over
 * CastState must handle every case.
 */
package com.fenvinex.app

sealed interface CastState {
    data object Idle : CastState
    data class Ready(val board: String) : CastState
    data class Connecting(val address: String) : CastState
    data class WaitingApproval(val board: String) : CastState
    data class PinNeeded(val board: String, val wrong: Boolean = false) : CastState
    data class Casting(val board: String, val width: Int, val height: Int, val fps: Int) : CastState
    /**
     * Only this state and PinNeeded have defaulted fields, so callers may give just board, width,
     * height and control here.
     */
    data class Viewing(
        val board: String,
        val width: Int,
        val height: Int,
        val control: String,
        val controller: String? = null,
        val prompt: Boolean = false,
        val showing: Boolean = false,
        val controlNote: String? = null,
        val controlWanted: Boolean = true,
    ) : CastState
    data class Failed(val reason: String) : CastState
}
