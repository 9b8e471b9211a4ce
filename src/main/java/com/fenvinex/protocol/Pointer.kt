package com.fenvinex.protocol

/** A pointer's state: which pointer, which [PointerTool], position, pressure and [PointerButtons] flags. */
data class Pointer(
    val id: Int,
    val tool: Int,
    val x: Int,
    val y: Int,
    val pressure: Int = 0,
    val buttons: Int = 0,
)
