/*
 * The states of the cast's sound shown on the panel; SoundGuard sets only ON_BOARD, ALSO_ON_PHONE
 * and APP_BLOCKED.
 */
package com.fenvinex.app

/**
 * How the cast's sound stands, for the panel.
 */
enum class SoundNote {
    /** Not known yet. */
    NONE,
    ON_BOARD,
    OTHER_SOURCE,

    /** The capture cannot be built: permission is missing. */
    NO_PERMISSION,

    UNSUPPORTED,

    /** Something plays, but the capture stays silent. */
    APP_BLOCKED,

    /** The capture carries on, but the phone's speaker carries it too. */
    ALSO_ON_PHONE,

    FAILED,
}
