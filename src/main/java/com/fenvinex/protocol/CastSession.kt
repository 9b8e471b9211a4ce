package com.fenvinex.protocol

/**
 * One device connected to the board: a phone that casts, views or sends files.
 *
 * The [tile] field is the tile index this device's cast occupies, or `-1` while none is assigned.
 */
class CastSession internal constructor(val id: Int, val connection: PspConnection) {

    @Volatile var tile: Int = -1
        internal set

    /**
     * Null until the viewer's hello arrives. Until then deviceName falls back to the address, and
     * isFileSession and controllable read false.
     */
    @Volatile var hello: Hello? = null
        internal set

    @Volatile var approved: Boolean = false
        internal set

    /** Whether this viewer currently has audio focus. */
    @Volatile var audioFocus: Boolean = false
        internal set

    internal val meter = QosMeter()

    @Volatile internal var configSent: Boolean = false

    @Volatile internal var feed: ViewerFeed? = null

    @Volatile internal var viewRequest: ViewStart? = null

    @Volatile var fileEndpoint: FileEndpoint? = null
        internal set
    @Volatile var audioCapable: Boolean = false
        internal set
    @Volatile var streamConfig: StreamConfig? = null
        internal set
    /**
     * Zero means no size has been set.
     */
    @Volatile var screenW: Int = 0
        internal set
    @Volatile var screenH: Int = 0
        internal set

    /** Number of PIN attempts made by this viewer. */
    internal var pinTries: Int = 0
    @Volatile internal var awaitingPin: Boolean = false

    /**
     * Volume for this cast session.
     * Defaults to full (1f).
     */
    @Volatile var audioVolume: Float = 1f
        internal set

    internal var lastDropped: Int = 0
    @Volatile internal var controlRevoked: Boolean = false
    @Volatile internal var controlDeniedUntilMs: Long = 0L

    /** Name from the viewer's hello, falling back to the remote address. */
    val deviceName: String get() = hello?.name ?: connection.remoteAddress

    /** Whether this viewer has an active feed. */
    val viewing: Boolean get() = feed != null

    /** Whether this viewer's hello declared the `"files"` purpose. */
    val isFileSession: Boolean get() = hello?.purpose == "files"

    /** Whether this viewer's hello declared it controllable. */
    val controllable: Boolean get() = hello?.controllable == true

    /**
     * Shows tile=-1 while no tile is assigned.
     */
    override fun toString(): String = "CastSession#$id($deviceName, tile=$tile)"
}
