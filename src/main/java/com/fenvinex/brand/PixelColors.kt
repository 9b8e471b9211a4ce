package com.fenvinex.brand

import androidx.compose.ui.graphics.Color

/**
 * Brand colours: Navy and Orange, with White for text on navy.
 */
object PixelColors {
    /**
     * ARGB hex literals; the leading FF makes every colour fully opaque.
     */
    val Navy = Color(0xFF033249)
    val White = Color(0xFFFFFFFF)
    val Orange = Color(0xFFFF8038)

    // Lighter shade of navy for surfaces that sit above the navy background.
    val NavyLight = Color(0xFF14465C)
}
