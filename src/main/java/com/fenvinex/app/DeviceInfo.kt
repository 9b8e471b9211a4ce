package com.fenvinex.app

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import com.fenvinex.protocol.CodecCap
import com.fenvinex.protocol.TlsIdentity
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

/** Things this device knows about itself: its cast identity, name, and codecs. */
internal object DeviceInfo {
    /** The setting that names the scan's addresses instead of the broadcasts. */
    const val SCAN_TARGETS = "fenvinex.scanTargets"

    @Volatile
    private var cached: TlsIdentity? = null

    /**
     * The long-lived cast identity, generated on first use and kept in
     * preferences. Its fingerprint is the device id.
     */
    @Synchronized
    fun identity(context: Context): TlsIdentity {
        // Later calls reuse the first result. @Synchronized keeps two first callers from minting
        // two different identities.
        cached?.let { return it }
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        val stored = prefs.getString("tls_identity", null)
        if (stored != null) {
            val loaded = runCatching { TlsIdentity.fromBytes(Base64.decode(stored, Base64.NO_WRAP)) }.getOrNull()
            if (loaded != null) {
                cached = loaded
                return loaded
            }
            // corrupt blob: fall through and mint a fresh identity
        }
        // A new identity changes the fingerprint and so the device id. Peers will see this as a
        // different device.
        val fresh = TlsIdentity.generate("Pixel Share device")
        prefs.edit()
            .putString("tls_identity", Base64.encodeToString(fresh.toBytes(), Base64.NO_WRAP))
            .apply()
        // apply() writes asynchronously. Caching here lets this process use the new identity
        // before the write lands.
        cached = fresh
        return fresh
    }

    /** This device's id: the certificate fingerprint. */
    fun deviceId(context: Context): String = identity(context).fingerprint

    /** The name this device gives itself (Settings global first). */
    fun name(context: Context): String {
        val named = Settings.Global.getString(context.contentResolver, "device_name")
        if (!named.isNullOrBlank()) return named
        val make = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return "$make ${Build.MODEL}"
    }

    /** Native panel size in pixels (API 30+ WindowManager metrics). */
    fun screenSize(context: Context): Pair<Int, Int> {
        val bounds = context.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        return bounds.width() to bounds.height()
    }

    fun densityDpi(context: Context): Int = context.resources.displayMetrics.densityDpi

    /**
     * Encoders to advertise: one per codec, hardware preferred, with the
     * maximum supported encoding size.
     */
    fun encoders(): List<CodecCap> {
        val all = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { it.isEncoder }
        val caps = mutableListOf<CodecCap>()
        for (mime in listOf("video/hevc", "video/avc")) {
            val candidates = all.filter { codec -> codec.supportedTypes.any { it.equals(mime, true) } }
            // Prefer a hardware encoder, else take any software one. A mime with no encoder is
            // skipped, and HEVC comes first in the result.
            val info = candidates.firstOrNull { isHardware(it) } ?: candidates.firstOrNull() ?: continue
            val video = info.getCapabilitiesForType(mime).videoCapabilities ?: continue
            caps.add(
                CodecCap(
                    mime,
                    video.supportedWidths.upper,
                    video.supportedHeights.upper,
                    60,
                ),
            )
        }
        return caps
    }

    fun isHardware(info: MediaCodecInfo): Boolean = when {
        // Before API 29 there is no isHardwareAccelerated, so platform software codec name
        // prefixes mark software encoders.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> info.isHardwareAccelerated
        else -> !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
    }

    /**
     * Broadcast addresses to announce on: the limited one plus the directed
     * broadcast of every active IPv4 subnet. The system property
     * [SCAN_TARGETS] (comma-separated addresses) replaces them all, so tests and runs
     * on one machine scan 127.0.0.1 and nothing else.
     */
    @Throws(UnknownHostException::class)
    fun broadcastTargets(context: Context): List<InetAddress> {
        System.getProperty(SCAN_TARGETS)?.let { names ->
            return names.split(',').map { InetAddress.getByName(it.trim()) }
        }
        val targets = mutableListOf<InetAddress>(
            InetAddress.getByName("255.255.255.255"),
        )
        // With no service or no active network, only the limited broadcast is returned.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return targets
        val links = cm.getLinkProperties(cm.activeNetwork) ?: return targets
        for (linkAddress in links.linkAddresses) {
            val inet4 = linkAddress.address as? Inet4Address ?: continue
            val prefix = linkAddress.prefixLength
            // /31 and /32 have no directed broadcast. At 0 the shift is by 32, which the JVM
            // treats as a shift by 0.
            if (prefix !in 1..30) continue
            // Builds a big-endian Int. "and 0xFF" stops negative bytes from sign-extending.
            val host = inet4.address.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }
            val mask = -1 shl (32 - prefix)
            // With prefix 24 the mask is 0xFFFFFF00, so host 0x0A000105 gives 0x0A0001FF.
            val broadcast = (host and mask) or mask.inv()
            targets.add(InetAddress.getByAddress(byteArrayOf(
                (broadcast ushr 24).toByte(), (broadcast ushr 16).toByte(),
                (broadcast ushr 8).toByte(), broadcast.toByte(),
            )))
        }
        return targets
    }
}
