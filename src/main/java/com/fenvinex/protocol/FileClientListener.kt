package com.fenvinex.protocol

/** Where a file conversation's verdict goes; progress is reported as it happens. */
internal interface FileClientListener {
    /**
     * Empty by default, so a listener only has to implement onFinished.
     */
    fun onProgress(done: Long, total: Long) {}
    fun onFinished(result: FileResult)
}
