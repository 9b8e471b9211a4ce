package com.fenvinex.protocol

import kotlin.math.abs
import kotlin.math.pow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Session volume. `level` is in `[0,1]`; a decibel curve is applied
 * receiver‑side.
 */
@Serializable
@SerialName("audio_volume")
data class AudioVolume(val level: Float) : ControlMessage {
    companion object {
        /** dB span the level slider covers (log curve): 1.0 → 0 dB … 0.0 → −40 dB. */
        const val RANGE_DB = 40.0

        /** Fraction of the remaining distance covered per glide step. */
        private const val GLIDE = 0.4f

        /**
         * The perceptual level‑slider curve: `level` ∈ [0,1] → linear
         * amplitude gain in [0,1] — a straight dB ramp, so equal slider
         * steps are equal loudness steps.
         */
        fun gain(level: Float): Float =
            when {
                // NaN plays at full gain. Level 0 is exact silence, whereas the curve alone would
                // give 0.01 (−40 dB) there.
                level.isNaN() || level >= 1f -> 1f
                level <= 0f -> 0f
                else -> 10.0.pow(-RANGE_DB * (1.0 - level) / 20.0).toFloat()
            }

        /** One per‑tick gain glide toward `target`; snaps to it once close enough. */
        fun glide(
            current: Float,
            target: Float,
        ): Float {
            val next = current + (target - current) * GLIDE
            // The glide covers 40% of the remaining gap per tick (0 → 0.4 → 0.64 → 0.784 toward
            // 1), so the snap is what lands it exactly on target.
            return if (abs(target - next) < 0.002f) target else next
        }
    }
}
