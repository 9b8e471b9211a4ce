package com.fenvinex.protocol

/** One part of a pointer's stroke. */
data class StrokePart(
    val pointerId: Int,
    val points: List<ScreenPoint>,     // this part's samples
    val continues: Boolean,          // continues an earlier part
    val willContinue: Boolean,       // more parts follow
)
