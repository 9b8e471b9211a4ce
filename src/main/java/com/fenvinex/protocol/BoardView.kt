package com.fenvinex.protocol

/**
 * [VIEW_STREAM] = this screen shows exactly what the video carries.
 */
const val VIEW_STREAM = 0
