package com.fenvinex.protocol

object Pin {
    const val LENGTH = 4

    /** The first [LENGTH] decimal digits of [typed], as ASCII digits; everything else is dropped. */
    fun digits(typed: String): String =
        typed.mapNotNull { it.digitToIntOrNull()?.digitToChar() }.take(LENGTH).joinToString("")

    /**
     * ASCII range only, matching what digits() produces; other Unicode digits fail here.
     */
    fun isComplete(pin: String) = pin.length == LENGTH && pin.all { it in '0'..'9' }
}
