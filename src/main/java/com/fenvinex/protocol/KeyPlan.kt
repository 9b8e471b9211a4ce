package com.fenvinex.protocol

/** Maps remote keyboard events to accessibility-side key actions. */
object KeyPlan {
    /** Printable text for a code point, or null for controls, surrogates, non-characters and out-of-range values. */
    fun text(codePoint: Int): String? =
        if (codePoint >= 32 &&
            codePoint !in 127 until 160 &&
            codePoint !in 0xD800 until 0xE000 &&
            codePoint <= Character.MAX_CODE_POINT &&
            codePoint != 0xFFFE && codePoint != 0xFFFF
        ) String(Character.toChars(codePoint)) else null

    /** Actions 0 and 2 carry key codes (0 = down); action 5 carries a code point to type. */
    fun forAccessibility(event: InputEvent): KeyAction = when (event.kind) {
        InputKind.KEY -> when (event.action) {
            // Action 2 is key up; Back fires only on down, so one press goes back once.
            InputAction.DOWN, InputAction.UP -> when {
                // Android KEYCODE_BACK (4) and KEYCODE_ESCAPE (111)
                event.keyCode == AndroidKeys.BACK || event.keyCode == AndroidKeys.ESCAPE ->
                    if (event.action == InputAction.DOWN) KeyAction.Back else KeyAction.Ignore

                // Codes outside 1..400 are ignored, and remote meta bits are converted to an
                // Android meta state.
                event.keyCode in 1..AndroidKeys.MAX ->
                    KeyAction.EditorKey(event.keyCode, event.action == InputAction.DOWN, AndroidKeys.metaState(event.meta))

                else -> KeyAction.Ignore
            }

            // Control, surrogate or out-of-range code points become Ignore instead of typed text.
            InputAction.TEXT -> text(event.codePoint)?.let(KeyAction::Text) ?: KeyAction.Ignore
            else -> KeyAction.Ignore
        }

        else -> KeyAction.Ignore
    }
}
