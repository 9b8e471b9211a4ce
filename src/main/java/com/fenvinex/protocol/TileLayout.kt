package com.fenvinex.protocol

/**
 * Arrange the tiles for the current screen size and active-tile set — pure functions.
 *
 * Rects are screen pixels (x, y, w, h).
 */
object TileLayout {

    const val MAX_TILES = 4

    /**
     * @param maximized if set (and still active), that tile fills the screen and the
     *   others get zero-size rects.
     */
    fun arrange(
        screenW: Int,
        screenH: Int,
        activeTiles: List<Int>,
        maximized: Int? = null,
    ): Map<Int, Rect> {
        // More than MAX_TILES ids throws; an empty list gives an empty map.
        require(activeTiles.size <= MAX_TILES) { "at most $MAX_TILES tiles" }
        if (activeTiles.isEmpty()) return emptyMap()

        // A maximized id that is not active falls through to the normal split layout.
        if (maximized != null && maximized in activeTiles) {
            return activeTiles.associateWith { id ->
                if (id == maximized) Rect(0, 0, screenW, screenH) else Rect(0, 0, 0, 0)
            }
        }

        // Halves round down and the right or bottom tile takes the remainder, so the tiles cover
        // the screen exactly: width 1921 gives 960 and 961.
        val halfW = screenW / 2
        val halfH = screenH / 2
        return when (activeTiles.size) {
            1 -> mapOf(activeTiles[0] to Rect(0, 0, screenW, screenH))
            2 -> mapOf(
                activeTiles[0] to Rect(0, 0, halfW, screenH),
                activeTiles[1] to Rect(halfW, 0, screenW - halfW, screenH),
            )
            else -> activeTiles.mapIndexed { i, id ->
                val col = i % 2
                // With three tiles the third sits bottom-left and the bottom-right quarter stays
                // empty.
                val row = i / 2
                id to Rect(
                    col * halfW, row * halfH,
                    if (col == 0) halfW else screenW - halfW,
                    if (row == 0) halfH else screenH - halfH,
                )
            }.toMap()
        }
    }

    /**
     * The encoding size for a tile: the largest `aspectW`:`aspectH` size that fits
     * inside the tile, rounded down to even dimensions.
     */
    fun targetSize(tile: Rect, aspectW: Int = 16, aspectH: Int = 9): Pair<Int, Int> {
        if (tile.w == 0 || tile.h == 0) return 0 to 0
        // Integer division truncates: a 1000x600 tile gives fitH 562, which fits, so the size is
        // 1000x562.
        val fitH = tile.w * aspectH / aspectW
        val (w, h) = if (fitH <= tile.h) tile.w to fitH else (tile.h * aspectW / aspectH) to tile.h
        return (w and 1.inv()) to (h and 1.inv())  // even, as the encoder wants
    }

    /**
     * Where a `contentW`x`contentH` picture letterboxes inside [tile]: scaled to fit,
     * keeping its aspect ratio, and centred.
     */
    fun fit(tile: Rect, contentW: Int, contentH: Int): Rect {
        if (contentW <= 0 || contentH <= 0 || tile.w == 0 || tile.h == 0) {
            return Rect(tile.x, tile.y, 0, 0)
        }
        val scale = minOf(tile.w.toDouble() / contentW, tile.h.toDouble() / contentH)
        val w = Math.round(contentW * scale).toInt()
        val h = Math.round(contentH * scale).toInt()
        // Odd leftover space is split with the extra pixel on the right or bottom side.
        return Rect(tile.x + (tile.w - w) / 2, tile.y + (tile.h - h) / 2, w, h)
    }
}
