package com.fenvinex.protocol

/** One notched wheel detent; the same value as Win32 WHEEL_DELTA. */
const val SCROLL_NOTCH = 120
