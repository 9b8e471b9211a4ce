// Stands in for the phone as a device: the parts of a phone the app reaches for and Robolectric
// does not give (codecs, the screen-capture projection, the files behind shared and picked
// content, the Downloads store). No app logic: the app's own code runs on from these.
package com.fenvinex.stubs.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

/** The phone's codecs: H.264 and HEVC video encoders, an H.264 decoder, an Opus encoder. */
object PhoneCodecs {
    fun install() {
        // Each codec hands its input straight out as output, with the input's flags.
        val passThrough = ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) }
        for ((mime, name) in listOf(MediaFormat.MIMETYPE_VIDEO_HEVC to "hevc", MediaFormat.MIMETYPE_VIDEO_AVC to "avc")) {
            ShadowMediaCodec.addEncoder(mime, passThrough)
            ShadowMediaCodecList.addCodec(info("c2.phone.$name.encoder", mime, encoder = true))
        }
        // By type and by name: a decoder picked by its name is made by name.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough)
        ShadowMediaCodec.addDecoder("c2.phone.avc.decoder", passThrough)
        ShadowMediaCodecList.addCodec(info("c2.phone.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, encoder = false))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, passThrough)
        ShadowMediaCodecList.addCodec(info("c2.android.opus.encoder", MediaFormat.MIMETYPE_AUDIO_OPUS, encoder = true))
    }

    private fun info(name: String, mime: String, encoder: Boolean): MediaCodecInfo {
        val video = mime.startsWith("video/")
        // Video: sizes up to 4096 a side, within the frame size of level 5.1, as a phone's hardware codec.
        val format = if (video) MediaFormat.createVideoFormat(mime, 4096, 4096)
        else MediaFormat.createAudioFormat(mime, 48000, 2)
        val profileLevel = MediaCodecInfo.CodecProfileLevel().apply {
            if (mime == MediaFormat.MIMETYPE_VIDEO_AVC) { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel51 }
            else { profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain; level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51 }
        }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(encoder)
            .apply { if (video) setProfileLevels(arrayOf(profileLevel)).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) }
            .build()
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
            .setIsHardwareAccelerated(video).setCapabilities(caps).build()
    }
}

/**
 * ShadowMediaCodec plus the input surface of a screen encoder, which Robolectric leaves out.
 * While a projection shows the screen, [PhoneScreen] feeds each such encoder frames.
 */
@Implements(MediaCodec::class)
class PhoneMediaCodec : ShadowMediaCodec() {
    @RealObject private lateinit var real: MediaCodec
    private var codecName: String? = null

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        // Made by type, it is the codec the codec list names first for that type.
        codecName = if (!nameIsType) name else MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .firstOrNull { it.isEncoder == encoder && it.supportedTypes.any { t -> t.equals(name, ignoreCase = true) } }?.name
    }

    @Implementation
    fun getCanonicalName(): String? = codecName

    @Implementation
    fun createInputSurface(): Surface = Shadow.newInstanceOf(Surface::class.java).also { PhoneScreen.encoders[real] = 0 }

    @Implementation
    fun native_stop() { PhoneScreen.encoders.remove(real) }

    @Implementation
    fun native_release() { PhoneScreen.encoders.remove(real) }
}

/**
 * The phone's screen as the projection captures it: ten frames a second into every encoder with
 * an input surface while a projection display is up. The bytes are placeholders (Annex-B start
 * codes with an SPS/PPS, then key and delta frames), not a picture of the screen.
 */
object PhoneScreen {
    /** Encoder to the frames fed to it. */
    val encoders = ConcurrentHashMap<MediaCodec, Int>()
    @Volatile var showing = 0

    private val thread = Thread({
        while (true) {
            Thread.sleep(100)
            if (showing == 0) continue
            for ((codec, n) in encoders) runCatching {
                val ix = codec.dequeueInputBuffer(0)
                if (ix < 0) return@runCatching
                val (flags, data) = when {
                    n == 0 -> MediaCodec.BUFFER_FLAG_CODEC_CONFIG to byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x28, 0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
                    n % 30 == 1 -> MediaCodec.BUFFER_FLAG_KEY_FRAME to byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0)
                    else -> 0 to byteArrayOf(0, 0, 0, 1, 0x41, 0x9A.toByte(), 0)
                }
                codec.getInputBuffer(ix)!!.apply { clear(); put(data) }
                codec.queueInputBuffer(ix, 0, data.size, System.nanoTime() / 1000, flags)
                encoders.replace(codec, n, n + 1)
            }
        }
    }, "phone-screen").apply { isDaemon = true; start() }

    fun start() = thread.isAlive
}

/** The system's answer to the screen-capture consent: a projection, when it was allowed. */
@Implements(MediaProjectionManager::class)
class PhoneProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? =
        if (resultCode != android.app.Activity.RESULT_OK || resultData == null) null
        else Shadow.newInstance(
            MediaProjection::class.java,
            arrayOf(Context::class.java, IMediaProjection::class.java),
            arrayOf(RuntimeEnvironment.getApplication(), grant),
        )

    /** The system's side of a projection: it may show the screen and capture what plays. */
    private val grant = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
        when {
            m.name == "canProjectAudio" || m.name == "canProjectVideo" || m.name == "isValid" -> true
            m.returnType == java.lang.Boolean.TYPE -> false
            m.returnType == Integer.TYPE -> 0
            else -> null
        }
    } as IMediaProjection
}

/** The projection: its display mirrors the screen ([PhoneScreen]) until stop() ends it. */
@Implements(MediaProjection::class)
class PhoneProjection {
    companion object {
        /** The projections the app holds and has not stopped; the phone's lock ends them. */
        val live: MutableSet<MediaProjection> = ConcurrentHashMap.newKeySet()
    }

    @RealObject private lateinit var real: MediaProjection
    private val callbacks = ArrayList<Pair<MediaProjection.Callback, Handler?>>()
    private var display = false
    private var impl: IMediaProjection? = null

    @Implementation
    fun __constructor__(context: Context, impl: IMediaProjection?) { this.impl = impl }

    @Implementation
    fun __constructor__(context: Context, impl: IMediaProjection?, dm: DisplayManager?) { this.impl = impl }

    @Implementation
    fun getProjection(): IMediaProjection? = impl

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) { callbacks += callback to handler; live += real }

    @Implementation
    fun unregisterCallback(callback: MediaProjection.Callback) { callbacks.removeAll { it.first === callback } }

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? {
        if (!display) { display = true; PhoneScreen.showing++ }
        println("device: projection display $name ${width}x$height")
        return RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
            .createVirtualDisplay(name, width, height, dpi, surface, flags)
    }

    @Implementation
    fun stop() {
        if (display) { display = false; PhoneScreen.showing-- }
        live -= real
        val ended = callbacks.toList()
        callbacks.clear()
        for ((cb, h) in ended) if (h != null) h.post { cb.onStop() } else cb.onStop()
    }
}

/** Another app's files, as the share sheet and the document picker hand them out. */
class PhoneFilesProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.fenvinex.stubs.phone.documents"
        private val files = ArrayList<File>()

        /** A content link for [file], as the document picker or a share gives it. */
        @Synchronized
        fun uriFor(file: File): Uri {
            files += file.absoluteFile
            return Uri.parse("content://$AUTHORITY/document/${files.size - 1}/${Uri.encode(file.name)}")
        }

        @Synchronized
        private fun fileOf(uri: Uri): File = files[uri.pathSegments[1].toInt()]
    }

    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        val f = fileOf(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(f.name, f.length())) }
    }
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The phone's Downloads (MediaStore "media"): entries are files in [dir]. */
class PhoneDownloads : ContentProvider() {
    companion object {
        lateinit var dir: File
        private val entries = ConcurrentHashMap<String, File>()
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val folder = File(dir, values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Download").apply { mkdirs() }
        val wanted = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        var file = File(folder, wanted)
        var n = 1
        while (file.exists()) file = File(folder, wanted.substringBeforeLast('.') + " (${n++})" +
            wanted.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
        file.createNewFile()
        val entry = Uri.withAppendedPath(uri, "${entries.size + 1}")
        entries[entry.toString()] = file
        // The shadow resolver serves the output stream; it writes the entry's file.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(entry) { FileOutputStream(file) }
        return entry
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(entries.getValue(uri.toString()), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? {
        val f = entries[uri.toString()] ?: return null
        return MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf<Any>(f.name)) }
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (entries.remove(uri.toString())?.delete() == true) 1 else 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = if (entries.containsKey(uri.toString())) 1 else 0
}
