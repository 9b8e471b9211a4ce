package com.fenvinex.app

/** A set of layout measures for the app's screens. */
data class Adaptive(
    val columns: Int,
    val maxContent: Int,
    val roundSize: Int,
    val header: Int,
    val logo: Int,
    val gutter: Int,
    val control: Int,
    val roomy: Boolean,
)
