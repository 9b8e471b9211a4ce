package com.fenvinex.app

import android.net.Uri

/**
 * Process-wide holder for the content URIs of a pending send.
 */
object PendingSend {
    /**
     * An empty list means nothing is pending. The list lives only in memory.
     */
    var uris: List<Uri> = emptyList()
}
