package com.fenvinex.app

import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import kotlin.math.roundToInt

/**
 * The volume we set on the board, as steps and a percentage for the UI.
 */
object BoardVolume {
    /** Number of steps above silence; the top step is full volume. */
    const val STEPS: Int = 15
    /** Level drop per step below the top, as used by [levelOf]. */
    const val STEP_DB: Double = 2.0
    private const val TAG = "FenviNexAudio"
    /**
     * Starts at full volume.
     */
    private val _step = MutableStateFlow(STEPS)
    val step: StateFlow<Int> = _step
    private val _percent = MutableStateFlow(100)
    val percent: StateFlow<Int> = _percent

    /** How we deliver the level to the board. */
    @Volatile var sender: ((Float) -> Unit)? = null
    @Volatile var onChanged: (() -> Unit)? = null

    /** Where volume changes are logged; replaceable within the module. */
    internal var log: (String) -> Unit = { Log.i(TAG, it) }

    /** Back to full volume without notifying anyone. */
    fun reset() {
        _step.value = STEPS
        _percent.value = 100
    }

    fun up() = setStep(step.value + 1)
    fun down() = setStep(step.value - 1)

    fun setStep(value: Int) {
        val s = value.coerceIn(0, STEPS)
        // An unchanged step sends, logs and notifies nothing, so up() at the top step has no
        // effect.
        if (s == _step.value) return
        _step.value = s
        _percent.value = percentOf(s)
        sender?.invoke(levelOf(s))
        log("board volume ${_percent.value} % (step $s of $STEPS)")
        onChanged?.invoke()
    }

    /** Send the current level to the board again. */
    fun resend() {
        sender?.invoke(levelOf(_step.value))
    }

    /**
     * For example, step 7 gives 46.67, which rounds to 47 %.
     */
    fun percentOf(step: Int): Int = (step * 100f / STEPS).roundToInt()
    /**
     * Each step below the top drops 0.05. Step 14 gives 0.95 and step 1 gives 0.30, and step 0
     * jumps straight to silence.
     */
    fun levelOf(step: Int): Float = when {
        step >= STEPS -> 1f
        step <= 0 -> 0f
        else -> (1.0 - (STEPS - step) * STEP_DB / 40.0).toFloat()
    }
}
