package com.fenvinex.protocol

/** Input kinds carried by [InputEvent.kind]. */
object InputKind {
    /**
     * Wire values shared with peers; KeyPlan maps only KEY.
     */
    const val TOUCH = 1
    const val PEN = 2
    const val MOUSE = 3
    const val SCROLL = 4
    const val KEY = 5
}
