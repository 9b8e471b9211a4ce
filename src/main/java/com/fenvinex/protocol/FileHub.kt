package com.fenvinex.protocol

import java.io.File

/**
 * What the engine needs from file transfer. Deciding where a received file lands and
 * showing progress is the app's business.
 */
interface FileHub {

    /** Where an inbound offer's bytes should be written, or null when this side takes no files. */
    fun inbox(): FileInbox?

    /**
     * The files this side is handing over under [id], or null if the offer isn't one it has.
     */
    fun outgoing(deviceId: String, id: String): List<FileSource>? = null

    /** Our upload rate; 0 by default. */
    fun rate(): Long = 0

    /** An outbound offer was taken, or refused. */
    fun onSent(deviceId: String, id: String, ok: Boolean, reason: String?) = Unit

    /** An offer was refused. */
    fun onRefused(id: String, reason: String) = Unit

    /** Progress of an inbound transfer. */
    fun onReceiving(deviceName: String, received: Long, total: Long) = Unit

    /** Inbound files were saved into [folder]. */
    fun onReceived(deviceName: String, deviceId: String, folder: File, files: List<File>) = Unit
}
