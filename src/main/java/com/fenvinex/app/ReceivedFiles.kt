package com.fenvinex.app

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.fenvinex.protocol.FileInbox
import com.fenvinex.protocol.FileRules
import java.io.File

/**
 * Publishes received files into "Downloads/Pixel Share", and opens them
 * or announces them with a notification.
 */
object ReceivedFiles {
    const val FOLDER = "Pixel Share"
    private const val CHANNEL = "files_received"
    private const val TAG = "FenviNexFiles"
    private var nextNotification = 100

    /**
     * The place in private storage where transfers land before they are
     * published into Downloads: app-specific external storage, or
     * internal storage if that is unavailable. Finished files go to its
     * "done" subfolder.
     */
    fun inbox(context: Context): FileInbox {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "files")
        return FileInbox(dir) { File(dir, "done") }
    }

    fun mimeOf(name: String): String {
        // "Photo.JPG" gives "jpg"; a name without a dot gives "", which maps to no type and falls
        // back to octet-stream.
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: "application/octet-stream"
    }

    /** A saved file, everything the "open with" intent needs. */
    data class Saved(
        val uri: Uri,
        val name: String,
        val mime: String,
    )

    /** Publish received files into Downloads, erasing the private copies. */
    fun publish(context: Context, files: List<File>): List<Saved> = buildList {
        for (file in files) {
            // A failure on one file is logged and skipped, and the rest continue, so the result
            // can be shorter than the input or empty.
            val saved = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    publishQ(context, file)
                } else {
                    publishOld(context, file)
                }
            }.onFailure { Log.w(TAG, "could not save ${file.name}", it) }.getOrNull()
            if (saved != null) add(saved)
        }
    }

    /**
     * Android 10+: through MediaStore. The entry stays pending until the
     * copy is complete, and is removed again if the copy fails.
     */
    private fun publishQ(context: Context, file: File): Saved {
        val mime = mimeOf(file.name)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(
                MediaStore.Downloads.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER",
            )
            // IS_PENDING 1 keeps the entry hidden from other apps until the copy is complete; it
            // is cleared only after the copy succeeds.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri =
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("no MediaStore entry")
        try {
            resolver.openOutputStream(uri)!!.use { out ->
                file.inputStream().use { it.copyTo(out, bufferSize = 262_144) }
            }
        } catch (e: Exception) {
            // Removes the half-written entry so no partial file stays in Downloads; the rethrow
            // lets publish log it and skip this file.
            resolver.delete(uri, null, null)
            throw e
        }
        // Cleared so the update changes only IS_PENDING and does not resend name or path.
        values.clear()
        values.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        // the name the provider actually gave the file, which may differ
        val name = resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: file.name
        // The private copy is erased only after the public one is complete; any earlier failure
        // leaves it in place.
        file.delete()
        return Saved(uri, name, mime)
    }

    /** Android 9 and older: a File and a Uri through FileProvider. */
    private fun publishOld(context: Context, file: File): Saved {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: context.filesDir
        val folder = File(dir, FOLDER).apply { mkdirs() }
        // The lambda tells uniqueName whether a name is already taken in the folder.
        val name = FileRules.uniqueName(file.name) { File(folder, it).exists() }
        val target = File(folder, name)
        // renameTo fails across filesystems, so the file is copied and then deleted instead.
        if (!file.renameTo(target)) {
            file.copyTo(target)
            file.delete()
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", target)
        return Saved(uri, name, mimeOf(name))
    }

    /** Installable packages are never opened automatically. */
    fun mayOpenByItself(name: String) =
        name.substringAfterLast('.', "").lowercase() !in setOf("apk", "apks", "xapk", "apkm")

    /**
     * The intent that opens the file in an installed app for its type;
     * null if there is none or the file must not be opened automatically.
     */
    fun viewIntent(context: Context, saved: Saved): Intent? {
        if (!mayOpenByItself(saved.name)) return null
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(saved.uri, saved.mime)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // only apps other than this one count as handlers
        val pm = context.packageManager
        val candidates = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .filter { it.activityInfo.packageName != context.packageName }
        if (candidates.isEmpty()) return null
        // Prefer the system's default handler if it is among the
        // candidates, otherwise take the first one.
        val target = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        val best = candidates.firstOrNull {
            it.activityInfo.packageName == target?.packageName && it.activityInfo.name == target?.name
        } ?: candidates.first()
        // An explicit class sends the file straight to that app, with no chooser.
        return intent.setClassName(best.activityInfo.packageName, best.activityInfo.name)
    }

    private fun downloadsIntent() =
        Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * With the app visible, the first file is opened directly when an app
     * can show it; a single file opened that way needs no notification.
     * Otherwise a notification is posted, opening the file or Downloads.
     */
    fun arrived(context: Context, from: String, saved: List<Saved>) {
        if (saved.isEmpty()) return
        val open = viewIntent(context, saved.first())
        // A direct open is tried only while the app is visible; otherwise only the notification is
        // posted.
        if (open != null && AppVisible.now) {
            // A failed start falls through to the notification.
            try {
                context.startActivity(open)
                // With several files, the rest still need the notification after the first one is
                // opened.
                if (saved.size == 1) return
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        // A tap opens the file only when there is a single file that can be opened; otherwise it
        // shows Downloads.
        notify(context, from, saved, if (saved.size == 1 && open != null) open else downloadsIntent())
    }

    private fun notify(context: Context, from: String, saved: List<Saved>, tap: Intent) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again changes nothing, so it is created on every call.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.files_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // The id doubles as the request code, so FLAG_UPDATE_CURRENT does not overwrite an earlier
        // notification's tap intent.
        val id = nextNotification++
        val pending = PendingIntent.getActivity(
            context,
            id,
            tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = if (saved.size == 1) {
            saved.first().name
        } else {
            context.resources.getQuantityString(R.plurals.files_count, saved.size, saved.size)
        }
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.files_from, from))
            .setStyle(Notification.BigTextStyle().bigText(saved.joinToString("\n") { it.name }))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Failure to post is ignored; the files are already saved.
        runCatching { nm.notify(id, notification) }
    }
}
