/*
 * Names of optional input capabilities, as an injector lists them in extras.
 */
package com.fenvinex.protocol

/**
 * Optional input capability names.
 */
object InputExtra {
    const val RIGHT_CLICK = "right_click"
    const val KEY = "key"
    const val SCROLL = "scroll"
    const val TEXT = "text"
}
